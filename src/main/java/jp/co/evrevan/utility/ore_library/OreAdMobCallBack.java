package jp.co.evrevan.utility.ore_library;

/**
 * Two outcomes: error carries a message, ok carries nothing.
 */
public interface OreAdMobCallBack {
	/**
	 * 失敗したことを通知する。
	 * @param message エラーの内容。
	 */
	void error(final String message);
	
	/**
	 * 問題なく完了したことを通知する。
	 */
	void ok(); 
}
