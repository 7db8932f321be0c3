// Stand-in for Facebook Login's LoginManager (sign-in service, not rebuilt).
// Setting: the Java system property "stub.facebook.identity" holds the identity to sign in, as
// the JSON object that the Graph "me" request answers with, e.g.
// {"id":"123","first_name":"Ann","last_name":"Lee"} (PersonalFragment reads id, first_name and
// last_name). Unset or empty, the sign-in reports onCancel; text that is no JSON object with an
// "id" reports onError.
// As the real sign-in screen does, the outcome comes back on the main thread as an activity result
// (LOGIN_REQUEST_CODE) to the activity passed in, which hands it on to
// CallbackManager.onActivityResult, which tells the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.lang.reflect.Method;
import java.util.Collection;

public class LoginManager {
    public static final String IDENTITY_PROPERTY = "stub.facebook.identity";
    public static final int LOGIN_REQUEST_CODE = 0xFB;
    public static final String EXTRA_IDENTITY = "identity";
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The permissions are ignored and no sign-in screen is shown, unlike Facebook Login; the
        // outcome comes only from the system property.
        String identity = System.getProperty(IDENTITY_PROPERTY);
        int resultCode = TextUtils.isEmpty(identity) ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        Intent data = new Intent().putExtra(EXTRA_IDENTITY, identity);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // onActivityResult is protected: the result is handed in as the framework would.
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, LOGIN_REQUEST_CODE, resultCode, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
