/*
 * Singleton JPush unregister callback that logs the return code of a token removal and passes
 * nothing on to TutkPush.
 */
package com.tutk.tutkpush.jiguang;

import cn.jpush.android.ups.TokenResult;
import cn.jpush.android.ups.UPSUnRegisterCallBack;

import com.tutk.tutkpush.AppLog;

public final class JiguangUnregisterCallback implements UPSUnRegisterCallBack {
    public static final JiguangUnregisterCallback INSTANCE = new JiguangUnregisterCallback();

    private JiguangUnregisterCallback() {}

    @Override
    public void onResult(TokenResult result) {
        int code = result.getReturnCode();
        // The code is logged at debug level only, so the app learns nothing about the removal
        // through its receiver.
        AppLog.INSTANCE.debug("jiguang", "unregister code = " + code);
    }
}
