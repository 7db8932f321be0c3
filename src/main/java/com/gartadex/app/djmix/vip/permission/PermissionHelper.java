package com.gartadex.app.djmix.vip.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Static helper; isPermissionGranted needs init first, while the other checks take an Activity
 * directly.
 */
public class PermissionHelper {

    private static Context appContext;
    private static ArrayList<PermissionRequest> pendingRequests = new ArrayList<>();

    /**
     * Stores the context needed by isPermissionGranted.
     *
     * @param context: Context object.
     */
    public static void init(Context context) {
        context.getSharedPreferences("com.example.runtimepermissionhelper", Context.MODE_PRIVATE);
        // isPermissionGranted throws until this has been set.
        appContext = context;
    }

    /**
     * Checks whether all given permissions are granted.
     *
     * @param context:     Context object.
     * @param permissions: String array with requested permissions.
     * @return True: when all permissions are granted.
     */
    public static boolean hasPermissions(Activity context, String[] permissions) {
        // An empty array returns true, so requestPermissions then runs the callback right away.
        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(context, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether a rationale should be shown for the permission.
     *
     * @param context:    Context object.
     * @param permission: Requested permission.
     * @return True: when a rationale should be shown.
     */
    public static boolean shouldShowRationale(Activity context, String permission) {
        // This returns the rationale flag, not whether the permission is granted; use
        // hasPermissions or isPermissionGranted for a grant check.
        return ActivityCompat.shouldShowRequestPermissionRationale(context, permission);
    }

    /**
     * Request permission
     *
     * @param context:          Activity asking for the permission.
     * @param permission:       permission needed.
     * @param callback: Callback with method which informs about permission result.
     */
    public static void requestPermission(final Activity context, String permission, PermissionCallback callback) {
        String[] permissions = {permission};
        requestPermissions(context, permissions, callback);
    }

    /**
     * Request permissions; the callback is called at once when all are already granted.
     *
     * @param context:          Activity asking for the permissions.
     * @param permissions:      String array with permission needed.
     * @param callback: Callback with method which informs about permission result.
     */

    public static void requestPermissions(final Activity context, final String[] permissions, PermissionCallback callback) {
        // A null callback makes the whole call a no-op: no check and no system prompt.
        if (callback == null) {
            return;
        }
        if (hasPermissions(context, permissions)) {
            callback.onPermissionResult();
        } else {
            // The queued request and the system prompt carry the same request code.
            PermissionRequest request = new PermissionRequest(new ArrayList<>(Arrays.asList(permissions)), callback);
            pendingRequests.add(request);
            // The callback is not run on this path; it runs here only when everything was already
            // granted.
            ActivityCompat.requestPermissions(context, permissions, request.getRequestCode());
        }
    }

    /**
     * Checks whether the permission is granted.
     *
     * @param permission: String permission which you want check.
     * @return boolean: true = granted, false = not granted.
     */
    public static boolean isPermissionGranted(String permission) {
        // Throws rather than returning false when init was never called.
        if (appContext == null) {
            throw new RuntimeException("Before comparing permissions you need to call Nammu.init(context)");
        }
        int res = ContextCompat.checkSelfPermission(appContext, permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

}
