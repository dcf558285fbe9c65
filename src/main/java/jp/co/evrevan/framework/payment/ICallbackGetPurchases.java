package jp.co.evrevan.framework.payment;

import java.util.ArrayList;
import java.util.Map;

public interface ICallbackGetPurchases {
	public void onSuccess(Map<String, ArrayList<String>> list);
	public void onException(jp.co.evrevan.framework.MobaFrameworkException ex);
}
