/*
 * Stand-in for the AdMob client (ad service, not reachable from here): only the members the app
 * calls. Ads are a plain dialog.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    private static final int ERROR_CODE_INVALID_REQUEST = 1;
    /** How long a load takes, as over the network. */
    private static final long LOAD_MILLIS = 100;
    private final String adUnitId;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Loaded for a non-empty unit id, else failed; the result comes later, on the main thread. */
    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            loaded = request != null && adUnitId != null && adUnitId.length() > 0;
            if (loaded) {
                callback.onRewardedAdLoaded();
            } else {
                callback.onRewardedAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
            }
        }, LOAD_MILLIS);
    }

    /** Shows the ad; closing it earns the reward, then reports the close. */
    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded) {
            callback.onRewardedAdFailedToShow(0);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("広告")
                .setMessage("ad unit " + adUnitId)
                .setCancelable(false)
                .setPositiveButton("閉じる", (d, w) -> {
                    callback.onUserEarnedReward(new RewardItem());
                    callback.onRewardedAdClosed();
                })
                .show();
        callback.onRewardedAdOpened();
    }
}
