// Stand-in for Huawei HMS's com.huawei.hms.aaid.HmsInstanceId (not served). Tokens come from HMS Core
// (package com.huawei.hwid): without it on the phone, getToken and deleteToken throw ApiException
// 907135000; with it, the token is kept per app id in preferences.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.huawei.hms.common.ApiException;

import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) throws ApiException {
        SharedPreferences sp = checkService();
        String token = sp.getString(appId + "/" + scope, null);
        if (token == null) {
            // In this stub the token is a random string made on the phone, unlike HMS, which gets
            // a push token from HMS Core and its servers.
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(appId + "/" + scope, token).apply();
        }
        return token;
    }

    public void deleteToken(String appId, String scope) throws ApiException {
        checkService().edit().remove(appId + "/" + scope).apply();
    }

    private SharedPreferences checkService() throws ApiException {
        try {
            context.getPackageManager().getPackageInfo("com.huawei.hwid", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new ApiException(907135000, "HMS Core is not installed");
        }
        return context.getSharedPreferences("hms_token", Context.MODE_PRIVATE);
    }
}
