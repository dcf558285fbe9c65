package jp.co.evrevan.framework.payment;

import jp.co.evrevan.framework.MobaFrameworkData;
import jp.co.evrevan.framework.net.FWHttpResponse;

public interface ICallbackPaymentProduct {
	public void onPaymentTransactionPurchasedFinished(FWPurchaseData data, MobaFrameworkData responseData);
	public void onPaymentTransactionCancel();
	public boolean onPaymentTransactionPurchasedPrepareRequest(FWPurchaseData data);
	public boolean onPaymentTransactionPurchasedPostRequest(FWPurchaseData data, MobaFrameworkData responseData, FWHttpResponse officialResponse);
	public void onPaymentTransactionPurchasedRequestFailed(FWPurchaseData data, MobaFrameworkData responseData, FWHttpResponse officialResponse);
}
