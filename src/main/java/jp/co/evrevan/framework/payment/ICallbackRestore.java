package jp.co.evrevan.framework.payment;

import jp.co.evrevan.framework.MobaFrameworkData;
import jp.co.evrevan.framework.MobaFrameworkException;
import jp.co.evrevan.framework.net.FWHttpResponse;

public interface ICallbackRestore {
	public boolean onRestorePrepareRequest(FWPurchaseData data);
	public boolean onRestorePostRequest(FWPurchaseData data, MobaFrameworkData responseData, FWHttpResponse officialResponse);
	public boolean onRestoreFailed(FWPurchaseData data, MobaFrameworkData responseData, FWHttpResponse officialResponse);
	public void onException(MobaFrameworkException ex);
	public void onRestoreFinished();
}
