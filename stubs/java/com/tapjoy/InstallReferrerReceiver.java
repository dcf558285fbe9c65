/*
 * Stand-in for the Tapjoy SDK (offerwall service, not served by any registry): only the members
 * the app calls; no Tapjoy server is reached.
 */
package com.tapjoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Takes the install referrer of an INSTALL_REFERRER broadcast. */
public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("TapjoyStandIn", "install referrer " + intent.getStringExtra("referrer"));
    }
}
