/*
 * A custom-layout AlertDialog: the message and button labels are kept from the constructor and
 * applied in onCreate, once the layout exists.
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
 * The two-button prompt the screens show about a password (weak camera password, empty Wi-Fi
 * password) or a confirmation. Yes closes it and calls the registered listener's onModify(), no
 * closes it and calls cancel(). The listener is static: the screen showing the dialog registers
 * itself with setListener, and it is called only when it is that screen.
 */
public class WifiPasswordDialog extends AlertDialog {
    /**
     * Shared by every instance, so a later setListener replaces the listener an earlier screen
     * registered.
     */
    private static ModifyPasswordListener listener;

    private final Context owner;
    private final String message;
    private final String yesText;
    private final String noText;
    /**
     * Decides whether the no button shows; it stays true unless setShowCancel(false) is called.
     */
    private boolean showCancel = true;

    /**
     * Uses the shared OK and Cancel strings as the button labels.
     */
    public WifiPasswordDialog(Context context, String message) {
        this(context, message, context.getString(R.string.shared_ok), context.getString(R.string.shared_cancel));
    }

    public WifiPasswordDialog(Context context, String message, String yesText, String noText) {
        super(context);
        this.owner = context;
        this.message = message;
        this.yesText = yesText;
        this.noText = noText;
    }

    public static void setListener(ModifyPasswordListener l) {
        listener = l;
    }

    /**
     * Drops the listener an earlier screen left registered.
     */
    public static void clearPasswordHint(Context context) {
        listener = null;
    }

    public void setShowCancel(boolean show) {
        this.showCancel = show;
        View no = findViewById(R.id.btnNegative);
        // Before onCreate the button doesn't exist yet, so only the flag is kept and onCreate
        // applies it.
        if (no != null) no.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_two_button);
        ((TextView) findViewById(R.id.txtMessage)).setText(message);
        Button yes = (Button) findViewById(R.id.btnPositive);
        yes.setText(yesText);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The identity check compares the listener with the dialog's context. It matches
                // only when the screen that registered is itself the context passed to the
                // constructor.
                if (listener == owner) listener.onModify();
            }
        });
        Button no = (Button) findViewById(R.id.btnNegative);
        no.setText(noText);
        no.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener == owner) listener.cancel();
            }
        });
    }

    public interface ModifyPasswordListener {
        void cancel();

        /**
         * Empty by default, so a listener only has to implement cancel.
         */
        default void onModify() {
        }
    }
}
