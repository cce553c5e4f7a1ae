/*
 * A one-button message dialog whose texts are fixed at construction and applied in onCreate, which
 * Dialog runs on first show.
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
 * A message with one button (R.id.btnSingle) that closes it. A caller may set its own click
 * listener on the button after show().
 */
public class MessageDialog extends AlertDialog {
    /**
     * A null title leaves txtTitle at the visibility the layout gives it; the three-argument
     * constructor always passes null.
     */
    private final String title;
    private final String message;
    private final String buttonText;

    public MessageDialog(Context context, String message, String buttonText) {
        this(context, null, message, buttonText);
    }

    public MessageDialog(Context context, String title, String message, String buttonText) {
        super(context);
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views exist only after this call, on first show, so looking up btnSingle before
        // show() finds nothing.
        setContentView(R.layout.dialog_message);
        TextView titleText = (TextView) findViewById(R.id.txtTitle);
        if (title != null) {
            titleText.setText(title);
            titleText.setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.txtMessage)).setText(message);
        Button button = (Button) findViewById(R.id.btnSingle);
        button.setText(buttonText);
        // This default listener only dismisses; a listener set later by a caller replaces it.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
