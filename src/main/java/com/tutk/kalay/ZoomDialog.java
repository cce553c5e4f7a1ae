/*
 * Puts the given view in a themed dialog; setting the view's click listener replaces any click
 * listener it already had.
 */
package com.tutk.kalay;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * Shows a view enlarged; a tap on it closes the dialog.
 */
public class ZoomDialog extends Dialog {

    public ZoomDialog(Context context, View content, int themeResId) {
        super(context, themeResId);
        setContentView(content);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
