/*
 * Looks up the running app's own package information through the package manager, asking for
 * activity details, and returns null when the lookup throws NameNotFoundException.
 */
package jp.co.evrevan.utility.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * アプリのパッケージ情報の操作を行うクラスです。
 */
public class Package {

	/**
	 * 指定されたコンテキストからアプリのパッケージ情報を取得します。
	 * @param context コンテキスト
	 * @return パッケージの情報
	 */
	public static PackageInfo info( Context context ){
		PackageManager packageManager = context.getPackageManager();
		try {
			return packageManager.getPackageInfo( context.getPackageName(), PackageManager.GET_ACTIVITIES );
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Reached only after a failed lookup, so callers must check for null.
		return null;
	}
}
