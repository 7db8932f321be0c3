// Stand-in for Google Mobile Ads' AdRequest: carries nothing, since the stand-in ads fetch nothing.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public static class Builder {
        /**
         * This stub ignores the adapter class and the extras, whereas the SDK's builder keeps them
         * in the request it builds.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
