/*
 * Shows the app's version name and the versions of the two native connection libraries on an About
 * screen. Each library reports its version packed into one int, which is split into four bytes and
 * printed as dotted numbers.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

public class AboutActivity extends Activity {

    private String getIotcVersion() {
        byte[] bytes = new byte[4];
        int[] version = new int[1];
        IOTCAPIs.IOTC_Get_Version(version);

        int dwVersion = version[0];
        StringBuffer sb = new StringBuffer();
        bytes[3] = (byte) (dwVersion);
        bytes[2] = (byte) (dwVersion >>> 8);
        bytes[1] = (byte) (dwVersion >>> 16);
        bytes[0] = (byte) (dwVersion >>> 24);
        // The & 0xFF makes each byte print as unsigned, so a byte of 0xC8 prints 200 instead of
        // -56.
        sb.append((bytes[0] & 0xFF)).append('.');
        sb.append((bytes[1] & 0xFF)).append('.');
        sb.append((bytes[2] & 0xFF)).append('.');
        sb.append((bytes[3] & 0xFF));

        return sb.toString();
    }

    /**
     * Uses the same byte split as getIotcVersion, but the packed version comes back as the return
     * value instead of through an array.
     */
    private String getAvApiVersion() {
        byte[] bytes = new byte[4];
        int version = AVAPIs.avGetAVApiVer();
        StringBuffer sb = new StringBuffer();

        bytes[3] = (byte) (version);
        bytes[2] = (byte) (version >>> 8);
        bytes[1] = (byte) (version >>> 16);
        bytes[0] = (byte) (version >>> 24);
        sb.append((bytes[0] & 0xFF)).append('.');
        sb.append((bytes[1] & 0xFF)).append('.');
        sb.append((bytes[2] & 0xFF)).append('.');
        sb.append((bytes[3] & 0xFF));

        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().hide();
        setContentView(R.layout.about_activity);

        TextView version = (TextView) findViewById(R.id.tvVersion);
        TextView iotc = (TextView) findViewById(R.id.tvIOTC);
        TextView av = (TextView) findViewById(R.id.tvAV);

        // Stays empty if the package lookup fails, so the version field then shows blank text.
        String versionName = "";
        try {
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        version.setText(versionName);
        iotc.setText(getIotcVersion());
        av.setText(getAvApiVersion());
    }

}
