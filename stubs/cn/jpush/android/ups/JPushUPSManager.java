// Stand-in for JPush's cn.jpush.android.ups.JPushUPSManager (the JPush client SDK is not served).
// It keeps the phone's JPush token in preferences; unregistering removes it and answers 0, or -1
// when nothing was registered on this phone.
package cn.jpush.android.ups;

import android.content.Context;
import android.content.SharedPreferences;

public class JPushUPSManager {
    private JPushUPSManager() {}

    public static void unRegisterToken(Context context, UPSUnRegisterCallBack callBack) {
        SharedPreferences sp = context.getSharedPreferences("jpush_ups", Context.MODE_PRIVATE);
        String token = sp.getString("token", null);
        sp.edit().remove("token").apply();
        if (callBack != null) {
            callBack.onResult(new TokenResult(null, token == null ? -1 : 0));
        }
    }
}
