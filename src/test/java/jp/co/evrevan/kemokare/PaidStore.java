package jp.co.evrevan.kemokare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.StoreBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;

/**
 * Test code only: the store for a user who pays. The stand-in in stubs/ answers unpaid; here a
 * purchase can be made (pay), signed with the store's key, and is then owned until consumed.
 */
public class PaidStore extends StoreBillingService.UnpaidStore {
    /** The store's signing key, made at run time: only the public half goes to the server. */
    private static final KeyPair STORE_KEYS = newKeys();
    public static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(STORE_KEYS.getPublic().getEncoded());
    final ArrayList<String> data = new ArrayList<String>();
    final ArrayList<String> signatures = new ArrayList<String>();
    private int orders = 0;
    /** How long the store takes to consume a purchase. */
    long consumeMillis = 0;

    public PaidStore(Context context) {
        super(context);
    }

    /** The user pays for sku: the purchase is owned and this is the result the store hands back. */
    public Intent pay(String sku) {
        orders++;
        String json = "{\"orderId\":\"GPA.000" + orders + "\",\"packageName\":\"jp.co.evrevan.kemokare\",\"productId\":\"" + sku
                + "\",\"purchaseState\":0,\"purchaseToken\":\"token-" + orders + "-" + sku + "\"}";
        String signature = sign(json);
        data.add(json);
        signatures.add(signature);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    /** base64 SHA1withRSA over the purchase JSON, as the store signs it. */
    static String sign(String json) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(STORE_KEYS.getPrivate());
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyPair newKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        for (String json : data) {
            if (json.contains("\"productId\":\"" + sku + "\"")) {
                Bundle owned = new Bundle();
                owned.putInt("RESPONSE_CODE", 7);
                return owned;
            }
        }
        return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = super.getPurchases(apiVersion, packageName, type, continuationToken);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(data));
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        try {
            Thread.sleep(consumeMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                data.remove(i);
                signatures.remove(i);
                return 0;
            }
        }
        return 8;
    }
}
