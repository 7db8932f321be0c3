/*
 * Shows a single-choice list of language names and checks the row whose key matches the stored
 * language. On a tap, it saves the key at the tapped position and closes with RESULT_OK. The two
 * string arrays are read in parallel: language_value gives the visible labels and language_key the
 * stored codes, so both must have the same length and order.
 */
package com.gartadex.app.djmix.vip.activities.language;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.music.app.dj.nonstop.R;

import java.util.Arrays;

/**
 * Lists the language_value names with the stored language checked. A tap stores the matching
 * language_key in Prefs and returns RESULT_OK to SettingActivity.
 */
public class LanguageActivity extends BaseActivity {

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        ActionBar actionBar = getSupportActionBar();
        // The view is inflated with no parent because setCustomView places it in the action bar.
        // The compound drawables are cleared so the shared logo layout shows plain title text.
        View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_custom_action_bar_logo, null);
        TextView title = v.findViewById(R.id.tvActionBar);
        title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        title.setText(R.string.title_activity_language);
        actionBar.setCustomView(v);
        actionBar.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        setupActionBar();

        final String[] languageKeys = getResources().getStringArray(R.array.language_key);
        ListView languageList = findViewById(R.id.lvLanguage);
        languageList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, getResources().getStringArray(R.array.language_value)));
        // When the stored value is not one of the keys, indexOf gives -1 and the list opens with
        // no row checked.
        int languageIndex = Arrays.asList(languageKeys).indexOf(Prefs.getLanguage());
        if (languageIndex >= 0) {
            languageList.setItemChecked(languageIndex, true);
        }
        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes languageKeys directly, which holds only because the adapter
                // lists language_value in the same order. If the key array were shorter than the
                // value array, this would throw.
                Prefs.setLanguage(languageKeys[position]);
                // Leaving with back instead gives the caller RESULT_CANCELED, so it can tell that
                // nothing was chosen.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
