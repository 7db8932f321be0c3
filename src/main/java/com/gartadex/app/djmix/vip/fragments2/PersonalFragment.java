/*
 * Shows the personal screen: a menu list, the saved user name and avatar, a remove-ads button, and
 * Facebook login started by tapping the avatar. Login runs as a chain: the tap starts
 * LoginManager, the result returns through onActivityResult into the callbackManager built in
 * onCreate, and onSuccess calls handleLoginResult. That method fetches the Graph profile, posts it
 * to the create-user endpoint, stores the returned name and avatar in Prefs and then calls
 * syncLocalData. syncLocalData queues a pending SyncRecord for each favorites and downloads row
 * and starts SyncService. Facebook is only set up on API 15 and above; below that the avatar tap
 * shows a toast instead.
 */
package com.gartadex.app.djmix.vip.fragments2;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.activities.noads.NoAdsActivity;
import com.gartadex.app.djmix.vip.adapters.LeftMenuAdapter;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.utils.ApiClient;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.makeramen.roundedimageview.RoundedImageView;
import com.music.app.dj.nonstop.R;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalFragment extends Fragment {
    /**
     * Content type of the create-user POST body, which is JSON text sent as plain text.
     */
    public static final MediaType PLAIN_TEXT_TYPE = MediaType.parse("text/plain");
    private CallbackManager callbackManager;
    private RecyclerView recyclerView;
    private TextView displayNameView;
    private RoundedImageView avatarView;
    private ImageView removeAdsButton;

    /**
     * Gate for every Facebook feature here: initFacebook, result forwarding and the login tap all
     * check it.
     */
    private boolean isSupportedVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /**
     * Skips the toast when the fragment is detached, since login callbacks arrive asynchronously
     * and may come after it leaves its activity.
     */
    private void showLoginFailed() {
        if (getContext() != null) {
            Toast.makeText(getContext(), "Login failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on the main thread from the create-user result handler and reads both tables
     * synchronously. Each row becomes a pending create record whose body is {user_id, song_id},
     * tagged with its table name and row _ID. It relies on Prefs.setUserId having run first, so
     * user_id carries the id just stored.
     */
    private void syncLocalData() {
        //sync favorite
        Cursor cursor = DatabaseManager.getInstance().rawQuery("SELECT * FROM Table_Favorites", null);
        // moveToFirst returns false on an empty table or empty cursor, so the do-while body never
        // runs and nothing is queued.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int columnIndex = cursor.getColumnIndex(BaseColumns._ID);
                // Stays -1 when the table has no _ID column.
                int id = -1;
                if (columnIndex > -1) {
                    id = cursor.getInt(columnIndex);
                }
                // A JSONException drops only this row; the loop goes on to the next one.
                try {
                    Track track = new Track(cursor);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("user_id", Prefs.getUserId());
                    jsonObject.put("song_id", track.objectId);
                    String body = jsonObject.toString();
                    SyncRecord syncRecord =
                            new SyncRecord(
                                    "sync_type_favorite",
                                    "sync_action_create",
                                    "sync_status_pending",
                                    body,
                                    "Table_Favorites", id);
                    syncRecord.save();
                } catch (JSONException e) {
                    //do nothing
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        //sync download
        cursor = DatabaseManager.getInstance().rawQuery("SELECT * FROM Table_Download", null);
        // Same loop as for favorites, differing only in the sync type and table name.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int columnIndex = cursor.getColumnIndex(BaseColumns._ID);
                int id = -1;
                if (columnIndex > -1) {
                    id = cursor.getInt(columnIndex);
                }

                try {
                    Track track = new Track(cursor);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("user_id", Prefs.getUserId());
                    jsonObject.put("song_id", track.objectId);
                    String body = jsonObject.toString();
                    SyncRecord syncRecord =
                            new SyncRecord(
                                    "sync_type_download",
                                    "sync_action_create",
                                    "sync_status_pending",
                                    body,
                                    "Table_Download", id);
                    syncRecord.save();
                } catch (JSONException e) {
                    //do nothing
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        // The records above are saved even when the fragment is detached and the service is not
        // started.
        if (getContext() == null) {
            return;
        }
        Intent intent = new Intent(getContext(), SyncService.class);
        getContext().startService(intent);
    }

    /**
     * Must run before any login attempt: it creates the callbackManager that onActivityResult
     * forwards to and registers the callbacks on the shared LoginManager.
     */
    protected void initFacebook() {
        FacebookSdk.sdkInitialize(getContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Success is logged to Answers before the profile is fetched, so it is
                        // recorded even if the later server step fails.
                        Answers.getInstance().logLogin(new LoginEvent()
                                .putMethod("Facebook")
                                .putSuccess(true));
                        handleLoginResult(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(getContext(),
                                "Login Cancel", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Toast.makeText(getContext(),
                                "Login failed", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Forwards the login activity's result to the callbackManager; without this the registered
     * callback never fires and handleLoginResult is never reached.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!isSupportedVersion()) {
            return;
        }
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isSupportedVersion()) {
            initFacebook();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personal, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        LeftMenuAdapter adapter = new LeftMenuAdapter();
        recyclerView.setAdapter(adapter);
        displayNameView = view.findViewById(R.id.tvDisplayName);
        avatarView = view.findViewById(R.id.imgAvatar);
        removeAdsButton = view.findViewById(R.id.removeAds);

        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), NoAdsActivity.class));
            }
        });

        // Name and avatar come from values saved by an earlier login; when empty, the layout's
        // defaults stay.
        if (!TextUtils.isEmpty(Prefs.getUserName())) {
            displayNameView.setText(Prefs.getUserName());
        }

        if (!TextUtils.isEmpty(Prefs.getUserAvatar())) {
            // Uses the same colour for placeholder and error, whereas the load after login falls
            // back to an image on error.
            BaseRequestOptions<RequestOptions> options = new RequestOptions();
            options.centerCrop();
            options.placeholder(R.color.ad_native_chart);
            options.error(R.color.ad_native_chart);
            Glide.with(App.getInstance()).load(Prefs.getUserAvatar()).apply(options).into(avatarView);
        }

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login starts only when no user id is saved, so a tap from a logged-in user does
                // nothing; below API 15 the msg_building_function toast is shown instead.
                if (isSupportedVersion()) {
                    if (TextUtils.isEmpty(Prefs.getUserId())) {
                        LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile"));
                    }
                } else {
                    AppUtils.showToast(getContext(), R.string.msg_building_function);
                }
            }
        });
    }

    /**
     * Asynchronous in two stages: the Graph me request asks only for id, first_name and last_name,
     * and its callback builds the create-user body and posts it on a background AsyncTask. Prefs
     * are written only after the server answers with success true and a result object.
     */
    protected void handleLoginResult(LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            // Get facebook data from login
                            Profile profile = Profile.getCurrentProfile();
                            // A missing response or id aborts with a toast before anything is
                            // sent.
                            if (response == null
                                    || response.getJSONObject() == null
                                    || !response.getJSONObject().has("id")) {
                                if (getContext() != null) {
                                    Toast.makeText(getContext(), "Login failed", Toast.LENGTH_LONG).show();
                                }
                                return;
                            }

                            final String id = response.getJSONObject().getString("id");
                            // Defaults to the Graph picture URL and is replaced by the 200x200
                            // profile picture URI when the SDK has a current profile.
                            String avatarUri = "http://graph.facebook.com/" + id + "/picture?type=large";
                            if (profile != null) {
                                avatarUri = profile.getProfilePictureUri(200, 200).toString();
                            }
                            // getString throws if either name is absent, which falls to the outer
                            // catch and the failure toast.
                            final String firstName = response.getJSONObject().getString("first_name");
                            final String lastName = response.getJSONObject().getString("last_name");

                            JSONObject body = new JSONObject();
                            // The Facebook id fills both _id and user_id; display_name joins the
                            // names with a space, so first_name A and last_name B give "A B".
                            body.put("_id", id);
                            body.put("user_id", id);
                            body.put("avatar", avatarUri);
                            body.put("display_name", firstName + " " + lastName);
                            final String dataAsString = body.toString();
                            //send to server
                            new AsyncTask<String, Void, String>() {
                                @Override
                                protected String doInBackground(String... strings) {
                                    // Arguments are method, URL and body in that order, matching
                                    // the execute call below.
                                    String method = strings[0];
                                    String url = strings[1];
                                    RequestBody body = RequestBody.create(PLAIN_TEXT_TYPE, strings[2]);
                                    OkHttpClient client = new OkHttpClient();
                                    Request.Builder builder = new Request.Builder();
                                    builder.method(method, body);
                                    builder.url(url);
                                    Request request = builder.build();
                                    // An IOException leaves this empty; new JSONObject("") then
                                    // throws in onPostExecute, which reports a failed login.
                                    String resultStr = "";
                                    try {
                                        Response response = client.newCall(request).execute();
                                        resultStr = response.body().string();
                                    } catch (IOException e) {

                                    }
                                    return resultStr;
                                }

                                @Override
                                protected void onPostExecute(String result) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(result);
                                        // All three conditions are needed; success false or a
                                        // missing result shows the failure toast without saving
                                        // anything.
                                        if (jsonObject.has("success") && jsonObject.getBoolean("success") && jsonObject.has("result")) {
                                            jsonObject = jsonObject.getJSONObject("result");
                                            String displayName = jsonObject.getString("display_name");
                                            String avatarUrl = jsonObject.getString("avatar");
                                            //save display name and current avatar of user
                                            Prefs.setUserId(id);
                                            Prefs.setUserAvatar(avatarUrl);
                                            Prefs.setUserName(displayName);

                                            if (!TextUtils.isEmpty(displayName)) {
                                                displayNameView.setText(displayName);
                                            } else {
                                                // An empty display name from the server falls back
                                                // to the common_unknown string.
                                                displayNameView.setText(R.string.common_unknown);
                                            }
                                            RequestOptions options = new RequestOptions();
                                            options = options.centerCrop().placeholder(R.color.ad_native_chart).error(R.mipmap.mix_fb_login);
                                            Glide.with(App.getInstance()).load(avatarUrl).apply(options).into(avatarView);
                                            // Called only after the user id is saved, since every
                                            // queued record embeds Prefs.getUserId().
                                            syncLocalData();
                                        } else {
                                            showLoginFailed();
                                        }
                                    } catch (JSONException e) {
                                        showLoginFailed();
                                    }
                                }
                            }.execute("POST", ApiClient.getCreateUserUrl(getContext()), dataAsString);
                        } catch (JSONException e) {
                            showLoginFailed();
                        }
                    }
                });
        // Limits the Graph response to the three fields read in the callback.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }
}
