/*
 * Wraps one private SharedPreferences file. It holds user identity, player settings, sync flags,
 * the last played track, update info and ad-removal purchase state. Every accessor reopens the
 * file through App.getInstance(), so App must exist before any call. Each key is built from
 * App.packageName when Prefs first loads, so that name must already be set, or the keys begin with
 * "null". Most setters use commit(), which writes synchronously and returns whether it worked.
 * saveLastTrack uses apply(), which returns at once. Getters fall back to fixed defaults when a
 * key is absent.
 */
package com.gartadex.app.djmix.vip.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.models.Track;

public class Prefs {

    /**
     * Opened with MODE_PRIVATE, so the file belongs to this app only.
     */
    public static final String PREFS_FILE = App.packageName + ".SHARE_PREFS";

    /**
     * Each key is the package name plus a fixed suffix. Renaming a suffix leaves values saved
     * under the old key unread.
     */
    public static final String USER_ID = App.packageName + ".PREF_USER_ID";
    public static final String USER_AVATAR = App.packageName + ".PREF_USER_AVATAR";
    public static final String USER_NAME = App.packageName + ".PREF_USER_NAME";
    public static final String SHUFFLE_KEY = App.packageName + ".PREF_SHUFFLE_KEY";
    /**
     * The three SHUFFLE_* values are stored under SHUFFLE_KEY and matched with equals in
     * cycleShuffleMode, so they must stay distinct strings.
     */
    public static final String SHUFFLE_RANDOM = App.packageName + ".PREF_SHUFFLE_VALUE_RANDOM";
    public static final String SHUFFLE_REPEAT_ALL = App.packageName + ".PREF_SHUFFLE_VALUE_REPEAT_ALL";
    public static final String SHUFFLE_REPEAT_ONE = App.packageName + ".PREF_SHUFFLE_VALUE_REPEAT_ONE";
    public static final String GET_USER_FAVORITE_STATUS = App.packageName + ".PREF_GET_USER_FAVORITE_STATUS";
    public static final String GET_USER_DOWNLOAD_STATUS = App.packageName + ".PREF_GET_USER_DOWNLOAD_STATUS";
    public static final String GET_USER_PLAYLIST_STATUS = App.packageName + ".PREF_GET_USER_PLAYLIST_STATUS";
    /**
     * Holds a ';'-separated string of playlist ids built by appendUserPlaylistDetail, not a
     * boolean.
     */
    public static final String GET_USER_PLAYLIST_DETAIL_STATUS = App.packageName + ".PREF_GET_USER_PLAYLIST_DETAIL_STATUS";
    public static final String SCHEDULE_STATUS = App.packageName + ".PREF_SCHEDULE_STATUS";
    public static final String SCHEDULE_TIME = App.packageName + ".PREF_SCHEDULE_TIME_KEY";
    public static final String SCHEDULE_TIME_COUNTING = App.packageName + ".PREF_SCHEDULE_TIME_COUNTING_KEY";
    public static final String LANGUAGE = App.packageName + ".PREF_LANGUAGE_KEY";
    public static final String APPLICATION_STATUS = App.packageName + ".PREF_APPLICATION_STATUS";
    public static final String APPLICATION_NEWEST_VERSION = App.packageName + ".PREF_APPLICATION_NEWEST_VERSION_2";
    public static final String APPLICATION_NEWEST_URL = App.packageName + ".PREF_APPLICATION_NEWEST_URL";
    public static final String RATE_STATUS = App.packageName + ".PREF_RATE_STATUS_NEW_2";
    public static final String LAST_TRACK_ID = App.packageName + ".PREF_LAST_TRACK_ID";
    public static final String LAST_TRACK_TITLE = App.packageName + ".PREF_LAST_TRACK_TITLE";
    public static final String LAST_TRACK_AUTHOR = App.packageName + ".PREF_LAST_TRACK_AUTHOR";
    public static final String LAST_TRACK_LINK_PLAY = App.packageName + ".PREF_LAST_TRACK_LINK_PLAY";
    public static final String LAST_TRACK_THUMB = App.packageName + ".PREF_LAST_TRACK_THUMB";

    //BILLING
    public static final String REMOVE_ADS_STATUS = App.packageName + ".PREF_REMOVE_ADS_STATUS";
    public static final String REMOVE_ADS_PAYLOAD = App.packageName + ".PREF_REMOVE_ADS_PAYLOAD";

    /**
     * Like the other commit()-based setters, this blocks until the file is written and returns
     * false if the write failed.
     */
    public static boolean setUserDownloadStatus(boolean status) {
        return getPreferences().edit().putBoolean(GET_USER_DOWNLOAD_STATUS, status).commit();
    }

    public static boolean setUserFavoriteStatus(boolean status) {
        return getPreferences().edit().putBoolean(GET_USER_FAVORITE_STATUS, status).commit();
    }

    public static boolean setUserPlaylistStatus(boolean status) {
        return getPreferences().edit().putBoolean(GET_USER_PLAYLIST_STATUS, status).commit();
    }

    public static boolean setRateStatus(boolean status) {
        return getPreferences().edit().putBoolean(RATE_STATUS, status).commit();
    }

    public static boolean setScheduleTime(String time) {
        return getPreferences().edit().putString(SCHEDULE_TIME, time).commit();
    }

    public static boolean setUserAvatar(String value) {
        return getPreferences().edit().putString(USER_AVATAR, value).commit();
    }

    public static boolean setUserId(String value) {
        return getPreferences().edit().putString(USER_ID, value).commit();
    }

    public static boolean setUserName(String value) {
        return getPreferences().edit().putString(USER_NAME, value).commit();
    }

    /**
     * Defaults to false until setRateStatus stores a value.
     */
    public static boolean getRateStatus() {
        return getPreferences().getBoolean(RATE_STATUS, false);
    }

    @NonNull
    public static String getRemoveAdsPayload() {
        return getPreferences().getString(REMOVE_ADS_PAYLOAD, "");
    }

    public static boolean getRemoveAdsStatus() {
        return getPreferences().getBoolean(REMOVE_ADS_STATUS, false);
    }

    /**
     * Defaults to 0 when never written.
     */
    public static int getScheduleTimeCounting() {
        return getPreferences().getInt(SCHEDULE_TIME_COUNTING, 0);
    }

    public static boolean getScheduleStatus() {
        return getPreferences().getBoolean(SCHEDULE_STATUS, false);
    }

    /**
     * The schedule time is kept as text with a default of "30", so callers must parse it into a
     * number.
     */
    public static String getScheduleTime() {
        return getPreferences().getString(SCHEDULE_TIME, "30");
    }

    /**
     * Called on every access; Android caches the instance per file name, so repeated calls share
     * one object and its in-memory values.
     */
    private static SharedPreferences getPreferences() {
        return App.getInstance().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to SHUFFLE_REPEAT_ALL when nothing was saved.
     */
    public static String getShuffleMode() {
        return getPreferences().getString(SHUFFLE_KEY, SHUFFLE_REPEAT_ALL);
    }

    public static String getUserAvatar() {
        return getPreferences().getString(USER_AVATAR, "");
    }

    public static boolean getUserDownloadStatus() {
        return getPreferences().getBoolean(GET_USER_DOWNLOAD_STATUS, false);
    }

    public static boolean getUserFavoriteStatus() {
        return getPreferences().getBoolean(GET_USER_FAVORITE_STATUS, false);
    }

    /**
     * Returns "" when no id is saved. ApiClient puts this value straight into its user-scoped
     * URLs.
     */
    @NonNull
    public static String getUserId() {
        return getPreferences().getString(USER_ID, "");
    }

    @NonNull
    public static String getUserName() {
        return getPreferences().getString(USER_NAME, "");
    }

    @NonNull
    public static String getUserPlaylistDetail() {
        return getPreferences().getString(GET_USER_PLAYLIST_DETAIL_STATUS, "");
    }

    public static boolean getUserPlaylistStatus() {
        return getPreferences().getBoolean(GET_USER_PLAYLIST_STATUS, false);
    }

    /**
     * Puts the new id and a ';' in front of the stored list, so the newest id comes first and the
     * string ends with ';'. Adding "a" and then "b" to an empty value gives "a;" and then "b;a;".
     * Duplicates are not checked.
     */
    public static boolean appendUserPlaylistDetail(String playlistSyncId) {
        playlistSyncId += ";" + getUserPlaylistDetail();
        return getPreferences().edit().putString(GET_USER_PLAYLIST_DETAIL_STATUS, playlistSyncId).commit();
    }

    public static boolean setScheduleTimeCounting(int time) {
        return getPreferences().edit().putInt(SCHEDULE_TIME_COUNTING, time).commit();
    }

    @NonNull
    public static String getLanguage() {
        return getPreferences().getString(LANGUAGE, "");
    }

    @NonNull
    public static String getLastTrackAuthor() {
        return getPreferences().getString(LAST_TRACK_AUTHOR, "");
    }

    public static String getLastTrackId() {
        return getPreferences().getString(LAST_TRACK_ID, "");
    }

    public static boolean setScheduleStatus(boolean status) {
        return getPreferences().edit().putBoolean(SCHEDULE_STATUS, status).commit();
    }

    @NonNull
    public static String getLastTrackThumb() {
        return getPreferences().getString(LAST_TRACK_THUMB, "");
    }

    @NonNull
    public static String getLastTrackTitle() {
        return getPreferences().getString(LAST_TRACK_TITLE, "");
    }

    public static boolean setLanguage(String language) {
        return getPreferences().edit().putString(LANGUAGE, language).commit();
    }

    public static boolean setApplicationNewestUrl(String url) {
        return getPreferences().edit().putString(APPLICATION_NEWEST_URL, url).commit();
    }

    public static boolean setRemoveAdsPayload(String payload) {
        return getPreferences().edit().putString(REMOVE_ADS_PAYLOAD, payload).commit();
    }

    public static boolean setRemoveAdsStatus(boolean status) {
        return getPreferences().edit().putBoolean(REMOVE_ADS_STATUS, status).commit();
    }

    public static String getLastTrackLink() {
        return getPreferences().getString(LAST_TRACK_LINK_PLAY, "");
    }

    /**
     * Defaults to true when the key was never written.
     */
    public static boolean getApplicationStatus() {
        return getPreferences().getBoolean(APPLICATION_STATUS, true);
    }

    /**
     * Steps RANDOM to REPEAT_ALL to REPEAT_ONE and back to RANDOM. An unknown stored value resets
     * to REPEAT_ALL. The returned mode is the one just written.
     */
    public static String cycleShuffleMode() {
        String mode = getShuffleMode();
        if (SHUFFLE_RANDOM.equals(mode)) {
            mode = SHUFFLE_REPEAT_ALL;
        } else if (SHUFFLE_REPEAT_ALL.equals(mode)) {
            mode = SHUFFLE_REPEAT_ONE;
        } else if (SHUFFLE_REPEAT_ONE.equals(mode)) {
            mode = SHUFFLE_RANDOM;
        } else {
            mode = SHUFFLE_REPEAT_ALL;
        }
        getPreferences().edit().putString(SHUFFLE_KEY, mode).commit();
        return mode;
    }

    public static boolean setApplicationNewestVersion(int version) {
        return getPreferences().edit().putInt(APPLICATION_NEWEST_VERSION, version).commit();
    }

    /**
     * A null track changes nothing. Each field goes through its own apply() edit, so the disk
     * writes finish after this returns. A null field removes its key, and its getter then returns
     * the default "".
     */
    public static void saveLastTrack(@Nullable Track track) {
        if (track == null) return;
        getPreferences().edit().putString(LAST_TRACK_ID, track.objectId).apply();
        getPreferences().edit().putString(LAST_TRACK_TITLE, track.title).apply();
        getPreferences().edit().putString(LAST_TRACK_AUTHOR, track.author).apply();
        getPreferences().edit().putString(LAST_TRACK_LINK_PLAY, track.linkPlay).apply();
        getPreferences().edit().putString(LAST_TRACK_THUMB, track.thumb).apply();

    }
}
