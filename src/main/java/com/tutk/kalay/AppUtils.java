/*
 * Static helpers for the app's screens: reading a process name from /proc, storing and applying a
 * UI language, probing the microphone, checking a password's form, matching the app's package
 * name, and checking runtime permissions. The language helpers share the "lang" preferences file:
 * saveLanguage writes it, loadLanguage reads it back, and applyLanguage pushes the result into the
 * resources. Each check*Permission method returns true only if access is already granted.
 * Otherwise it starts a request under its own code (1 write, 2 read, 3 audio) and returns false,
 * so the caller must continue from the permission-result callback.
 */
package com.tutk.kalay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

public class AppUtils {
    /**
     * Recording parameters shared by testMicrophone; they are public and mutable, so a change here
     * affects the next probe.
     */
    public static int audioSource = MediaRecorder.AudioSource.MIC;
    public static int sampleRate = 44100;
    public static int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Overwritten by every testMicrophone call with AudioRecord.getMinBufferSize for the current
     * parameters.
     */
    public static int bufferSize = 0;

    public static String readProcessName(int PID) {
        {
            String processName = null;
            BufferedReader reader = null;
            try {
                // /proc/<pid>/cmdline holds the arguments separated by NUL characters. trim()
                // removes characters up to U+0020, which includes NUL, so trailing padding is
                // dropped. Any failure, such as a process that has already exited, leaves the
                // result null.
                reader = new BufferedReader(new FileReader("/proc/" + PID + "/cmdline"));
                processName = reader.readLine();
                if (!TextUtils.isEmpty(processName)) {
                    processName = processName.trim();
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
            return processName;
        }
    }

    public static String getLanguage(Context mContext) {
        // Returns the language code only, e.g. "en" for an English-US configuration, with no
        // region.
        return mContext.getResources().getConfiguration().locale.getLanguage();
    }


    public static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        // Only the fully mounted state counts; read-only media and any other state return false.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            return true;
        } else {
            return false;
        }
    }

    public static String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Opens a short recording with the shared parameters and reports whether the device actually
     * entered the recording state. It is stopped and released again on success.
     */
    public static boolean testMicrophone(Context mContext) {
        //开始录音
        AudioRecord audioRecord;
        bufferSize = 0;
        bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                channelConfig, audioFormat);
        audioRecord = new AudioRecord(audioSource, sampleRate,
                channelConfig, audioFormat, bufferSize);
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException MICexception) {
            MICexception.printStackTrace();
        }

        // The state is checked instead of relying on the exception, because a failed start is
        // caught above and only shows here as a non-recording state.
        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            //已初始化成功，录音中

        } else {
            //"无法开启录音设备"
            return false;
        }
        audioRecord.stop();
        audioRecord.release();
        return true;
    }

    /**
     * 是否是字母和数字混合密码，不含空格
     */
    public static boolean isAlphanumericMixed(String password) {

        boolean isDigit = false;
        boolean isLetter = false;
        for (int i = 0; i < password.length(); i++) {
            if (Character.isDigit(password.charAt(i))) {
                isDigit = true;
            } else if (Character.isLetter(password.charAt(i))) {
                isLetter = true;
            }
        }
        String regex = "^[a-zA-Z0-9]+$";
        boolean isRightful = isDigit && isLetter && password.matches(regex);
        return isRightful;
    }


    /**
     * True if the running app's package name equals any entry. A null or empty array returns
     * false.
     */
    public static boolean isPackageNamed(Context mContext, String[] packages) {
        if (packages != null && packages.length > 0) {
            for (int i = 0; i < packages.length; i++) {
                if (mContext.getPackageName().equals(packages[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void saveLanguage(Context mContext, String language) {
        // The same file name and key are read by loadLanguage; commit() writes synchronously
        // before returning.
        SharedPreferences sp = mContext.getSharedPreferences("lang", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("lang", language);
        editor.commit();
    }

    /**
     * The language saved by saveLanguage, or "" when none was saved.
     */
    public static String loadLanguage(Context mContext) {
        return mContext.getSharedPreferences("lang", Activity.MODE_PRIVATE).getString("lang", "");
    }

    /**
     * Switches the app's resources to the saved language; an empty one keeps the system's.
     */
    public static void applyLanguage(Context mContext, String language) {
        if (TextUtils.isEmpty(language))
            return;
        Configuration config = mContext.getResources().getConfiguration();
        // The current configuration object is modified in place and then re-applied, so the new
        // locale affects resources looked up through this context from then on.
        config.setLocale(new Locale(language));
        mContext.getResources().updateConfiguration(config, mContext.getResources().getDisplayMetrics());
    }

    /**
     * Returns false while the microphone request is pending under request code 3.
     */
    public static boolean checkAudioPermission(Activity activity) {
        // Request code 3 is what the activity's permission-result callback receives for this
        // request.
        String[] audioPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
        if (PermissionHelper.hasPermissions(activity, audioPermissions)) {
            return true;
        } else {
            ActivityCompat.requestPermissions(activity, audioPermissions, 3);
            return false;
        }
    }

    public static boolean checkReadPermission(Activity activity) {
        // Uses the permission list defined in PermissionHelper, requested under code 2 when any of
        // them is missing.
        boolean hasReadPhonePermission = PermissionHelper.hasPermissions(activity, PermissionHelper.permissions);
        if (hasReadPhonePermission) {
            //具备了权限，可以执行方法内容
            return true;
        } else {
            ActivityCompat.requestPermissions(activity, PermissionHelper.permissions, 2);
            return false;
        }
    }


    /**
     * 检查外部存储写入权限
     */
    public static boolean checkWritePermission(Activity activity) {
        // Only the write permission is tested, but both storage permissions are requested together
        // under code 1.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, storagePermissions, 1);
            return false;
        } else {
            return true;
        }

    }
}
