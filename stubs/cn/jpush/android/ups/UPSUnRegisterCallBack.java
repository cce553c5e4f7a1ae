// Stand-in for JPush's cn.jpush.android.ups.UPSUnRegisterCallBack (the JPush client SDK is not served).
package cn.jpush.android.ups;

public interface UPSUnRegisterCallBack {
    void onResult(TokenResult result);
}
