// Stand-in for the Facebook SDK's GraphRequest (sign-in service, not rebuilt): a "me" request
// answers, on the main thread, with the signed-in identity of its AccessToken, cut down to the
// comma-separated "fields" parameter when one is set.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        // Unlike the Facebook SDK, which sends the request over the network, this stub makes no
        // request and posts its answer straight to the main looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject object = accessToken.identity;
            String fields = parameters.getString("fields");
            if (!TextUtils.isEmpty(fields)) {
                object = new JSONObject();
                try {
                    for (String field : fields.split(",")) {
                        if (accessToken.identity.has(field.trim())) {
                            object.put(field.trim(), accessToken.identity.get(field.trim()));
                        }
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            callback.onCompleted(object, new GraphResponse(object));
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
