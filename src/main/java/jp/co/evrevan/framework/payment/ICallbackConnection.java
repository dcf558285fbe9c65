package jp.co.evrevan.framework.payment;

public interface ICallbackConnection {
	public void onServiceConnected();
	public void onServiceDisconnected();
}
