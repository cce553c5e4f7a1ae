/*
 * A two-button question whose buttons forward to an optional listener without closing the dialog,
 * so the listener decides when to dismiss. The cancelable flag decides whether the back key closes
 * it, and such a close calls neither listener method, because no cancel listener is set here.
 */
package com.tutk.kalay;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ruidemi.xgafcm.R;

/**
 * A question with a negative and a positive button. The buttons only call the listener; the
 * listener dismisses the dialog.
 */
public class ConfirmDialog extends AlertDialog {
    private final String message;
    private final String negativeText;
    private final String positiveText;
    /**
     * May stay null; the buttons then do nothing and the dialog stays open.
     */
    private ConfirmDialogListener listener;

    public ConfirmDialog(Context context, String message, String negativeText, String positiveText, boolean cancelable) {
        super(context);
        this.message = message;
        this.negativeText = negativeText;
        this.positiveText = positiveText;
        // Applied in the constructor, before show(), so it already holds for the first display.
        setCancelable(cancelable);
    }

    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_two_button);
        ((TextView) findViewById(R.id.txtMessage)).setText(message);
        Button negative = (Button) findViewById(R.id.btnNegative);
        negative.setText(negativeText);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The negative button maps to onCancel(), which is separate from the dialog's own
                // cancel by back key.
                if (listener != null) listener.onCancel();
            }
        });
        Button positive = (Button) findViewById(R.id.btnPositive);
        positive.setText(positiveText);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onConfirm();
            }
        });
    }

    public interface ConfirmDialogListener {
        void onConfirm();

        void onCancel();
    }
}
