// Stand-in for the Facebook SDK's CallbackManager: takes the sign-in result that the stand-in
// LoginManager sends back as an activity result and tells the registered callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackManager {
    private FacebookCallback<LoginResult> loginCallback;

    /** Called by LoginManager.registerCallback. */
    public void setLoginCallback(FacebookCallback<LoginResult> loginCallback) {
        this.loginCallback = loginCallback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.LOGIN_REQUEST_CODE || loginCallback == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            loginCallback.onCancel();
            return true;
        }
        try {
            // Reads the identity from a JSON string extra and sets the current Profile itself. The
            // real SDK instead receives a parcelled login result, not a JSON identity.
            JSONObject identity = new JSONObject(data.getStringExtra(LoginManager.EXTRA_IDENTITY));
            Profile.setCurrentProfile(new Profile(identity.getString("id")));
            loginCallback.onSuccess(new LoginResult(new AccessToken(identity)));
        } catch (JSONException e) {
            loginCallback.onError(new FacebookException("Bad identity: " + e.getMessage()));
        }
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
