// Stand-in for the Facebook SDK's Profile: the profile of the identity last signed in through the
// stand-in LoginManager, null before that.
package com.facebook;

import android.net.Uri;

public final class Profile {
    private static Profile currentProfile;
    private final String id;

    Profile(String id) {
        this.id = id;
    }

    static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + id + "/picture?width=" + width + "&height=" + height);
    }
}
