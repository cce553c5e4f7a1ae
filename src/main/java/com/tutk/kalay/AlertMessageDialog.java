/*
 * Shows a one-button message dialog and sends its outcome to one listener shared by every
 * instance. The button sets confirmed, dismisses, then calls onConfirm(); the cancel listener
 * checks that flag, so a close after the button press is never also reported as cancel(). Both
 * paths also compare the listener with the Context that built the dialog.
 */
package com.tutk.kalay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ruidemi.xgafcm.R;

/**
 * A message with one button. The button calls the registered listener's onConfirm(); closing the
 * dialog any other way (back key, outside touch) calls its cancel(). The listener is static, so it
 * is called only when it is the screen that shows this dialog.
 */
public class AlertMessageDialog extends AlertDialog {
    /**
     * Shared by every dialog of this class: the last setConfirmListener() call wins, and the value
     * stays set after the dialog closes.
     */
    private static ConfirmListener confirmListener;

    /**
     * Compared by identity with confirmListener, so callbacks fire only when the registered
     * listener is the very Context that built this dialog.
     */
    private final Context owner;
    private final String message;
    private final String buttonText;
    private boolean confirmed = false;

    public AlertMessageDialog(Context context, String message, String buttonText) {
        super(context);
        this.owner = context;
        this.message = message;
        this.buttonText = buttonText;
    }

    public static void setConfirmListener(ConfirmListener listener) {
        confirmListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_message);
        ((TextView) findViewById(R.id.txtMessage)).setText(message);
        Button button = (Button) findViewById(R.id.btnSingle);
        button.setText(buttonText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before dismiss() so the cancel listener, if it runs afterwards, sees that
                // the button was used and stays quiet.
                confirmed = true;
                dismiss();
                // The identity check drops the callback when another screen has since registered
                // itself as the listener.
                if (confirmListener == owner) confirmListener.onConfirm();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!confirmed && confirmListener == owner) confirmListener.cancel();
            }
        });
    }

    public interface ConfirmListener {
        void onConfirm();

        void cancel();
    }
}
