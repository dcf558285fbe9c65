/*
 * Stand-in for the AdMob client (ad service, not reachable from here): only the members the app
 * calls. Ads are a plain dialog.
 */
package com.google.android.gms.ads.rewarded;

public class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
