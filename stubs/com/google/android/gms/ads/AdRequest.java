/* Stand-in for the ad network's request (see InterstitialAd): keeps the network extras. */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

    public static class Builder {
        private final AdRequest request = new AdRequest();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            request.networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return request;
        }
    }
}
