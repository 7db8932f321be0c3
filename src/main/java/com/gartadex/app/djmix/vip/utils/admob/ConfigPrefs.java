/*
 * Singleton over a private SharedPreferences file that gives typed get and put by key. String,
 * Boolean, Float, Integer and Long go through the matching native getters and setters, and any
 * other type is stored as Gson JSON. The REMOTE_ keys hold values copied from Remote Config by
 * AdUtils, while the other two hold the usage counter and ready flag that UsingAppTimer writes and
 * AdUtils reads.
 */
package com.gartadex.app.djmix.vip.utils.admob;

import android.content.Context;
import android.content.SharedPreferences;

import com.gartadex.app.djmix.vip.App;
import com.google.gson.Gson;

public class ConfigPrefs {
    public static final String REMOTE_STORE_VERSION_CODE = "remote_store_version_code";
    public static final String REMOTE_APP_PACKAGE = "remote_app_package";
    public static final String REMOTE_USING_APP_TIME_CAN_DISPLAY_INTERSTITIAL_AD ="remote_using_app_time_can_display_interstitial_ad";

    public static final String ENOUGH_USING_APP_TIME_TO_DISPLAY_AD = "enough_using_app_time_to_display_ad";
    public static final String CURRENT_TOTAL_USING_APP_TIME ="current_total_using_app_time";

    private static ConfigPrefs instance;
    /**
     * This initializer runs on the first getInstance call, so App.getInstance() must already
     * return the application by then.
     */
    private SharedPreferences prefs = App.getInstance().getSharedPreferences("musicdownload_config_pref", Context.MODE_PRIVATE);
    private Gson gson = new Gson();

    private ConfigPrefs() {
    }

    public static ConfigPrefs getInstance() {
        if (instance == null) {
            instance = new ConfigPrefs();
        }
        return instance;
    }

    /**
     * A missing key yields "", false or 0, or null for Gson types because Gson parses an empty
     * string as null. The requested class must match the type that was written, or the native
     * getter throws ClassCastException.
     */
    public <T> T get(String key, Class<T> clazz) {
        if (clazz == String.class) {
            return (T) prefs.getString(key, "");
        } else if (clazz == Boolean.class) {
            return (T) Boolean.valueOf(prefs.getBoolean(key, false));
        } else if (clazz == Float.class) {
            return (T) Float.valueOf(prefs.getFloat(key, 0));
        } else if (clazz == Integer.class) {
            return (T) Integer.valueOf(prefs.getInt(key, 0));
        } else if (clazz == Long.class) {
            return (T) Long.valueOf(prefs.getLong(key, 0));
        } else {
            return gson.fromJson(prefs.getString(key, ""), clazz);
        }
    }

    /**
     * A null value fails every instanceof test and is stored as Gson's JSON "null".
     */
    public <T> void put(String key, T data) {
        SharedPreferences.Editor editor = prefs.edit();
        if (data instanceof String) {
            editor.putString(key, (String) data);
        } else if (data instanceof Boolean) {
            editor.putBoolean(key, (Boolean) data);
        } else if (data instanceof Float) {
            editor.putFloat(key, (Float) data);
        } else if (data instanceof Integer) {
            editor.putInt(key, (Integer) data);
        } else if (data instanceof Long) {
            editor.putLong(key, (Long) data);
        } else {
            editor.putString(key, gson.toJson(data));
        }

        // apply updates the in-memory map at once and writes to disk in the background, so a get
        // right after put sees the new value.
        editor.apply();
    }
}
