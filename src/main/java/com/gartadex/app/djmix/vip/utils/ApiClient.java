/*
 * Builds the app's web-service URLs from string resources and starts two background HTTP calls.
 * Each URL getter loads a template and swaps literal tokens such as ":skip" or ":user_id" using
 * String.replace. String.replace changes every occurrence and does no URL encoding. The
 * user-scoped getters take the id from Prefs. checkForUpdate and sendListenDownloadUpdate each
 * start an AsyncTask: doInBackground runs a blocking OkHttp call off the main thread, and
 * onPostExecute handles the reply on the main thread. The update check stores what it finds in
 * Prefs, while the listen/download update only logs the reply.
 */
package com.gartadex.app.djmix.vip.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.fragments2.PersonalFragment;
import com.music.app.dj.nonstop.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    /**
     * skip and limit fill ":skip" and ":limit" as decimal text. The argument order here is (skip,
     * limit), the reverse of getRecentTracksUrl's (limit, skip).
     */
    public static String getTrendingUrl(Context context, int skip, int limit) {
        return context.getResources().getString(R.string.ws_get_trend_v2).replace(":limit", String.valueOf(limit)).replace(":skip", String.valueOf(skip));
    }

    public static String getRanksUrl(Context context) {
        return context.getResources().getString(R.string.ws_get_ranks);
    }

    public static String getSearchTrackUrl(Context context) {
        return context.getResources().getString(R.string.ws_post_search_track);
    }

    public static String getCreateDownloadUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_post_create_download);
    }

    public static String getCreateFavoriteUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_post_create_favorite);
    }

    public static String getCreatePlaylistUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_post_create_playlist);
    }

    public static String getRemoveDownloadUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_delete_remove_download);
    }

    public static String getRemoveFavoriteUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_delete_remove_favorite);
    }

    public static String getRemovePlaylistUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_delete_remove_playlist);
    }

    public static String getEditPlaylistDetailUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_put_edit_playlist_detail);
    }

    public static String getEditPlaylistUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_put_edit_playlist);
    }

    /**
     * ":user_id" is filled with the id saved in Prefs at the time of the call, so the URL follows
     * whatever user id was stored last; the next two getters work the same way.
     */
    public static String getUserDownloadUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_get_user_download).replace(":user_id", Prefs.getUserId());
    }

    public static String getUserFavoriteUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_get_user_favorite).replace(":user_id", Prefs.getUserId());
    }

    public static String getUserPlaylistUrl(Context context) {
        return context.getResources().getString(R.string.ws_sync_get_user_playlist).replace(":user_id", Prefs.getUserId());
    }

    public static String getUserPlaylistDetailUrl(Context context, String playlistSyncId) {
        // playlistSyncId fills ":playlist_objectId" unencoded, so characters such as '/' or '?'
        // change the URL's structure.
        return context.getResources().getString(R.string.ws_sync_get_user_playlist_detail).replace(":user_id", Prefs.getUserId()).replace(":playlist_objectId", playlistSyncId);
    }

    /**
     * Returns at once and gives no result to the caller. A good response only updates the newest
     * version and URL in Prefs, so code must read those later. os fills ":os" and App.packageName
     * fills ":package".
     */
    public static void checkForUpdate(Context context, String os) {
        String url = context.getResources().getString(R.string.ws_get_update_status).replace(":os", os).replace(":package", App.packageName);
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... urls) {

                String url = urls[0];
                String result = "";
                // A new OkHttpClient is built for every call. The GET blocks, which is why it runs
                // in doInBackground.
                OkHttpClient client = new OkHttpClient();
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                Request request = builder.build();
                // Only IOException is caught. A non-2xx reply still returns its body text, while a
                // network failure leaves result empty, and then onPostExecute does nothing.
                try {
                    Response response = client.newCall(request).execute();
                    result = response.body().string();
                } catch (IOException e) {
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {

                // Expects a reply like {"success":true,"result":{"version":N,"url":"..."}}. A
                // missing key, a false success, malformed JSON, or a value that can't be read as
                // the expected type ends handling through JSONException or the checks, and Prefs
                // is left untouched.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                            if (jsonObject.has("result")) {
                                JSONObject data = jsonObject.getJSONObject("result");
                                if (data != null && data.has("version") && data.has("url")) {
                                    // This url is the download link from the reply and hides the
                                    // request URL of the same name.
                                    String url = data.getString("url");
                                    int version = data.getInt("version");

                                    // Both values are saved only when the link is non-empty and
                                    // the version is positive, so a version of 0 is ignored. The
                                    // two setters commit one after the other.
                                    if (!TextUtils.isEmpty(url) && version > 0) {
                                        Prefs.setApplicationNewestUrl(url);
                                        Prefs.setApplicationNewestVersion(version);
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                    }
                }
            }
        }.execute(url);
    }
    public static String getTrackDetailUrl(Context context, String objId) {
        return context.getResources().getString(R.string.ws_get_trend_detail).replace(":id", objId);
    }

    /**
     * rankNumber fills ":number" and sort fills ":sort"; sort goes in exactly as given.
     */
    public static String getRankDetailUrl(Context context, int rankNumber, String sort){
        return context.getResources().getString(R.string.ws_get_rank_detail).replace(":number", String.valueOf(rankNumber)).replace(":sort", sort);
    }

    /**
     * cateId is inserted unencoded; limit and skip become decimal text.
     */
    public static String getRecentTracksUrl(Context context, String cateId, int limit, int skip) {
        return context.getResources().getString(R.string.ws_get_recent_tracks).replace(":cate_id", cateId).replace(":limit", String.valueOf(limit)).replace(":skip", String.valueOf(skip));
    }

    public static String getCreateUserUrl(Context context) {

        // A null context gives an empty string instead of a URL, while the other getters use
        // context directly.
        if (context != null)
            return context.getResources().getString(R.string.ws_post_create_user);
        return "";
    }

    /**
     * Sends a PUT for one track: id fills ":id" and attribute fills ":attribute". Success or
     * failure is never reported to the caller. AppUtils.reportPlayback calls this after screening
     * the track.
     */
    public static void sendListenDownloadUpdate(Context context, String attribute, @NonNull String id) {

        String url = context.getResources().getString(R.string.ws_put_update_listen_download).replace(":id", id).replace(":attribute", attribute);
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... urls) {

                String url = urls[0];
                String result = "";
                OkHttpClient client = new OkHttpClient();
                Request.Builder builder = new Request.Builder();
                // The body is a literal "{}" typed with PersonalFragment.PLAIN_TEXT_TYPE, because
                // OkHttp requires a body for PUT.
                RequestBody body = RequestBody.create(PersonalFragment.PLAIN_TEXT_TYPE, "{}");
                builder.method("PUT", body);
                builder.url(url);
                Request request = builder.build();
                try {
                    Response response = client.newCall(request).execute();
                    result = response.body().string();
                } catch (IOException e) {
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {

                // The reply is only logged under the "Service" tag; after a network failure it is
                // empty.
                Log.d("Service", "Result: " + result);
            }
        }.execute(url);

    }

}
