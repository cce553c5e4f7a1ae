package com.melvirex.cn;

import android.content.Context;
import android.text.TextUtils;

import com.ruidemi.xgafcm.R;
import com.tutk.kalay.DeviceInfo;
import com.tutk.kalay.InitCamActivity;
import com.tutk.tutkpush.FcmConfig;
import com.tutk.tutkpush.TutkPush;

public class PushRegistry {

    // 華為、小米、OPPO、JPush、魅族、vivo 類型
    public static  String huaweiType = "huawei";  // HUAWEI
    public static  String xiaomiType = "xiaomi";  // XIAOMI
    public static  String oppoType = "oppo";  // OPPO
    public static  String jiguangType = "jiguang";  // JPush
    public static  String meizuType = "meizu";  // MEIZU
    public static  String vivoType = "vivo";  // VIVO

    public static String colacamHuaweiTarget = "com.example.viewer(huawei)";
    public static String colacamXiaomiTarget = "com.example.viewer(xiaomi)";
    public static String colacamOppoTarget = "com.example.viewer(oppo)";
    public static String colacamJPushTarget = "com.example.viewer(JPush)";
    public static String colacamMeizuTarget = "com.example.viewer(meizu)";
    public static String colacamVivoTarget = "com.example.viewer(vivo)";
    public static String defaultPackage = "com.example.camera";

    /**
     * Until this is non-empty, bindDevice and unbindDevice do nothing.
     */
    private static String appId;

    private static void setupNotification() {
        final FcmConfig fcmConfig = new FcmConfig(R.drawable.ic_launcher, R.color.bg_hightlight, true);
        TutkPush.INSTANCE.setFcmConfig(fcmConfig);
    }

    public static void init(Context context) {
        TutkPush.INSTANCE.setDebugMode(true);
        TutkPush.INSTANCE.initDefault(context);
        setupNotification();
        enablePush();
    }

    public static void bindDevice(String uid, String description) {
        // TextUtils.isEmpty treats null as empty, so a null uid or missing app id skips the call
        // silently.
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(appId)) {
            TutkPush.INSTANCE.mapUid(uid, description);
        }
    }

    /**
     * A null or empty app id is still stored, which turns later bind and unbind calls into no-ops.
     */
    public static void setAppId(String appId) {
        PushRegistry.appId = appId;
        if (!TextUtils.isEmpty(appId)) {
            TutkPush.INSTANCE.registerKpns(appId);
        }
    }

    private static void enablePush() {
        TutkPush.INSTANCE.start();
    }

    // Re-maps every known device; only devices with push turned on are bound again.
    public static void registerDevices() {
        // An empty deviceItems list does nothing, and without an app id both branches are no-ops.
        for(DeviceInfo item: InitCamActivity.deviceItems) {
            final String devUID = item.uid;
            final String label = item.nickname;
            // Only pushState 1 counts as enabled; any other value, such as 0, just unbinds.
            if (item.pushEnabled == 1) {
                unbindDevice(devUID);
                bindDevice(devUID, label);
            }else {
                unbindDevice(devUID);
            }
            }
    }

    public static void unbindDevice(String uid) {
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(appId)) {
            TutkPush.INSTANCE.unmapUid(uid);
        }
    }
}
