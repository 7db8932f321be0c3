/*
 * Sets up process-wide services when the application starts: ads, the permission helper, a default
 * font, the database singleton and the default EventBus. It then stores a UI language if none is
 * saved yet. The static instance is assigned in the constructor, so getInstance returns this
 * object from construction onward, before attachBaseContext and onCreate run.
 */
package com.gartadex.app.djmix.vip;

import android.content.Context;
import android.text.TextUtils;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.permission.PermissionHelper;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.google.android.gms.ads.MobileAds;
import com.music.app.dj.nonstop.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class App extends MultiDexApplication {
    public static String packageName;
    public static boolean isReady;
    private static App instance;

    public App() {
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MobileAds.initialize(this, getString(R.string.admob_app_id));
        PermissionHelper.init(this);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/OpenSans-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // A static copy of the package name, so code without a Context can read it.
        packageName = getPackageName();
        DatabaseManager.getInstance();
        EventBusBuilder busBuilder = EventBus.builder();
        busBuilder.logNoSubscriberMessages(false);
        busBuilder.sendNoSubscriberEvent(false);
        // installDefaultEventBus only succeeds while no default bus exists, so this must run
        // before any code calls EventBus.getDefault(). The shared bus then neither logs nor posts
        // an event when nothing is subscribed.
        busBuilder.installDefaultEventBus();

        // Default to the device language when supported, otherwise English
        if (TextUtils.isEmpty(Prefs.getLanguage())) {
            List<String> languages = Arrays.asList(getResources().getStringArray(R.array.language_key));
            String deviceLang = Locale.getDefault().getLanguage();

            // Locale.getLanguage gives a bare code such as "de", which must match a language_key
            // entry exactly; "de" is stored only if that array lists "de", and any code not listed
            // falls back to "en".
            if (languages.contains(deviceLang)) {
                Prefs.setLanguage(deviceLang);
            } else {
                Prefs.setLanguage("en");
            }
        }
    }
}
