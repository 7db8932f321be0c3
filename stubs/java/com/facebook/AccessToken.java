// Stand-in for the Facebook SDK's AccessToken: holds the signed-in identity that the stand-in
// GraphRequest answers with.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    final JSONObject identity;

    AccessToken(JSONObject identity) {
        this.identity = identity;
    }
}
