package jp.co.evrevan.framework;

/**
 * Failure of a framework call. The message starts with the code, e.g. "1" or "1:0:detail".
 * Codes: 1 base-host lookup failed, 2 no login host, 4 base host still unset, 9 package not found;
 * the billing codes of FWBillingServiceException are listed in Error.
 */
public class MobaFrameworkException extends Exception {

	public MobaFrameworkException(int code) {
		super(String.valueOf(code));
	}

	public MobaFrameworkException(String detail) {
		super(detail);
	}

	public MobaFrameworkException(int code, String detail) {
		super(code + ":" + detail);
	}

	public MobaFrameworkException(int code, String detail, Throwable cause) {
		super(detail == null ? String.valueOf(code) : code + ":" + detail, cause);
	}
}
