package jp.co.evrevan.framework.payment;

public interface ICallbackConsumePurchase {
	public void onConsumeSuccess();
	public void onConsumeFailed(int nResultConsume);
	public void onConsumeException(jp.co.evrevan.framework.MobaFrameworkException ex);
}
