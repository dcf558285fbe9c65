package jp.co.evrevan.framework.net;

/**
 * A request that failed: no connection, an I/O error, or a status outside 2xx.
 */
public class FWHttpException extends Exception {
	public FWHttpException(String message) {
		super(message);
	}

	public FWHttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
