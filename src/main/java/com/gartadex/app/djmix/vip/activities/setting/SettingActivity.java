/*
 * Builds the settings screen: a schedule with an on/off switch and a numeric time field, a
 * language row, a background switch and a new-track notification switch. onCreate sets the layout,
 * and initViews then runs each setup method. Each setup applies the starting state from Prefs or
 * ConfigPrefs before it attaches its listeners, so loading the screen does not fire them. Schedule
 * values live in Prefs, and every schedule toggle is also posted on the default EventBus. The
 * language row opens LanguageActivity with request code 123, and onActivityResult uses that code
 * to refresh the shown language.
 */
package com.gartadex.app.djmix.vip.activities.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.activities.language.LanguageActivity;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.models.playback.PlayerCommand;
import com.gartadex.app.djmix.vip.utils.admob.ConfigPrefs;
import com.google.firebase.messaging.FirebaseMessaging;
import com.music.app.dj.nonstop.R;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.List;

public class SettingActivity extends BaseActivity {

    /**
     * Holds the schedule time as digit text; it is enabled and shows a cursor only while the
     * schedule is on.
     */
    private EditText edtSchedule;
    private SwitchCompat switchSchedule;
    private View imgIncreaseSchedule, imgDecreaseSchedule;
    /**
     * Maps the stored language key to its display name by position, so language_key and
     * language_value must list their entries in the same order. A key that is not found leaves the
     * text as it was.
     */
    private void updateLanguageText() {
        List<String> languageValue = Arrays.asList(getResources().getStringArray(R.array.language_value));
        List<String> languageKey = Arrays.asList(getResources().getStringArray(R.array.language_key));
        int languageIndex = languageKey.indexOf(Prefs.getLanguage());
        if (languageIndex >= 0) {
            languageText.setText(languageValue.get(languageIndex));
        }
    }
    private TextView languageText;
    private View languageRow;
    private void setupLanguage() {
        languageText = findViewById(R.id.tvLanguage);
        languageRow = findViewById(R.id.rlLanguage);
        languageRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The request code 123 must match the check in onActivityResult, or the label will
                // not refresh after a change.
                startActivityForResult(new Intent(SettingActivity.this, LanguageActivity.class), 123);
            }
        });
        updateLanguageText();
    }
    private SwitchCompat sbNotifyGenre;
    private void setupNotifications() {
        sbNotifyGenre = findViewById(R.id.sbNotifyGenre);
        // Set before the listener is attached, so showing the screen does not subscribe or
        // unsubscribe.
        sbNotifyGenre.setChecked(ConfigPrefs.getInstance().get("pref_sub_new_track", Boolean.class));
        sbNotifyGenre.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // The stored flag follows the outcome, not the switch: a failed subscribe stores
                // false and a failed unsubscribe stores true, so the flag records whether the
                // topic is still subscribed.
                FirebaseMessaging.getInstance().subscribeToTopic("new_track").addOnCompleteListener(task ->
                        ConfigPrefs.getInstance().put("pref_sub_new_track", task.isSuccessful()));
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("new_track").addOnCompleteListener(task ->
                        ConfigPrefs.getInstance().put("pref_sub_new_track", !task.isSuccessful()));
            }
        });
    }
    private SwitchCompat sbBackground;
    private View rlBackground;
    private void setupBackground() {
        sbBackground = findViewById(R.id.sbBackground);
        rlBackground = findViewById(R.id.rlBackground);
        TextView tvBackground = findViewById(R.id.tvBackground);
        // This switch stores nothing. Turning it on, or tapping the row while it is on, only shows
        // the msg_building_function toast.
        sbBackground.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppUtils.showToast(SettingActivity.this.getBaseContext(), R.string.msg_building_function);
                }
            }
        });
        rlBackground.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (sbBackground.isChecked()) {
                    AppUtils.showToast(SettingActivity.this.getBaseContext(), R.string.msg_building_function);
                }
            }
        });
    }
    private void setupSchedule() {
        // The starting state is applied before the switch listener below is attached, so it
        // neither resets the counter nor posts an event.
        switchSchedule.setChecked(Prefs.getScheduleStatus());

        edtSchedule.setText(Prefs.getScheduleTime());
        // When the saved status is off, the field's enabled and cursor state are left as they are
        // here.
        if (Prefs.getScheduleStatus()) {
            edtSchedule.setSelection(this.edtSchedule.getText().length());
            this.edtSchedule.setEnabled(true);
            this.edtSchedule.setCursorVisible(true);
        }
        this.imgIncreaseSchedule.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Checks the saved status rather than the switch itself; the switch listener keeps
                // the two in step.
                if (Prefs.getScheduleStatus()) {
                    String time = SettingActivity.this.edtSchedule.getText().toString();
                    // Empty text, non-digit text or text longer than four digits is replaced by
                    // "30", which is not saved. The four-digit cap keeps parseInt within int
                    // range. A valid value such as "45" becomes "46" and is saved.
                    if (TextUtils.isEmpty(time) || !TextUtils.isDigitsOnly(time) || time.length() > 4) {
                        SettingActivity.this.edtSchedule.setText("30");
                        SettingActivity.this.edtSchedule.setSelection(SettingActivity.this.edtSchedule.getText().length());
                        return;
                    }
                    time = String.valueOf(Integer.parseInt(time) + 1);
                    SettingActivity.this.edtSchedule.setText(time);
                    Prefs.setScheduleTime(time);
                }
            }
        });
        this.imgDecreaseSchedule.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (Prefs.getScheduleStatus()) {
                    String time = SettingActivity.this.edtSchedule.getText().toString();
                    if (TextUtils.isEmpty(time) || !TextUtils.isDigitsOnly(time) || time.length() > 4) {
                        SettingActivity.this.edtSchedule.setText("30");
                        SettingActivity.this.edtSchedule.setSelection(SettingActivity.this.edtSchedule.getText().length());
                        return;
                    } else if (Integer.parseInt(time) <= 1) {
                        return;
                    } else {
                        time = String.valueOf(Integer.parseInt(time) - 1);
                        SettingActivity.this.edtSchedule.setText(time);
                        Prefs.setScheduleTime(time);
                    }
                }
            }
        });
        this.edtSchedule.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Moves the cursor to the end and hides the soft keyboard of whichever view
                // currently has focus.
                SettingActivity.this.edtSchedule.setSelection(SettingActivity.this.edtSchedule.getText().length());
                SettingActivity.this.edtSchedule.setCursorVisible(true);
                View focusView = SettingActivity.this.getCurrentFocus();
                if (focusView != null) {
                    ((InputMethodManager) SettingActivity.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                }
            }
        });
        this.edtSchedule.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled; any other action falls through to the default
                // handling.
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                String time = SettingActivity.this.edtSchedule.getText().toString();
                // Invalid text is reset to "30" and true consumes the action. Valid text is saved,
                // and false lets the default Done handling continue.
                if (TextUtils.isEmpty(time) || !TextUtils.isDigitsOnly(time) || time.length() > 4) {
                    SettingActivity.this.edtSchedule.setText("30");
                    SettingActivity.this.edtSchedule.setSelection(SettingActivity.this.edtSchedule.getText().length());
                    return true;
                }
                Prefs.setScheduleTime(time);
                return false;
            }
        });
        this.switchSchedule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setScheduleStatus(isChecked);
                // Every toggle, on or off, resets the elapsed schedule count to 0.
                Prefs.setScheduleTimeCounting(0);
                if (isChecked) {
                    SettingActivity.this.edtSchedule.setSelection(SettingActivity.this.edtSchedule.getText().length());
                    SettingActivity.this.edtSchedule.setEnabled(true);
                    SettingActivity.this.edtSchedule.setCursorVisible(true);
                } else {
                    SettingActivity.this.edtSchedule.setEnabled(false);
                    SettingActivity.this.edtSchedule.setCursorVisible(false);
                    View focusView = SettingActivity.this.getCurrentFocus();
                    if (focusView != null) {
                        ((InputMethodManager) SettingActivity.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                    }
                }
                // Posted on every toggle, after Prefs already hold the new status and the reset
                // count.
                EventBus.getDefault().post(new PlayerCommand(PlayerCommand.CommandType.CHOOSE_CHANGE_SCHEDULE));
            }
        });
    }

    private void initViews() {
        // These four views must be found before setupSchedule, which uses them; the other setup
        // methods look up their own views.
        edtSchedule = findViewById(R.id.edtSchedule);
        switchSchedule = findViewById(R.id.switchSchedule);
        imgIncreaseSchedule = findViewById(R.id.imgIncreaseSchedule);
        imgDecreaseSchedule = findViewById(R.id.imgDecreaseSchedule);

        setupSchedule();
        setupLanguage();
        setupBackground();
        setupNotifications();
    }

    @Override
    protected void setupActionBar() {
        // The base setup runs first. The rest then swaps the title for the custom logo view, with
        // its compound drawables removed and the settings title set, and shows an up arrow.
        super.setupActionBar();
        toolbar.setBackgroundResource(android.R.color.transparent);
        ActionBar actionBar = getSupportActionBar();
        View v = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_custom_action_bar_logo, null);
        TextView tvActionBar = v.findViewById(R.id.tvActionBar);
        tvActionBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        tvActionBar.setText(R.string.title_activity_setting);
        actionBar.setCustomView(v);
        actionBar.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes whatever the result code is, by reading the language back from Prefs.
        if (requestCode == 123) {
            updateLanguageText();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_setting);
        initViews();
        setupActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Inflates menu_main and leaves the return value to the base class.
        return super.onCreateOptionsMenu(menu);
    }

}
