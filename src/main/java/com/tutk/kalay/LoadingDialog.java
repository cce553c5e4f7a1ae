/*
 * Takes its look from the LoadingDialog theme and the dialog_wait layout; callers show and dismiss
 * it themselves.
 */
package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;

import com.ruidemi.xgafcm.R;

/**
 * A spinner over the screen; back closes it.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.LoadingDialog);
        setContentView(R.layout.dialog_wait);
    }
}
