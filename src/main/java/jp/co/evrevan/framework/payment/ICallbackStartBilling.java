package jp.co.evrevan.framework.payment;

public interface ICallbackStartBilling {
	public void onItemAlreadyOwnerd(FWProductInfo product_info);
	public void onSuccess(FWProductInfo product_info);
	public void onException(FWProductInfo product_info, jp.co.evrevan.framework.MobaFrameworkException ex);
}
