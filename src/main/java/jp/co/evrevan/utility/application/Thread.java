package jp.co.evrevan.utility.application;

import android.content.Context;

/**
 * スレッドに関する操作を行うクラスです。
 */
public class Thread {

	/**
	 * 現在実行されているスレッドがAndroidUIを持つスレッドかを判別します。
	 * @param context コンテキスト
	 * @return AndroidUIを持つスレッドの場合にはtrue、そうでない場合にはfalseを返します。
	 */
	public static boolean isUIThread( Context context ){
		// Compares with the main looper's thread, so code running on any worker or background
		// thread gets false.
		return java.lang.Thread.currentThread().equals( context.getMainLooper().getThread() );
	}

	/**
	 * 実行されたスレッドを指定された時間(ミリ秒)停止します。
	 * @param milliseconds スレッドを停止する時間(ミリ秒)
	 */
	public static void sleep( long milliseconds ){
		try {
			java.lang.Thread.sleep( milliseconds );
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Keeps the interrupt for the caller to see.
			java.lang.Thread.currentThread().interrupt();
		}
	}

}
