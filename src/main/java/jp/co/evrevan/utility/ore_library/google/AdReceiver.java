/*
 * Forwards each received broadcast intent first to Adjust's referrer receiver and then to
 * Tapjoy's. A new instance of each receiver is created for every broadcast.
 */
package jp.co.evrevan.utility.ore_library.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.tapjoy.InstallReferrerReceiver;

/**
 * BroadcastReceiver
 */
public class AdReceiver extends BroadcastReceiver {
    public AdReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Adjust gets the intent before Tapjoy, and both get the same context and intent.
        AdjustReferrerReceiver adjustReferrerReceiver = new AdjustReferrerReceiver();
        adjustReferrerReceiver.onReceive(context, intent);

        InstallReferrerReceiver installReferrerReceiver = new InstallReferrerReceiver();
        installReferrerReceiver.onReceive(context, intent);
    }
}
