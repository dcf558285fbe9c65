package jp.co.evrevan.utility.application;

import android.content.Context;
import android.net.Uri;

import jp.co.evrevan.utility.log.DLog;

/**
 * インテントユーティリティクラス
 */
public class Intent {

	/**
	 * Twitter に遷移する
	 *
	 * @param context Context
	 * @param message Twitterに投稿するメッセージ
	 */
	public static void toTwitter(Context context, String message) {
		DLog.d("twitter message is " + message);
		// No target package is set, so the system offers any activity that accepts a plain-text
		// ACTION_SEND. The method name does not limit it to one app.
		android.content.Intent intent = new android.content.Intent();
		intent.setAction(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		// startActivity throws ActivityNotFoundException when no activity can handle the intent.
		// None of the methods in this class catch it.
		context.startActivity(intent);
	}

	/**
	 * URL指定でストアに遷移する
	 *
	 * @param context Context
	 * @param uri URL
	 */
	public static void toStoreByURI(Context context, String uri) {
		DLog.d("to store. uri is " + uri);
		context.startActivity(new android.content.Intent(
				android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	/**
	 * ブラウザに遷移する
	 *
	 * @param context Context
	 * @param url URL
	 */
	public static void toBrowser(Context context, String url) {
		DLog.d("to browser. url is " + url);
		Uri uri = Uri.parse(url);
		context.startActivity(new android.content.Intent(
				android.content.Intent.ACTION_VIEW, uri));
	}
	
	/**
	 * メール遷移する
	 *
	 * @param context Context
	 * @param to 送信先アドレス
	 * @param subject 件名
	 * @param body 本文
	 */
	public static void toMail(Context context, String to, String subject,
			String body) {
		DLog.d("to:" + to, ", subject:" + subject + ", body:" + body);
		// The address is joined into the URI as given. Subject and body travel as extras, not as
		// mailto query parameters.
		Uri uri = Uri.parse("mailto:" + to);
		android.content.Intent intent = new android.content.Intent(
				android.content.Intent.ACTION_SENDTO, uri);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		// NEW_TASK lets this overload be started from a Context that is not an Activity.
		intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(intent);
	}
	
	/**
	 * メール遷移する
	 *
	 * @param context Context
	 * @param mailtoString mailto形式の文字列("mailto:aaa@aaa.aaa?subject=AA&amp;body=BB"形式)
	 */
	public static void toMail(Context context, String mailtoString) {
		DLog.d("mailtoString:" + mailtoString);
		// Subject and body come only from the query part of the mailto string, unlike the other
		// overload, which uses extras.
		context.startActivity(new android.content.Intent(
				android.content.Intent.ACTION_SENDTO, Uri.parse(mailtoString)));
	}
}
