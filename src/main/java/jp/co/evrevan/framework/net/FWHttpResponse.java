package jp.co.evrevan.framework.net;

/**
 * What the caller learns of a response besides its body: the HTTP status and, after a failure,
 * the exception.
 */
public class FWHttpResponse {
	private int statusCode = 0;
	private FWHttpException exception = null;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public FWHttpException getException() {
		return exception;
	}

	public void setException(FWHttpException exception) {
		this.exception = exception;
	}
}
