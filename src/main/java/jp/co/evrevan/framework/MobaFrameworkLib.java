/*
 * Builds and holds one configured client for a framework server, wrapping a FrameworkConnection
 * for login, HTTP and WebView calls, a lazily created GooglePlayConnection for billing, and a
 * UuidManager. Construction goes through Config, which checks the app's signing certificate
 * against a given hash and uses a digest of that certificate to decrypt the access and shared
 * keys. The constructor then hands those keys and the login settings to the connection, so a
 * working instance always has its keys decrypted. Most public methods only forward to conn or to
 * the Play connection; the two lock objects guard setup and lazy creation of the Play connection.
 */
package jp.co.evrevan.framework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.util.Map;

import jp.co.evrevan.framework.auth.UuidManager;
import jp.co.evrevan.framework.net.FWHttpConfig;
import jp.co.evrevan.framework.net.FWHttpConnection;
import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.net.IFWHttpRequestListener;
import jp.co.evrevan.framework.payment.FWBillingServiceException;
import jp.co.evrevan.framework.payment.FWProductInfo;
import jp.co.evrevan.framework.payment.ICallbackConnection;
import jp.co.evrevan.framework.payment.ICallbackConsumePurchase;
import jp.co.evrevan.framework.payment.ICallbackPaymentProduct;
import jp.co.evrevan.framework.payment.ICallbackRequestProductInfo;
import jp.co.evrevan.framework.payment.ICallbackRestore;
import jp.co.evrevan.framework.payment.ICallbackRestorePaymentNum;
import jp.co.evrevan.framework.payment.ICallbackStartBilling;
import jp.co.evrevan.framework.payment.StartBillingActivity;
import jp.co.evrevan.framework.util.FrameworkUtility;

public class MobaFrameworkLib {
	
	/**
	 * Prefix shared by the custom request header names built below.
	 */
	public static final String FRAMEWORK_HEADER = "X-Evrevan";
	/**
	 * Gives "X-Evrevan-header"; the next line gives "X-Evrevan-Debug-Social-Id".
	 */
	public static final String FRAMEWORK_HEADER_UUID = FRAMEWORK_HEADER+"-header";
	public static final String FRAMEWORK_DEBUG_SOCIAL_ID = FRAMEWORK_HEADER+"-Debug-Social-Id";
	
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR= 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR =6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	
	/**
	 * Request codes for activity results; the three values differ so a result handler can tell
	 * them apart.
	 */
	public static final int FRAMEWORK_BILLING_ON_ACTIVITY_RESULT_CODE = 1000;
	public static final int FRAMEWORK_PLAY_SERVICE_ON_ACTIVITY_RESULT_CODE = 1001;
	public static final int FRAMEWORK_PLAY_SERVICE_ON_ACTIVITY_RESULT_CODE_UNUSED = 1002;
	
	/**
	 * Created once in the constructor; every HTTP, login and WebView method below forwards to it.
	 */
	private FrameworkConnection conn;
	private UuidManager uuid_manager;
	/**
	 * Stays null until a billing method or bindGoogleService first needs it; it is created and
	 * read under syncPlayconnLockObject.
	 */
	private GooglePlayConnection playconn;
	/**
	 * Null when the package lookup in the constructor fails, so callers of getPackageInfo must
	 * allow for null.
	 */
	private PackageInfo packageInfo;
	private Application appContext;
	private Config config;
	private Object syncPlayconnLockObject = new Object();
	private Object syncSetupLockObject = new Object();
	
	private MobaFrameworkLib(){}
	
	/**
	 * Order matters: the keys and login settings come from config, so config is stored before the
	 * connection is built with this, and the connection is configured only after it exists.
	 */
	public MobaFrameworkLib(Context context, Config config) throws MobaFrameworkException {
		
		synchronized (syncSetupLockObject) {
			
			// getApplicationContext normally yields the Application; if that cast fails, the
			// context is taken to be an Activity, and any other context type ends in a
			// ClassCastException.
			try {
				appContext = (Application) context.getApplicationContext();
			}
			catch(ClassCastException e) {
				appContext = (Application) ((Activity)context).getApplication();
			}
			
			try {
				// GET_META_DATA asks for the manifest meta-data along with the package info.
				packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				packageInfo = null;
			}
			
			this.config = config;
			
			// The decrypted shared key, service and access group from config are passed straight
			// into the UUID manager.
			uuid_manager = new UuidManager(context, "", null, config.service, config.accessGroup, config.sharedKey);
			// Cookie用初期化
			CookieSyncManager.createInstance(context);
			
			conn = new FrameworkConnection(this);
			conn.setLoginHostPath(config.loginHost);
			conn.setLoginVersion(config.loginVersion);
			conn.setAccessKey(config.accessKey);
			// Debug social id starts at 0 until setDebugSocialId changes it.
			conn.setDebugSocialId(0);
		}
	}
	
	/**
	 * Same as the longer overload, with an empty login version.
	 */
	public static MobaFrameworkLib createInstance(Context context, String loginHost, String eAccessKey, String accessKeyIv, String eSharedKey, String sharedKeyIv, String service, String accessGroup, String signatureHash) throws MobaFrameworkException {
		return createInstance(context, loginHost, "", eAccessKey, accessKeyIv, eSharedKey, sharedKeyIv, service, accessGroup, signatureHash);
	}
	
	public static MobaFrameworkLib createInstance(Context context, String loginHost, String loginVersion, String eAccessKey, String accessKeyIv, String eSharedKey, String sharedKeyIv, String service, String accessGroup, String signatureHash) throws MobaFrameworkException {
		// Config may throw before any instance exists, for example when no signing certificate
		// matches signatureHash.
		Config c = new Config(context, loginHost, loginVersion, eAccessKey, accessKeyIv, eSharedKey, sharedKeyIv, service, accessGroup, signatureHash);
		return new MobaFrameworkLib(context, c);
	}
	
	/**
	 * Only works when the application class is a MobaFrameworkLibApplication; any other
	 * application class gives a ClassCastException.
	 */
	public static MobaFrameworkLib getInstance(Context context) {
		return ((MobaFrameworkLibApplication) context.getApplicationContext()).getFrameworkInstance();
	}
	
	/**
	 * Lazily creates the Play connection under the lock, so concurrent first calls share a single
	 * instance.
	 */
	private GooglePlayConnection getGooglePlayConnection(){
		synchronized (syncPlayconnLockObject) {
			if(playconn == null) playconn = new GooglePlayConnection(this);
			
			return playconn;
		}
	}
	
	public FrameworkConnection getFrameworkConnection() {
		return conn;
	}
	
	public UuidManager getUuidManager() {
		return uuid_manager;
	}
	
	public void bindGoogleService(ICallbackConnection cb) {
		
		synchronized (syncPlayconnLockObject) {
			
			// Same lazy creation as getGooglePlayConnection, done inside this lock so that binding
			// happens on the instance that was just created or found.
			if(playconn == null) playconn = new GooglePlayConnection(this);
			
			playconn.bindService(cb);
		}
		
	}
	
	public void unbindGoogleService(ICallbackConnection cb) {
		// Reads the field once without creating anything; if no connection was ever made there is
		// nothing to unbind and the call does nothing.
		GooglePlayConnection playconn = this.playconn;
		if (playconn != null) playconn.unbindService(cb);
	}
	
	/**
	 * コンテキストの取得
	 * @return
	 */
	public Application getContext() {
		return appContext;
	}
	
	/**
	 * 初期化時に取得したSettings.Secure.ANDROID_ID
	 * @return
	 */
	public String getAndroidId() {
		// Captured once when Config was built; it is not read again from Settings.
		return config.AndroidID;
	}
	
	/**
	 * デバイス一意なキー
	 * @return
	 */
	public String DeviceKey() {
		return config.DeviceKey;
	}
	
	/**
	 * AndroidManifest.xmlのパッケージ情報
	 * @return
	 */
	public PackageInfo getPackageInfo() {
		return packageInfo;
	}
	
	/**
	 * AndroidManifest.xmlのパッケージ名
	 * @return
	 */
	public String getPackageName() {
		return appContext.getPackageName();
	}
	
	/**
	 * {外部ストレージ}/{パッケージ名}
	 * @return
	 */
	public String getExternalStoragePath() {
		return config.externalStoragePath;
	}
	
	/**
	 * {外部ストレージ}/{フレームワークで設定したサービス名}
	 * @return
	 */
	public String getExternalSharedStoragePath() {
		return config.externalSharedStoragePath;
	}
	
	/**
	 * サーバに登録されたユーザを示すuuidの取得
	 * @return
	 */
	public String getUUID() {
		return conn.getUUID();
	}
	
	/**
	 * @param baseHostPath
	 */
	public void setBaseHostPath(String baseHostPath) {
		conn.setBaseHostPath(baseHostPath);
	}

	public String getBaseHostPath() {
		return conn.getBaseHostPath();
	}

	/**
	 * 最初にサーバへ送信する
	 * @return
	 */
	public boolean setupBaseHostPath() throws MobaFrameworkException {
		return conn.setupBaseHostPath();
	}
	
	/**
	 * setBaseHostPathを呼んでいない場合はこちらを呼ぶ
	 */
	public boolean setupBaseHostPathFromLoginHost() {
		return conn.setupBaseHostPathFromLoginHost();
	}
	
	/**
	 * fwhttpconfigのsite値
	 */
	public void addFrameworkSite(String site) {
		conn.addFrameworkSite(site);
	}
	
	/**
	 * アプリケーションのバージョンを保持
	 * @param version
	 */
	public void setAppVersion(String version) {
		conn.setLoginVersion(version);
	}
	
	/**
	 * UIスレッドから呼ばれるとtrue
	 * @return
	 */
	public boolean isMainThread() {
		// Compares the current thread with the main looper's thread, so it is true only on the UI
		// thread.
		return Thread.currentThread().equals(appContext.getMainLooper().getThread());
	}
	
	/**
	 * アクセス用ヘッダのMapを返す
	 * @return
	 */
	public Map<String, String> makeAccessHeaders() {
		return conn.makeAccessHeaders();
	}
	
	/**
	 * ユーザのID上書きに使用
	 * @return
	 */
	public String resetUUID() {
		return conn.resetUUID();
	}
	
	/**
	 * ユーザの保持情報をサーバにアップロードするフレームワークAPI
	 * @param keyword
	 * @param password
	 * @param lowForce
	 * @return
	 */
	public MobaFrameworkData authnationKeywordByUUID(String keyword, String password, boolean lowForce) throws MobaFrameworkException {
		return conn.authnationKeywordByUUID(keyword, password, lowForce);
	}
	
	/**
	 * 登録済みのアカウント情報でログインする
	 * @param keyword
	 * @param password
	 * @return
	 */
	public MobaFrameworkData authnationUUIDByKeyword(String keyword, String password) throws MobaFrameworkException {
		return conn.authnationUUIDByKeyword(keyword, password);
	}
	
	/**
	 * 指定パスの読み込み
	 * @param webview
	 * @param host
	 * @param path
	 * @throws MobaFrameworkException
	 */
	public void loadWebView(WebView webview, String host, String path) throws MobaFrameworkException {
		conn.loadWebView(webview, host, path);
	}
	
	/**
	 * 指定パスの読み込み
	 * @param webview
	 * @param host
	 * @param path
	 * @param headers
	 * @throws MobaFrameworkException
	 */
	public void loadWebView(WebView webview, String host, String path, Map<String, String> headers) throws MobaFrameworkException {
		conn.loadWebView(webview, host, path, headers);
	}
	
	/**
	 * pathに対し読み込み
	 * @param webview
	 * @param path
	 * @throws MobaFrameworkException
	 */
	public void loadWebView(WebView webview, String path) throws MobaFrameworkException {
		conn.loadWebView(webview, path);
	}
	
	/**
	 * サーバから送られてきたアイテム一覧パス読み込んでアイテム情報のMapを返す
	 * @param path
	 * @return
	 * @throws MobaFrameworkException
	 */
	public Map<String, FWProductInfo> pullItemListFromServer(String path) throws MobaFrameworkException {
		// The first billing call creates the Play connection if needed.
		return getGooglePlayConnection().pullItemListFromServer(path);

	}
	
	/**
	 * GooglePlayで課金可能かどうかを返す
	 */
	public boolean canBillingGooglePlay() {
		return getGooglePlayConnection().canBilling();
	}
	
	/**
	 * サーバから受け取ったアイテム情報をもとに、アイテムの情報を取得する
	 * @param pinfos
	 * @param cb
	 * @throws FWBillingServiceException
	 */
	public void requestProductInfo(Map<String, FWProductInfo> pinfos, ICallbackRequestProductInfo cb) throws FWBillingServiceException {
		getGooglePlayConnection().requestProductInfo(pinfos, cb);
	}
	
	/**
	 * 指定した商品の購入を開始する
	 * @param activity
	 * @param info 購入する商品
	 * @param cb
	 */
	public void startBillingByProduct(StartBillingActivity activity, FWProductInfo info, ICallbackStartBilling cb) {
		getGooglePlayConnection().startBillingByProduct(activity, info, cb);
	}
	
	/**
	 * 当該アクティビティがユーザに購入確認を促した後の結果を処理する
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @param callbackProduct 購入情報をサーバにアップロードする処理
	 * @param callbackConsume 当該品物を消費するかの処理
	 */
	public void onActivityResultByBilling(int requestCode, int resultCode, Intent data, ICallbackPaymentProduct callbackProduct, ICallbackConsumePurchase callbackConsume) throws MobaFrameworkException {
		// Pass every activity result here; the Play connection gets the request code, result code
		// and Intent unchanged.
		getGooglePlayConnection().onActivityResultByBilling(requestCode, resultCode, data, callbackProduct, callbackConsume);
	}

	/**
	 * 購入商品を復元
	 * 
	 * @param info
	 * @param callbackProduct 購入処理
	 * @param callbackConsume 消費処理
	 * @throws MobaFrameworkException
	 */
	public void restoreProduct(FWProductInfo info, ICallbackRestore callbackProduct, ICallbackConsumePurchase callbackConsume) throws MobaFrameworkException {
		getGooglePlayConnection().restoreProduct(info, callbackProduct, callbackConsume);
	}
	
	/**
	 * 購入済みの商品を復元する
	 * @param callbackRestore
	 * @param callbackConsume
	 * @throws MobaFrameworkException
	 */
	public void restorePayments(ICallbackRestore callbackRestore, ICallbackConsumePurchase callbackConsume) throws MobaFrameworkException {
		getGooglePlayConnection().restorePayments(callbackRestore, callbackConsume);
	}
	
	/**
	 * アイテム毎の個数復元を行う
	 * @param cb
	 * @throws FWBillingServiceException
	 */
	public void restoreItemNum(ICallbackRestorePaymentNum cb) throws FWBillingServiceException {
		getGooglePlayConnection().restoreItemNum(cb);
	}
	
	/**
	 * デフォルトのhttpconfigを取得
	 * @return
	 */
	public static FWHttpConfig getDefaultHttpConfig() {
		// Static, so it can be called before any instance exists.
		return FWHttpConnection.getDefaultConfig();
	}	
	
	/**
	 * The address-and-path overloads may throw MobaFrameworkException; the response_site overloads
	 * declare no checked exception.
	 */
	public byte[] requestGet(String address, String path, Map<String, Object> header, FWHttpResponse res) throws MobaFrameworkException {
		return conn.requestGet(address, path, header, res);
	}
	
	public byte[] requestGet(String response_site, Map<String, Object> header, FWHttpResponse res) {
		return conn.requestGet(response_site, header, res);
	}
	
	/**
	 * Callback variants return nothing; results reach the listener instead of a return value.
	 */
	public void requestGetCallback(String address, String path, Map<String, Object> header, FWHttpResponse res, IFWHttpRequestListener cb) throws MobaFrameworkException {
		conn.requestGetCallback(address, path, header, res, cb);
	}
	
	public void requestGetCallback(String response_site, Map<String, Object> header, FWHttpResponse res, IFWHttpRequestListener cb) {
		conn.requestGetCallback(response_site, header, res, cb);
	}
	
	public byte[] requestPost(String address, String path, Map<String, Object> header, FWHttpResponse res) throws MobaFrameworkException {
		return conn.requestPost(address, path, header, res);
	}
	
	public byte[] requestPost(String response_site, Map<String, Object> header, FWHttpResponse res) {
		return conn.requestPost(response_site, header, res);
	}
	
	public void requestPostCallback(String address, String path, Map<String, Object> header, FWHttpResponse res, IFWHttpRequestListener cb) throws MobaFrameworkException {
		conn.requestPostCallback(address, path, header, res, cb);
	}
	
	public void requestPostCallback(String response_site, Map<String, Object> header, FWHttpResponse res, IFWHttpRequestListener cb) {
		conn.requestPostCallback(response_site, header, res, cb);
	}
	
	public byte[] requestMultiPost(String address, String path, Map<String, Object> header, FWHttpResponse res) throws MobaFrameworkException {
		return conn.requestMultiPost(address, path, header, res);
	}
	
	public byte[] requestMultiPost(String response_site, Map<String, Object> header, FWHttpResponse res) {
		return conn.requestMultiPost(response_site, header, res);
	}
	
	public void requestMultiPostCallback(String address, String path, Map<String, Object> header, FWHttpResponse res, IFWHttpRequestListener cb) throws MobaFrameworkException {
		conn.requestMultiPostCallback(address, path, header, res, cb);
	}
	
	/**
	 * This overload takes a listener and forwards to the connection's callback variant, unlike the
	 * synchronous requestMultiPost above.
	 */
	public void requestMultiPost(String response_site, Map<String, Object> header, FWHttpResponse res, IFWHttpRequestListener cb) {
		conn.requestMultiPostCallback(response_site, header, res, cb);
	}
	
	/**
	 * メインスレッドのRunnableを呼ぶ時に利用する
	 * @param mainHandler メインスレッドのHandlerを渡す
	 * @param r
	 */
	public void runUIThread(Handler mainHandler, IRunnableUIThread r) {
		// On the UI thread r runs at once and has finished when this method returns; on any other
		// thread it is only queued on mainHandler, so the caller cannot count on it having run.
		if(isMainThread()) {
			DLog.debug("run thread");
			r.run();
		}
		else {
			DLog.debug("post mainHandler");
			// mainHandler must be bound to the main looper, or r will run on whatever thread owns
			// that handler.
			mainHandler.post(
				new Runnable() {
					@Override
					public void run() {
						r.run();
					}
				}
			);
		}
	}
	
	
	/**
	 * Task handed to runUIThread.
	 */
	public interface IRunnableUIThread {
		public void run();
	}
	
	public Config getConfig() {
		return config;
	}

	/**
	 * デバッグ用のソーシャルIDを設定する
	 * @param id
	 */
	public void setDebugSocialId(int id) {
		conn.setDebugSocialId(id);
	}
	
	public int getDebugSocialId() {
		return conn.getDebugSocialId();
	}
	
	/**
	 * Holds the device identifiers, storage paths, login settings and decrypted keys; Parcelable
	 * lets it be passed between components without repeating the signature check and decryption.
	 */
	public static class Config implements Parcelable {
		
		/**
		 * Created empty in the main constructor; only the Parcel constructor restores it with
		 * content.
		 */
		private FrameworkConnection.Config frameworkConnectionConfig;
		
		private String AndroidID;
		private String DeviceKey;
		private String sharedKey;
		private String accessKey;
		private String service;
		private String accessGroup;
		private String loginHost;
		private String loginVersion;
		private String externalSharedStoragePath;
		private String externalStoragePath;
		
		/**
		 * Fails with MobaFrameworkException when the package cannot be found or no signing
		 * certificate matches signatureHash; the keys are only decrypted after a match.
		 */
		private Config(Context context, String loginHost, String loginVersion, String eAccessKey, String accessKeyIv, String eSharedKey, String sharedKeyIv, String service, String accessGroup, String signatureHash) throws MobaFrameworkException  {
			this.loginHost = loginHost;
			this.loginVersion = loginVersion;
			this.AndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			// The hex SHA-1 of the Android ID and the hardware serial joined together; a null
			// Android ID is concatenated as the text "null".
			this.DeviceKey = FrameworkUtility.hexString_old(FrameworkUtility.digestSHA1(AndroidID + Build.SERIAL));
			
			// Both paths share the external storage root: the first ends in the package name, the
			// second in the service name.
			externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+context.getPackageName();
			externalSharedStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+service;
			DLog.debug("externalStoragePath: "+externalStoragePath);
			DLog.debug("externalSharedStoragePath: "+externalSharedStoragePath);
			// 指定ハッシュに一致するアプリ署名から復号鍵を求める
			PackageInfo pInfo = null;
			byte[] sigdata = null;
			try {
				pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				
				// Each certificate is hashed with SHA-1 and Base64-encoded without line breaks,
				// then compared with signatureHash; the first match sets sigdata and ends the
				// loop.
				for (Signature signature : pInfo.signatures) {
					byte[] sig = signature.toByteArray();
					String hashkey = Base64.encodeToString(FrameworkUtility.digestSHA1(sig), Base64.NO_WRAP);
					DLog.debug("sign: '"+signatureHash+"' / '"+hashkey+"' / "+hashkey.equals(signatureHash));
					if(hashkey.equals(signatureHash)) {
						// The MD5 digest of the matching certificate bytes becomes the AES key for
						// both decryptions below.
						sigdata = FrameworkUtility.digestMD5(sig);
						break;
					}
				}
			} catch(PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				// A failed package lookup is rethrown as a framework exception with code 9.
				throw new  MobaFrameworkException(9);
			}
			
			// sigdata stays null when no certificate matched, and construction stops here.
			if(sigdata == null || sigdata.length == 0) throw new MobaFrameworkException("signature not found");
			
			// Key text and IV both arrive Base64-encoded without line wrapping and are decoded
			// before decryption; both decryptions use the same certificate key.
			byte[] temp = CryptoAES.decryptoData(Base64.decode(eSharedKey, Base64.NO_WRAP), sigdata, Base64.decode(sharedKeyIv, Base64.NO_WRAP));
			
			// The decrypted bytes become a String with the platform default charset.
			this.sharedKey = new String(temp);
			
			temp = CryptoAES.decryptoData(Base64.decode(eAccessKey, Base64.NO_WRAP), sigdata, Base64.decode(accessKeyIv, Base64.NO_WRAP));
			this.accessKey = new String(temp);
			
			this.service = service;
			this.accessGroup = accessGroup;

			frameworkConnectionConfig = new FrameworkConnection.Config();
		}
		
		/**
		 * Must read the fields in exactly the order writeToParcel writes them (ten strings, then
		 * the connection config); any change to one method must be made in the other.
		 */
		private Config(Parcel in) {
			AndroidID = in.readString();
			DeviceKey = in.readString();
			sharedKey = in.readString();
			accessKey = in.readString();
			service = in.readString();
			accessGroup = in.readString();
			loginHost = in.readString();
			loginVersion = in.readString();
			externalStoragePath = in.readString();
			externalSharedStoragePath = in.readString();
			// The class loader of FrameworkConnection.Config lets the nested Parcelable be
			// rebuilt.
			frameworkConnectionConfig = (FrameworkConnection.Config)in.readParcelable(FrameworkConnection.Config.class.getClassLoader());
		}

		public FrameworkConnection.Config getFrameworkConnectionConfig() {
			return frameworkConnectionConfig;
		}
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(AndroidID);
			dest.writeString(DeviceKey);
			// The shared and access keys go into the parcel as decrypted strings, so a restored
			// Config needs no signature check.
			dest.writeString(sharedKey);
			dest.writeString(accessKey);
			dest.writeString(service);
			dest.writeString(accessGroup);
			dest.writeString(loginHost);
			dest.writeString(loginVersion);
			dest.writeString(externalStoragePath);
			dest.writeString(externalSharedStoragePath);
			dest.writeParcelable(frameworkConnectionConfig, flags);
		}
		
		/**
		 * Required by the Parcelable contract to rebuild Config from a Parcel through the private
		 * Parcel constructor.
		 */
		public static final Parcelable.Creator<Config> CREATOR
	        = new Parcelable.Creator<Config>() {
		     @Override
		     public Config createFromParcel(Parcel in) {
		         return new Config(in);
		     }
		
		     @Override
		     public Config[] newArray(int size) {
		         return new Config[size];
		     }
		 };
	}

}
