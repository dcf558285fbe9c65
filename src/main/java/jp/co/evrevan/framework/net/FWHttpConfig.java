package jp.co.evrevan.framework.net;

/**
 * Time limits of one framework HTTP request, in milliseconds.
 */
public class FWHttpConfig {
	public int connectTimeout = 15000;
	public int readTimeout = 30000;
}
