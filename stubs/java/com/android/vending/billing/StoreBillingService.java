/*
 * Stand-in for the Play Store's billing service behind IInAppBillingService. It answers as the
 * store does for a user who never pays: billing supported, details for the asked product ids, a
 * purchase screen (StorePurchaseActivity) that can only be left unpaid, no purchases owned, and
 * consume answers "not owned" (8). The start registers it for the store's bind intent.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StoreBillingService extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    @Override
    public IBinder onBind(Intent intent) {
        return new UnpaidStore(this);
    }

    /** The store's answers for a user who has bought nothing. */
    public static class UnpaidStore extends IInAppBillingService.Stub {
        private final android.content.Context context;

        public UnpaidStore(android.content.Context context) {
            this.context = context;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Only "inapp" at API version 3 or higher gives 0. Any other type, "subs" included,
            // gives 3 (billing unavailable), whereas the real store also answers 0 for
            // subscriptions.
            return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
            for (String id : ids == null ? new ArrayList<String>() : ids) {
                try {
                    // The price comes from the id rather than from the store's listing. The part
                    // after the last dot, if it is all digits, becomes a yen price, so "gem.300"
                    // gives "¥300" and "gem.pack" gives an empty price.
                    String amount = id.substring(id.lastIndexOf('.') + 1);
                    details.add(new JSONObject().put("productId", id).put("type", type)
                            .put("price", amount.matches("\\d+") ? "¥" + amount : "").put("title", id)
                            .put("description", id).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", RESULT_OK);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Intent screen = new Intent(context, StorePurchaseActivity.class)
                    .putExtra(StorePurchaseActivity.EXTRA_SKU, sku)
                    .putExtra(StorePurchaseActivity.EXTRA_PACKAGE, packageName);
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", RESULT_OK);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", RESULT_OK);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return RESULT_ITEM_NOT_OWNED;
        }
    }
}
