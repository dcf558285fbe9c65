/*
 * Client for the framework's server API. A Parcelable Config holds the hosts, access key, cookies
 * and a list of target URL prefixes. Requests go out through FWHttpConnection as GET, POST or
 * multipart posts, or are loaded into a WebView. Calls that take a class and module name first run
 * setupBaseHostPath, which asks the login host for the base URL when none is set, and then build
 * "host/?f=class_module". Any URL starting with a registered target prefix gets encrypted UUID
 * headers, and for WebViews the stored cookies too. Access to the target list is synchronized on
 * the list itself.
 */
package jp.co.evrevan.framework;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.evrevan.framework.net.FWHttpConnection;
import jp.co.evrevan.framework.net.FWHttpException;
import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.net.IFWHttpRequestListener;
import jp.co.evrevan.framework.util.FrameworkUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class FrameworkConnection {

	/**
	 * Parcelable so the whole connection setup can travel in a Parcel or Bundle. The Parcel
	 * constructor must read fields in exactly the order writeToParcel writes them.
	 */
	public static class Config implements Parcelable {
		private String baseHostPath;
		private int debugSocialId;

		private String loginHostPath;
		private String loginVersion;
		private String serverAccessKey;
		/**
		 * Stored cookies; setCookieToWebkit copies every entry into the WebView cookie store for a
		 * matched target URL.
		 */
		private HashMap<String,String> cookie = new HashMap<String,String>();
		/**
		 * URL prefixes that receive access headers; setLoginHostPath, setBaseHostPath and
		 * addFrameworkSite append to it.
		 */
		private ArrayList<String> targetUrlList = new ArrayList<String>();

		public static final Parcelable.Creator<Config> CREATOR = new Parcelable.Creator<Config>() {
			public Config createFromParcel(Parcel in) {
				return new Config(in);
			}

			public Config[] newArray(int size) {
				return new Config[size];
			}
		};

		/**
		 * Package-private, so only classes in this package create a fresh Config; the strings
		 * start null, the id 0 and both collections empty.
		 */
		Config() {
		}

		private Config(Parcel in) {
			this.baseHostPath = in.readString();
			this.debugSocialId = in.readInt();
			this.loginHostPath = in.readString();
			this.loginVersion = in.readString();
			this.serverAccessKey = in.readString();

			// The two collections travel as Serializable values inside one Bundle, under keys that
			// must match those used in writeToParcel.
			Bundle bundle = in.readBundle();
			this.cookie = (HashMap<String, String>)bundle.getSerializable("cookie");
			this.targetUrlList = (ArrayList<String>)bundle.getSerializable("targetUrlList");
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.baseHostPath);
			dest.writeInt(this.debugSocialId);
			dest.writeString(this.loginHostPath);
			dest.writeString(this.loginVersion);
			dest.writeString(this.serverAccessKey);

			Bundle bundle = new Bundle();
			bundle.putSerializable("cookie", this.cookie);
			bundle.putSerializable("targetUrlList", this.targetUrlList);
			dest.writeBundle(bundle);
		}
	}


	private Config config;
	/**
	 * Supplies the UUIDs, package info, UI-thread runner and default Config.
	 */
	private MobaFrameworkLib parent;

	/**
	 * フレームワーク通信の初期化
	 * @param parent
	 */
	public FrameworkConnection( MobaFrameworkLib parent ) {
		// The Config reference is stored as given, so every setter here changes that object.
		this(parent, parent.getConfig().getFrameworkConnectionConfig());
	}

	/**
	 * フレームワーク通信の初期化
	 * @param parent
	 */
	public FrameworkConnection( MobaFrameworkLib parent, Config config ) {
		this.parent = parent;
		this.config = config;
	}

	public Config getConfig() {
		return this.config;
	}

	/**
	 * フレームワークライブラリの設定済みUUID取得
	 * @return
	 */
	public String getUUID() {
		return this.parent.getUuidManager().getUUID();
	}

	public String getSharedUUID() {
		return this.parent.getUuidManager().getSharedUUID();
	}


	/**
	 * フレームワークライブラリのUUID再発行
	 * @return
	 */
	public String resetUUID() {
		return this.parent.getUuidManager().resetUUID();
	}


	/**
	 * アクセスキーの変更設定を行う。
	 * @param key 今回用のアクセスキー
	 */
	public void setAccessKey(String key) {
		// Used by encrypt as the AES key for the header UUIDs and the keyword payloads.
		this.config.serverAccessKey = key;
	}


	/**
	 * デバッグ用ソーシャルID設定（引数は使われず、常に0が設定される）
	 * @param social_id ソーシャルＩＤ
	 */
	public void setDebugSocialId(int social_id) {
		this.config.debugSocialId = 0;
	}

	public int getDebugSocialId() {
		return this.config.debugSocialId;
	}

	/**
	 * 現在の設定済みUUID、共有UUIDからアクセス用ヘッダ生成。
	 * @return ヘッダマップ
	 */
	public Map<String,String> makeAccessHeaders() {
		String header_json = getHeaderJson();
		Map<String,String> header_map = new HashMap<String,String>();
		header_map.put(MobaFrameworkLib.FRAMEWORK_HEADER, "1");
		header_map.put(MobaFrameworkLib.FRAMEWORK_HEADER_UUID, header_json);
		if ( 0 < this.config.debugSocialId ) {
			header_map.put(MobaFrameworkLib.FRAMEWORK_DEBUG_SOCIAL_ID, "" + this.config.debugSocialId );
		}
		return header_map;
	}

	/**
	 * ログイン時の接続先ホスト名を設定
	 * @param host
	 */
	public void setLoginHostPath(String host) {
		// Also registers the login host as a target, so requests to it get access headers.
		DLog.debug( "login host: " + host );
		this.config.loginHostPath = host;
		addFrameworkSite( host );
	}

	/**
	 * バージョンを設定
	 * @param version
	 */
	public void setLoginVersion(String version) {
		this.config.loginVersion = version;
	}

	/**
	 * フレームワーク通信API接続のホスト名をセット
	 * @param host_path
	 */
	public void setBaseHostPath( String host_path )	{
		this.config.baseHostPath = host_path;
		addFrameworkSite( host_path );
	}


	/**
	 * Appends with no duplicate check; an empty entry is accepted here but skipped when matching.
	 */
	public void addFrameworkSite( String url ) {
		synchronized( this.config.targetUrlList ) {
			this.config.targetUrlList.add(url);
		}
	}

	/**
	 * ゲットホスト名
	 * @return
	 */
	public String getBaseHostPath()	{
		return this.config.baseHostPath;
	}

	/**
	 * cookieを生成または上書き設定する。
	 *
	 * @param key CookieKey
	 * @param value Cookie Value
	 */
	public void setCookie( String key, String value) {
		this.config.cookie.put(key, value);
	}

	/**
	 * cookie値を取得する
	 *
	 * @param key CookieKey
	 * @return 設定されていたCookie Value
	 */
	public String getCookie( String key) {
		return this.config.cookie.get(key);
	}

	/**
	 * ベースホストが設定済みか？
	 * @return
	 */
	public boolean isSetupedBaseHost() {
		return !FrameworkUtility.empty(this.config.baseHostPath);
	}


	/**
	 * APIサーバー接続のクライアントコンフィグセットアップ
	 * @return 成功:true（失敗時は例外）
	 */
	public boolean setupBaseHostPath() throws MobaFrameworkException {
		if ( isSetupedBaseHost() )	{	// 設定済みか？
			return true;
		}
		if ( FrameworkUtility.empty(this.config.loginHostPath) ) {
			throw new MobaFrameworkException(2);
		}

		// A missing version falls back to the app's versionName and is kept in config for later
		// calls.
		if ( this.config.loginVersion == null || this.config.loginVersion.equals("") ) {
		    PackageInfo packageinfo = parent.getPackageInfo();
			this.config.loginVersion = packageinfo.versionName;
		}
		Map<String,Object> paramMap = new HashMap<String,Object>();
		paramMap.put("version", this.config.loginVersion);

		FWHttpResponse http_res = new FWHttpResponse();
		try {
			// A plain GET to the login host with only the version parameter and no access headers.
			byte [] buffer = FWHttpConnection.fetchRequest(this.config.loginHostPath, paramMap, "GET", null, null, http_res);
			// JSON解析
			JSONObject json = new JSONObject( new String(buffer) );
			DLog.debug(new String(buffer) + " / " + buffer.length);
			// getString throws JSONException when "url" is absent, which leads to the generic
			// code-1 exception instead of the server-error branch.
			String url = json.getString("url");

			// URLが返らなければサーバーのエラー内容で例外
			if( FrameworkUtility.empty(url) ) {
				// optInt and optString give 0 and "" for missing keys. A reply with an empty url,
				// errorcode 5 and errormessage "x" throws with the message "5:x".
				int error_code = json.optInt("errorcode");
				String error_string = json.optString("errormessage");
				throw new MobaFrameworkException(1, error_code + ":" + error_string);

			} else {
				DLog.debug("set basehost path: " + url);
				// setBaseHostPath also adds the returned URL to the target list.
				this.setBaseHostPath(url);
				return true;
			}

		} catch (FWHttpException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}


		// Reached only after an HTTP or JSON exception, whose stack trace has already been
		// printed.
		throw new MobaFrameworkException(1);
	}

	/**
	 * Copies the login host directly, with no network call and no new target entry.
	 */
	public boolean setupBaseHostPathFromLoginHost()	{
		this.config.baseHostPath = this.config.loginHostPath;
		return true;
	}


	/**
	 * 登録済みUUIDに対し、キーワードを利用してキーワードの登録を行う
	 * @param key キーワードキー
	 * @param pass キーワードパスワード
	 * @param overwrite キーワード設定済みの場合上書きするか
	 * @return MobaFrameworkData
	 */
	public MobaFrameworkData authnationKeywordByUUID(String key, String pass, boolean overwrite ) throws MobaFrameworkException {
		return authnationKeywordByUUID( key, pass, 0, overwrite );
	}
	/**
	 * 登録済みUUIDに対し、キーワードを利用してキーワードの登録を行う
	 * @param key キーワードキー
	 * @param pass キーワードパスワード
	 * @param type キーワードタイプ
	 * @param overwrite キーワード設定済みの場合上書きするか(true:する、false:しない)
	 * @return MobaFrameworkData
	 */
	public MobaFrameworkData authnationKeywordByUUID(String _key, String _pass, int type, boolean overwrite )  throws MobaFrameworkException{
		// A fresh IV per call is sent base64url-encoded next to the ciphertext. The JSON holds
		// key, pass, type as text, result "1" and the force flag.
		byte[] iv = CryptoAES.generateIV();
		JSONObject root = new JSONObject();
		try {
			root.put("key", _key );
			root.put("pass", _pass );
			root.put("type", "" + type );
			root.put("result", "1");
			root.put("force", FrameworkUtility.booleanToString(overwrite));

		} catch (JSONException e) {
			e.printStackTrace();
			// A JSON failure yields an empty MobaFrameworkData instead of an exception.
			return new MobaFrameworkData();
		}

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("key", encrypt(root, iv));
		paramMap.put("iv", FrameworkUtility.encodeBase64Url(iv));

		// Posts to "auth_registkey". With no response holder an HTTP failure leaves no trace
		// except a null buffer, which is passed on as is.
		byte[] buffer = requestPost( "auth", "registkey", paramMap, null );

		return new MobaFrameworkData( buffer );
	}

	/**
	 * 登録済みキーワードとUUIDの関連付けを行う
	 * @param key キーワードキー
	 * @param pass キーワードパスワード
	 * @return MobaFrameworkData
	 */
	public MobaFrameworkData authnationUUIDByKeyword(String key, String pass) throws MobaFrameworkException {
		return authnationUUIDByKeyword( key, pass, 0 );
	}
	/**
	 * 登録済みキーワードとUUIDの関連付けを行う
	 * @param key キーワードキー
	 * @param pass キーワードパスワード
	 * @param type キーワードタイプ
	 * @return MobaFrameworkData
	 */
	public MobaFrameworkData authnationUUIDByKeyword(String _key, String _pass, int type ) throws MobaFrameworkException {
		// Same encrypted payload as the keyword registration except the force flag; it is posted
		// to "auth_registuuid".
		byte[] iv = CryptoAES.generateIV();
		JSONObject root = new JSONObject();
		try {
			root.put("key", _key );
			root.put("pass", _pass );
			root.put("result", "1");
			root.put("type", "" + type );
		} catch (JSONException e) {
			e.printStackTrace();
			return new MobaFrameworkData();
		}

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("key", encrypt(root, iv));
		paramMap.put("iv", FrameworkUtility.encodeBase64Url(iv));

		byte[] buffer = requestPost( "auth", "registuuid", paramMap, null );
		return new MobaFrameworkData( buffer );
	}


	/**
	 * リクエストをかける。（ベースホスト未設定ならば設定してから接続する）
	 */
	public byte [] requestGet( String class_name, String module_name, Map<String,Object> paramMap, FWHttpResponse http_res ) throws MobaFrameworkException {
		return _fetchRequest( class_name, module_name, paramMap, http_res, "GET", null);
	}

	/**
	 * URLを指定してリクエストをかける。
	 */
	public byte [] requestGet( String url, Map<String, Object> paramMap, FWHttpResponse http_res ) {
		return _fetchRequest( url, paramMap, http_res, "GET", null);
	}

	/**
	 * リクエストをかける。（コールバックを渡して投げっぱなし）
	 */
	public void requestGetCallback( String class_name, String module_name, Map<String,Object>paramMap, FWHttpResponse http_res, IFWHttpRequestListener listener ) throws MobaFrameworkException {
		_fetchRequest( class_name, module_name, paramMap, http_res, "GET", listener );
	}

	/**
	 * リクエストをかける。（コールバックを渡して投げっぱなし）
	 * @param url アクセスURLパス
	 */
	public void requestGetCallback( String url, Map<String,Object>paramMap, FWHttpResponse http_res, IFWHttpRequestListener listener ) {
		_fetchRequest( url, paramMap, http_res, "GET", listener );
	}

	/**
	 * リクエストをかける。（ベースホスト未設定ならば設定してから接続する）
	 * コールバック受け取りに変更
	 */
	private byte [] _fetchRequest( String class_name, String module_name, Map<String,Object>paramMap, FWHttpResponse http_res, String method, IFWHttpRequestListener listener ) throws MobaFrameworkException {
		if( !setupBaseHostPath() )	{
			return null;
		}
		String url = makeUrl( class_name, module_name, null, this.config.baseHostPath );
		return _fetchRequest( url, paramMap, http_res, method, listener );
	}

	/**
	 * リクエストをかける internalコール　URLをフルアクセスパスで渡す（実URLアクセスヘッダーをチェックしてつけるべきならつける
	 * コールバック受け取り
	 * @param url アクセスURLパス
	 */
	private byte [] _fetchRequest( String url, Map<String,Object>paramMap, FWHttpResponse http_res, String method, IFWHttpRequestListener listener ) {
		Map<String,String> access_headers = null;
		String matched_targeturl = checkingTargetHostUrl( url );
		if( !FrameworkUtility.empty( matched_targeturl ) ) {
			access_headers = makeAccessHeaders();
		}

		try {
			return FWHttpConnection.fetchRequest(url, paramMap, method, access_headers, null, http_res, listener);
		} catch (FWHttpException e) {
			e.printStackTrace();

			if(http_res != null) {
				http_res.setException(e);
			}
		}
		return null;
	}

	/**
	 * ポストリクエストをかける。（ベースホスト未設定ならば設定してから接続する）
	 */
	public byte [] requestPost( String class_name, String module_name, Map<String,Object>paramMap, FWHttpResponse http_res ) throws MobaFrameworkException {
		return _fetchRequest( class_name, module_name, paramMap, http_res, "POST", null );
	}

	/**
	 * ポストリクエストをかける。（コールバックを渡して投げっぱなし）
	 */
	public void requestPostCallback( String class_name, String module_name, Map<String,Object>paramMap, FWHttpResponse http_res, IFWHttpRequestListener listener ) throws MobaFrameworkException {
		_fetchRequest( class_name, module_name, paramMap, http_res, "POST", listener );
	}

	/**
	 * URLを指定してポストリクエストをかける。
	 */
	public byte [] requestPost( String url, Map<String,Object>paramMap, FWHttpResponse http_res ) {
		return _fetchRequest( url, paramMap, http_res, "POST", null );
	}
	/**
	 * リクエストをかける。（コールバックを渡して投げっぱなし）
	 * @param url アクセスURLパス
	 */
	public void requestPostCallback( String url, Map<String,Object>paramMap, FWHttpResponse http_res, IFWHttpRequestListener listener ) {
		_fetchRequest( url, paramMap, http_res, "POST", listener );
	}

	/**
	 * マルチポストリクエストをかける。（ベースホスト未設定ならば設定してから接続する）
	 */
	public byte [] requestMultiPost( String class_name, String module_name, Map<String,Object>paramMap, FWHttpResponse http_res ) throws MobaFrameworkException {
		return _fetchRequest( class_name, module_name, paramMap, http_res, "POST-MULTI", null );
	}

	/**
	 * URLを指定してマルチポストリクエストをかける。
	 */
	public byte [] requestMultiPost( String url, Map<String,Object>paramMap, FWHttpResponse http_res ) {
		return _fetchRequest( url, paramMap, http_res, "POST-MULTI", null );
	}

	/**
	 * リクエストをかける。（コールバックを渡して投げっぱなし）
	 */
	public void requestMultiPostCallback( String class_name, String module_name, Map<String,Object>paramMap, FWHttpResponse http_res, IFWHttpRequestListener listener ) throws MobaFrameworkException {
		_fetchRequest( class_name, module_name, paramMap, http_res, "POST-MULTI", listener );
	}

	/**
	 * リクエストをかける。（コールバックを渡して投げっぱなし）
	 * @param url アクセスURLパス
	 */
	public void requestMultiPostCallback( String url, Map<String,Object>paramMap, FWHttpResponse http_res, IFWHttpRequestListener listener ) {
		_fetchRequest( url, paramMap, http_res, "POST-MULTI", listener );
	}


	/**
	 * WebViewにパラメータからデータを呼び込み表示する（コールバックなし、投げっぱなし、設定ない場合も投げっぱなし
	 * @param view Webview
	 * @param class_name URL  ?f=□_module 部分
	 * @param module_name URL  ?f=class_□ 部分
	 * @throws MobaFrameworkException
	 */
	public void loadWebView( final WebView view, final String class_name, final String module_name) throws MobaFrameworkException {
		// An empty map adds no parameters to the URL.
		Map<String,String> params = new HashMap<String,String>();
		loadWebView( view, class_name, module_name, params );
	}

	/**
	 * WebViewにパラメータからデータを呼び込み表示する（コールバックなし、投げっぱなし、設定ない場合も投げっぱなし
	 * @param view Webview
	 * @param class_name URL　 ?f=□_module 部分
	 * @param module_name URL　 ?f=class_□ 部分
	 * @param paramMap 導き文字連結 &param1=□&param2=□ の　{param1,□},{param2,□}の部分
	 * @throws MobaFrameworkException
	 */
	public void loadWebView( final WebView view, final String class_name, final String module_name, final Map<String,String> paramMap ) throws MobaFrameworkException {
		// With a base host set, the URL is built and loaded at once. Otherwise an AsyncTask looks
		// the host up off the calling thread and then loads the page.
		if( isSetupedBaseHost() ) {
			String url = makeUrl( class_name, module_name, paramMap, this.config.baseHostPath );

			loadWebView( view, url );

		} else {	// ベースパスが未設定ならば、非同期で設定してからWebView描画発行
			(new AsyncTask<Void, Void, Void>()	{
				@Override
				protected Void doInBackground(Void... params) {
					try {
						if( !setupBaseHostPath() )	{	// ベースホストだけはコールバックなし
							return null;
						}
						String url = makeUrl( class_name, module_name, paramMap, config.baseHostPath );
						loadWebView( view, url );
						
					} catch (MobaFrameworkException e) {
						// Failures in the background lookup are only printed; the caller gets no
						// notice.
						e.printStackTrace();
					}
					return null;
				}
			}).execute();
		}
	}

	/**
	 * WebViewにフルパス指定でデータを呼び込み表示する。
	 * @param view Webview
	 * @param url フルURLパス
	 * @throws MobaFrameworkException
	 */
	public void loadWebView( final WebView view, final String url) throws MobaFrameworkException {
		loadWebView( view, url, false );
	}
	/**
	 * recheck is true only for the call made after a background lookup. If the host is still
	 * unset, that call throws code 4 instead of starting another AsyncTask, which ends the retry
	 * chain.
	 */
	private void loadWebView( final WebView view, final String url, boolean recheck ) throws MobaFrameworkException {
		if( isSetupedBaseHost() )	{	// 設定済みか？

			// ヘッダーを生成
			Map<String,String> access_headers;
			// 特定ホストに対応
			String matched_url = checkingTargetHostUrl( url );
			// A matching target URL gets access headers, and the stored cookies are written to the
			// WebView cookie store for that prefix.
			if( !FrameworkUtility.empty( matched_url ) ) {
				DLog.debug( "set header and cookie");
				access_headers = makeAccessHeaders();
				// Cookieも設定する
				setCookieToWebkit( matched_url );
			} else {
				DLog.debug( "no header to host: " + url);
				access_headers = new HashMap<String, String>();
			}

			DLog.debug("load webview " + url);
		    // loadUrl has to run on the UI thread, so it is handed to the parent's runner with the
		    // view's handler. access_headers is assigned once on each branch, which keeps it
		    // effectively final for the inner class.
		    this.parent.runUIThread(view.getHandler(), new MobaFrameworkLib.IRunnableUIThread() {
                @Override
                public void run() {
                    view.loadUrl(url, access_headers);
                }
            });
		    
		} else {
			if(recheck) {
				throw new MobaFrameworkException(4);
			}

			(new AsyncTask<Void, Void, Void>()	{
				@Override
				protected Void doInBackground(Void... params) {
					try {
						if( !setupBaseHostPath() )	{	// ベースホストだけはコールバックなし
							return null;
						}
						loadWebView( view, url, true );
						
					} catch (MobaFrameworkException e) {
						e.printStackTrace();
					}
					return null;
				}
			}).execute();
		}
	}

	/**
	 * メンバ変数を使わないURL作成
	 * @param class_name
	 * @param module_name
	 * @param paramMap
	 * @param host
	 * @return
	 */
	private String makeUrl( String class_name, String module_name, Map<String,String> paramMap, String host ) {
		// The host is used as given, so a trailing slash on it produces "//?f=". Parameter keys
		// and values are appended unescaped, so {a=1} gives "h/?f=c_m&a=1".
		StringBuilder sb = new StringBuilder();

		sb.append(host).append("/?f=").append(class_name).append("_").append(module_name).append(makeParam(paramMap));

		return sb.toString();
	}
	private String makeParam( Map<String,String> paramMap ) {
		if( paramMap == null || paramMap.size() == 0 ) return "";

		StringBuilder sb = new StringBuilder();
		for(Map.Entry<String,String> entry : paramMap.entrySet()) {
		    // HashMap iteration order decides the parameter order, and that order is not fixed.
		    sb.append("&").append(entry.getKey()).append("=").append(entry.getValue());
		}
		return sb.toString();
	}

	/**
	 * Every call overwrites the "social_id" cookie with "" before copying all cookies to the given
	 * URL as "key=value", syncing after each one.
	 */
	private void setCookieToWebkit( String url ) {
		String social_id = "";
		this.setCookie("social_id", social_id);

		CookieSyncManager.getInstance().startSync();
		CookieManager cookieManager = CookieManager.getInstance();
		//Cookieを入れる
	    Iterator<Map.Entry<String,String>> it = this.config.cookie.entrySet().iterator();
	    while(it.hasNext()){
	        Map.Entry<String,String> entry = it.next();
	        cookieManager.setCookie( url, entry.getKey() + "=" + entry.getValue() );
	        CookieSyncManager.getInstance().sync();
	    }

		CookieSyncManager.getInstance().stopSync();
		DLog.debug("new cookie by storage: " + CookieManager.getInstance().getCookie(url) );
	}

	/**
	 * Returns the first registered prefix that matches, or "" when the URL is empty or nothing
	 * matches. The lock keeps concurrent addFrameworkSite calls from disturbing the loop.
	 */
	private String checkingTargetHostUrl( String test_url ) {
		if ( FrameworkUtility.empty(test_url) ) {
			return "";
		}
		synchronized( this.config.targetUrlList ) {
			for ( String target_url : this.config.targetUrlList ) {
				DLog.debug("check host:" + target_url + " / " + test_url );
				if ( !FrameworkUtility.empty(target_url)
						&& matchesTargetUrl(test_url, target_url) ) {
					return target_url;
				}
			}
			return "";
		}
	}

	/**
	 * The prefix must end at a boundary. Target "abc" matches "abc", "abc/d", "abc?x" and "abc#y"
	 * but not "abcd", while a target ending in "/" matches any URL that starts with it.
	 */
	private static boolean matchesTargetUrl( String test_url, String target_url ) {
		if ( !test_url.startsWith(target_url) ) {
			return false;
		}
		if ( test_url.length() == target_url.length() || target_url.endsWith("/") ) {
			return true;
		}
		char next = test_url.charAt(target_url.length());
		return next == '/' || next == '?' || next == '#';
	}

	/**
	 * One IV encrypts both the UUID and the shared UUID; each is base64url-encoded. The IV goes in
	 * the same JSON, and the whole JSON is base64url-encoded again.
	 */
	private String getHeaderJson() {
		byte[] iv = CryptoAES.generateIV();
		String uuid = this.getUUID();
		String shared_uuid = this.getSharedUUID();
		String encoded_uuid = encrypt(uuid.getBytes(), iv);
		String encoded_shared_uuid = encrypt(shared_uuid.getBytes(), iv);
		String encoded_iv = FrameworkUtility.encodeBase64Url(iv);

        // Logs an MD5 digest of the IV rather than the IV bytes.
        DLog.debug("uuid: " + uuid + " iv:" + FrameworkUtility.digestMD5(iv));
		if ( FrameworkUtility.empty(uuid) ) {
			DLog.error("get uuid failed");
			return "";
		}

		JSONObject root = new JSONObject();
		String base64 = "";
		try {
			root.put("iv", encoded_iv );
			root.put("uuid", encoded_uuid );
			root.put("shared_uuid", encoded_shared_uuid );
			root.put("result", "1");

			base64 = FrameworkUtility.encodeBase64Url(root.toString().getBytes());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return base64;
	}

	/**
	 * The ciphertext comes from CryptoAES with the current access key and the given IV, then is
	 * base64url-encoded for use in headers and form fields.
	 */
	private String encrypt( byte[] data, byte[] iv ) {
		byte[] bin = CryptoAES.encryptoData( data, this.config.serverAccessKey, iv );
		return FrameworkUtility.encodeBase64Url(bin);
	}

	private String encrypt( JSONObject json, byte[] iv) {
		return this.encrypt( json.toString().getBytes(), iv );
	}
}
