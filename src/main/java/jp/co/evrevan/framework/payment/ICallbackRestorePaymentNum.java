package jp.co.evrevan.framework.payment;

public interface ICallbackRestorePaymentNum {
	public void onRestoreNum(int num);
	public void onException(jp.co.evrevan.framework.MobaFrameworkException ex);
}
