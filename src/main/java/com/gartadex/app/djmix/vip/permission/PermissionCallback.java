/*
 * Single-method callback that PermissionHelper invokes once the requested permissions are granted.
 */
package com.gartadex.app.djmix.vip.permission;

public interface PermissionCallback {
    void onPermissionResult();
}
