package jp.co.evrevan.framework.payment;

import java.util.ArrayList;
import java.util.Map;

import jp.co.evrevan.framework.MobaFrameworkException;

public interface ICallbackRequestProductInfo {
	public void onProductRequestInfo(Map<String, FWProductInfo> info);
	public void onProductRequestNotId(ArrayList<FWProductInfo> list);
	public void onProductRequestInvalid(ArrayList<FWProductInfo> list);
	public void onProductRequestException(MobaFrameworkException ex);
}
