/*
 * A loading dialog that neither the back key nor an outside tap can close; its owner must dismiss
 * it.
 */
package com.tutk.kalay.dialog;

import android.app.Dialog;
import android.content.Context;

import com.ruidemi.xgafcm.R;

public class WaitDialog extends Dialog {

    public WaitDialog(Context context) {
        super(context, R.style.LoadingDialog);

        setContentView(R.layout.dialog_wait);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
