/*
 * Stand-in for the AdMob client (ad service, not reachable from here): only the members the app
 * calls. Ads are a plain dialog.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context) {
        Log.i("AdMobStandIn", "initialized for " + context.getPackageName());
    }
}
