package jp.co.evrevan.framework;

import java.util.HashMap;
import java.util.Map;

/**
 * Messages of the framework's billing error codes.
 */
public class Error {
	public static final Map<Integer, String> ERROR_MSG = new HashMap<Integer, String>();

	static {
		ERROR_MSG.put(102, "billing service remote call failed");
		ERROR_MSG.put(103, "billing service answered response code %d");
		ERROR_MSG.put(105, "billing result invalid: %s");
	}
}
