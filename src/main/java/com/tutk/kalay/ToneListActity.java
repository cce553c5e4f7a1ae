/*
 * Shows the tone names as a single-choice list and checks the stored tone. On a tap, it stores the
 * file at the same index and closes. The names and files arrays are matched by position, so both
 * must list the tones in the same order.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ruidemi.xgafcm.R;

import java.util.Arrays;

/**
 * Picks the notification ringtone among the four tones; the choice is stored where
 * PushNotifier reads it: preferences "tone_shpreference", key "sound" (file name of the tone).
 */
public class ToneListActity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        ((TextView) findViewById(R.id.bar_text)).setText(getText(R.string.txtRingtone));
        setContentView(R.layout.tone_list);

        final String[] files = getResources().getStringArray(R.array.tone_files);
        final SharedPreferences prefs = getSharedPreferences("tone_shpreference", MODE_PRIVATE);
        ListView listView = (ListView) findViewById(R.id.lvTone);
        // The rows come from tone_names, while the stored value and the checked row come from
        // tone_files. A stored file that is no longer in the array gives index -1, which Math.max
        // raises to the first row.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, getResources().getStringArray(R.array.tone_names)));
        // PushNotifier plays the first tone when nothing is stored.
        listView.setItemChecked(Math.max(0, Arrays.asList(files).indexOf(prefs.getString("sound", files[0]))), true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // apply() writes the file in the background, but the in-memory value changes at
                // once, so finishing right after it does not lose the choice.
                prefs.edit().putString("sound", files[position]).apply();
                finish();
            }
        });
    }
}
