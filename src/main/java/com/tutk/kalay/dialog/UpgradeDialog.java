/*
 * A full-screen dialog that neither the back key nor an outside tap can close; it shows
 * firmware-upgrade status and a countdown. The text setters ignore null or empty strings and keep
 * the previous text, so hiding the countdown goes through setCountdownVisibility.
 */
package com.tutk.kalay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ruidemi.xgafcm.R;

public class UpgradeDialog extends Dialog {

    private TextView statusText;
    private TextView countdownText;

    public UpgradeDialog(Context context) {
        super(context, R.style.UpgradeThemeDialog);

        setContentView(R.layout.dialog_upgrade_firmware);

        // The owner must call dismiss(), since the user cannot close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();

        // Stretches the window over the whole screen at full opacity.
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.alpha = 1.0f;
        window.setAttributes(windowParams);

        statusText = findViewById(R.id.tv_status);
        countdownText = findViewById(R.id.tv_countdown);
    }

    public void setCountdown(String countdown) {
        if (!TextUtils.isEmpty(countdown))
            countdownText.setText(countdown);
    }

    public void setCountdownVisibility(int visibility) {
        // Takes a View visibility constant such as VISIBLE or GONE.
        countdownText.setVisibility(visibility);
    }

    public void setStatus(String status) {
        if (!TextUtils.isEmpty(status))
            statusText.setText(status);
    }
}
