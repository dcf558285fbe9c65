/*
 * Stand-in for the GCM client library's receiver (the library is served by no registry): it takes
 * the push service's broadcast com.google.android.c2dm.intent.RECEIVE, declared in the manifest
 * with the push service's permission, and starts the app's <package>.GCMIntentService with it.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
