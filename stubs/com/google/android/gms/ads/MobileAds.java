/* Stand-in for the ad network's SDK (not served here; the ad service is not rebuilt): records the app id. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    static String appId;

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }
}
