package jp.co.evrevan.framework.net;

/**
 * Told the result of a request made with a listener.
 */
public interface IFWHttpRequestListener {
	public void onResponse(byte[] data, FWHttpResponse response);

	public void onError(FWHttpException exception, FWHttpResponse response);
}
