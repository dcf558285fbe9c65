package jp.co.evrevan.framework.payment;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.evrevan.framework.DLog;

/**
 * One purchase as the store reports it (its INAPP_PURCHASE_DATA JSON).
 */
public class FWPurchaseData {
	private final String purchaseJson;
	private JSONObject json = new JSONObject();

	public FWPurchaseData(String purchaseJson) {
		this.purchaseJson = purchaseJson;
		if(purchaseJson != null) {
			try {
				json = new JSONObject(purchaseJson);
			} catch (JSONException e) {
				DLog.error("purchase data is not JSON: " + purchaseJson);
			}
		}
	}

	public String productId() {
		return json.optString("productId");
	}

	public String purchaseToken() {
		return json.optString("purchaseToken");
	}

	public String orderId() {
		return json.optString("orderId");
	}

	public String getPurchaseJsonText() {
		return purchaseJson;
	}

	public void debugInfo() {
		DLog.debug("purchase productId: " + productId() + " orderId: " + orderId() + " token: " + purchaseToken());
	}
}
