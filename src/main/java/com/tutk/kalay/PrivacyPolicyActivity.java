/*
 * Builds its screen in code: the policy string goes in a padded TextView inside a ScrollView, so
 * long text scrolls, under a title taken from home_privacy.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ruidemi.xgafcm.R;

/**
 * Shows the privacy policy, opened from the home screen's drawer.
 */
public class PrivacyPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.home_privacy);
        TextView text = new TextView(this);
        // Padding is given in pixels, not dp.
        text.setPadding(32, 32, 32, 32);
        text.setText(R.string.privacy_text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
