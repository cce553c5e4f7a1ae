/*
 * init joins the external storage root with getFolderName's app_name string and creates the
 * folder, parents included, only when it is absent, so calling init again changes nothing.
 */
package com.tutk.kalay.ota;

import android.content.Context;
import android.os.Environment;

import com.ruidemi.xgafcm.R;

import java.io.File;

/**
 * Sets up what the app's services write into: the app's folder on external storage, named after
 * the app, where snapshots and recordings go.
 */
public class ServiceInitializer {

    public static void init(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), getFolderName(context));
        if (!dir.exists()) dir.mkdirs();
    }

    public static String getFolderName(Context context) {
        return context.getString(R.string.app_name);
    }
}
