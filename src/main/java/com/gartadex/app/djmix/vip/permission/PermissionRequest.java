/*
 * Gives each pending permission request a random request code from 0 to 32767, drawn from one
 * shared Random that is created on first use. Equality and hashCode use only that code, so two
 * requests holding the same code count as equal in collections.
 */
package com.gartadex.app.djmix.vip.permission;

import java.util.ArrayList;
import java.util.Random;

public class PermissionRequest {

    private int requestCode;
    private static Random random;

    public PermissionRequest(ArrayList<String> permissionArray, PermissionCallback callback) {
        if (random == null) {
            random = new Random();
        }
        requestCode = random.nextInt(32768);
    }

    public int getRequestCode() {
        return requestCode;
    }

    @Override
    public boolean equals(Object pr) {
        if (pr == null) {
            return false;
        }
        if ((pr instanceof PermissionRequest) && (((PermissionRequest) pr).requestCode == requestCode)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return requestCode;
    }
}
