/*
 * Shows the terms text on a scrollable screen built in code rather than from a layout.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ruidemi.xgafcm.R;

/**
 * Shows the terms of use, opened from the home screen's drawer.
 */
public class TermsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.home_terms);
        TextView text = new TextView(this);
        // The padding is in raw pixels, so it looks smaller on denser screens.
        text.setPadding(32, 32, 32, 32);
        text.setText(R.string.terms_text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
