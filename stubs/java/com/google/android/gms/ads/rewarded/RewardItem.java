/*
 * Stand-in for the AdMob client (ad service, not reachable from here): only the members the app
 * calls. Ads are a plain dialog.
 */
package com.google.android.gms.ads.rewarded;

/** The reward the user earned by watching an ad to its end. */
public class RewardItem {
}
