package jp.co.evrevan.framework.payment;

import jp.co.evrevan.framework.MobaFrameworkException;

/**
 * Failure of the store's billing service; codes and messages in jp.co.evrevan.framework.Error.
 */
public class FWBillingServiceException extends MobaFrameworkException {

	public FWBillingServiceException(int code) {
		super(code);
	}

	public FWBillingServiceException(int code, String detail) {
		super(code, detail);
	}

	public FWBillingServiceException(int code, Throwable cause) {
		super(code, null, cause);
	}

	public FWBillingServiceException(int code, String detail, Throwable cause) {
		super(code, detail, cause);
	}

	/**
	 * @param responseCode the store's response code, already part of detail
	 */
	public FWBillingServiceException(int code, String detail, int responseCode) {
		super(code, detail);
	}
}
