/*
 * Stand-in for the Tapjoy SDK (offerwall service, not served by any registry): only the members
 * the app calls; no Tapjoy server is reached.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

/**
 * Static fields hold context, user id and listener; connect answers at once, success for any
 * non-empty key, unlike the real SDK, which contacts its servers.
 */
public class Tapjoy {
    private static final String TAG = "TapjoyStandIn";
    static Context appContext;
    static String userId;
    static TJEarnedCurrencyListener earnedCurrencyListener;

    /** Succeeds for a non-empty SDK key. */
    public static void connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        appContext = context.getApplicationContext();
        if (sdkKey != null && sdkKey.length() > 0) {
            listener.onConnectSuccess();
        } else {
            listener.onConnectFailure();
        }
    }

    public static void setGcmSender(String senderId) {
        Log.i(TAG, "gcm sender " + senderId);
    }

    public static void setUserID(String id) {
        userId = id;
    }

    public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
        earnedCurrencyListener = listener;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    public static void startSession() {
        Log.i(TAG, "session start for " + userId);
    }

    public static void endSession() {
        Log.i(TAG, "session end for " + userId);
    }

    public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
        Log.i(TAG, "purchase " + productId + " " + price + " " + currencyCode);
    }
}
