package jp.co.evrevan.utility.log;

import android.util.Log;

/**
 * ログ文字列を出力するクラス。
 *
 */
public class DLog {
	private static String mTag = "app";
	/**
	 * False by default, so _d prints nothing until forceDebug is called. Nothing here sets it back
	 * to false.
	 */
	private static boolean mIsDebug;

	/**
	 * デバッグログの強制表示。
	 */
	public static void forceDebug() {
		mIsDebug = true;
	}

	/**
	 * ログにつけるタグの設定。
	 * @param tag タグ。
	 */
	public static void setTag(final String tag) {
		mTag = tag;
	}

	/**
	 * タグだけ表示。
	 */
	public static void d() {
		_d(mTag, "");
	}
	
	/**
	 * メッセージ表示
	 * 
	 * @param msg 文字列。
	 */
	public static void d(final String msg) {
		_d(mTag, msg);
	}
	
	/**
	 * バイト列をデバッグ表示。
	 * 
	 * @param buf バイト列。
	 */
	public static void d(final byte buf[]) {
		_d(mTag, new String(buf));
	}
	
	/**
	 * メッセージ表示。タグは設定済みのものを使う。
	 * 
	 * @param tag タグ（使われない）。
	 * @param msg メッセージ。
	 */
	public static void d(final String tag, final String msg) {
		_d(mTag, msg);
	}

	/**
	 * 実際の出力をするメソッド。呼び出し元の位置も出力する。
	 *
	 * @param tag タグ。
	 * @param msg メッセージ。
	 */
	private static void _d(final String tag, final String msg) {
		if(!mIsDebug) return;
		
		// elms[0] is _d and elms[1] the public d overload, so elms[2] is the caller. Adding
		// another call layer shifts this index.
		final StackTraceElement[] elms = new Throwable().getStackTrace();
		Log.d(tag, msg + " -> " + elms[2]);
	}
}
