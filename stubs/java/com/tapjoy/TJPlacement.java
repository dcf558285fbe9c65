/*
 * Stand-in for the Tapjoy SDK (offerwall service, not served by any registry): only the members
 * the app calls; no Tapjoy server is reached.
 */
package com.tapjoy;

import android.content.Intent;

public class TJPlacement {
    static TJPlacement shown;
    final String name;
    final TJPlacementListener listener;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    /** Fails, with a TJError, before Tapjoy.connect; otherwise the content is ready at once. */
    public void requestContent() {
        if (Tapjoy.appContext == null) {
            listener.onRequestFailure(this, new TJError("Tapjoy is not connected"));
            return;
        }
        listener.onRequestSuccess(this);
        listener.onContentReady(this);
    }

    /** Opens the offers screen (TJOffersActivity); closing it reports onContentDismiss. */
    public void showContent() {
        shown = this;
        Tapjoy.appContext.startActivity(new Intent(Tapjoy.appContext, TJOffersActivity.class)
                .putExtra("placement", name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        listener.onContentShow(this);
    }
}
