/*
 * Abstract base that supplies app-wide constants through methods instead of fields, so each app
 * subclass can fill in its own values. Abstract methods cover what differs per app, such as keys,
 * sender and SDK ids, and drawable or string resource ids. Methods with bodies give shared JSON
 * key names and fixed numbers, and a subclass may still override them. In the code shown,
 * MainActivity gets the instance as OreApplicationBase.instance(...).constData, reads the three
 * title-screen drawables from it and checks isKindele to decide whether to set up the SDK.
 */
package jp.co.evrevan.utility.ore_library;

/**
 * 定数管理するクラスのベースクラス。
 */
public abstract class ConstData {
	public abstract String scheme();
	public abstract String MARKET_URI_BASE();
	public String MAILTO_SCHEME() { return "mailto:"; }

	public abstract String URL_FOR_JSON();

	public String PRIVACY_POLICY_URL() { return "http://www.policy-site.example/site_policy/privacy/"; }

	public abstract String GCM_SENDER_ID();
	/**
	 * Android's NotificationManager replaces an existing notification that has the same id, so
	 * 1001 and 1000 stay distinct to keep these two notifications from overwriting each other.
	 */
	public int NOTIFICATION_ID_FOR_GCM() {return 1001;}
	public int NOTIFICATION_ID_FOR_IMAGE_DOWNLOAD() { return 1000; }

	public abstract String SERVICE();
	public abstract String SIGNATURE();
	public abstract String LOGIN_SERVER();
	
	/**
	 * Each key below comes as a group: the plain value, a CRYPTO and an IV value, plus TEST_
	 * variants of the CRYPTO and IV values. A subclass must supply every one of them.
	 */
	public abstract String SHARED_KEY();
	public abstract String SHARED_KEY_CRYPTO();
	public abstract String SHARED_KEY_IV();
	public abstract String TEST_SHARED_KEY_CRYPTO();
	public abstract String TEST_SHARED_KEY_IV();
	public abstract String TEST_SIGNATURE();
	
	public String JSON_START_URL() { return "startUrl"; }
	public String JSON_ERROR_URL() { return "error_page"; }

	public abstract String ACCESS_KEY();
	public abstract String ACCESS_KEY_CRYPTO();
	public abstract String ACCESS_KEY_IV();
	public abstract String TEST_ACCESS_KEY_CRYPTO();
	public abstract String TEST_ACCESS_KEY_IV();
	public abstract String ACCESS_GROUP();

	public abstract String twitterCallBack();
	public abstract String twitterKey();
	public abstract String twitterSecret();

	public abstract String tapjoySDKKey();
	public abstract String tapjoySDKPlacement();

	public abstract String AdMobPublisherId();

	/**
	 * When this returns true, MainActivity.MobaFrameworkLibInstance skips TapjoyMager.init.
	 */
	public abstract boolean isKindele();

	public String PAYMENT_ID_FOR_PAYMENT_SUCCESS() {
		return "payment_id";
	}

	// JSON用データ ====================

	public String JSON_TAB_URL() { return "tabUrl"; }
	public String JSON_OPEN_BROWSER() { return "openBrowser"; }
	public String JSON_OPEN_STORE() { return "openStore"; }
	public String JSON_PAYMENT_URL() { return "paymentUrl"; }
	public String JSON_PAYMENT_SUCCESS() { return "success"; }
	public String JSON_PAYMENT_ERROR() { return "error"; }
	public String JSON_PAYMENT_CANCEL() { return "cancel"; }
	public String JSON_PRODUCT_ID() { return "productId"; }
	public String JSON_PRODUCT_ID_KINDLE() { return "productIdKindle"; }
	public String JSON_PRODUCT_KEY() { return "productKey"; }
	public String JSON_FORCE_UPDATE() { return "forceUpdate"; }
	public String JSON_NOTICE_UPDATE() { return "noticeUpdate"; }
	public String JSON_JS_CLASS() { return "javaScriptClass"; }
	public String JSON_CLEAR_CACHE() { return "clearCache"; }
	public String JSON_REMOTE_NOTIFICATION() { return "remoteNotification"; }
	public String JSON_REMOTE_NOTIFICATION_URL() { return "url"; }
	public String JSON_REMOTE_NOTIFICATION_POST_NAME() { return "postName"; }
	public String JSON_REVIEW() { return "review"; }

	public String JSON_NOTICE_UPDATE_MESSAGE() {
		return "noticeUpdateMessage";
	}
	public String JSON_FORCE_UPDATE_MESSAGE() {
		return "forceUpdateMessage";
	}

	// タブ
	public int REQUEST_CODE_ON_TITLE_ACTIVITY() { return 100; }

	/**
	 * Five tabs, matching the five abstract TabImage01 to TabImage05 ids. Only tabs 02 to 05 have
	 * JSON key names below.
	 */
	public int TAB_LENGTH() { return 5; }

	public String JSON_TAB_ALL() { return "all"; }
	public String JSON_TAB_DISABLED() { return "tabDisabled"; }

	public abstract int TabImage01();
	public abstract int TabImage02();
	public abstract int TabImage03();
	public abstract int TabImage04();
	public abstract int TabImage05();

	public String JSON_TAB_02() { return "02"; }
	public String JSON_TAB_03() { return "03"; }
	public String JSON_TAB_04() { return "04"; }
	public String JSON_TAB_05() { return "05"; }


	/**
	 * Alpha on Android's 0 to 255 scale: 255 is fully opaque, and 150 is about 59 percent opaque
	 * (150/255).
	 */
	public int NON_ACTIVE_ALPHA() { return 150; }
	public int ACTIVE_ALPHA() { return 255; }
	// ----------------

	public abstract int R_drawable_startimg();
	/**
	 * MainActivity sets this drawable on the splash view, which it hides after its delay. It sets
	 * R_drawable_startimg on the title background.
	 */
	public abstract int R_drawable_default2x();
	/**
	 * MainActivity sets this drawable on the start button image.
	 */
	public abstract int R_drawable_pressed_image();
	public abstract int R_string_app_name();
	
	public String JSON_TWITTER() { return "twitter"; }
	public String JSON_TWITTER_IMAGE_URL() { return "imgurl"; }
	public String JSON_TWITTER_MESSAGE() { return "tweet"; }
	public String JSON_TWITTER_SUCCESS_URL() { return "successUrl"; }
	public String JSON_TWITTER_CANCEL_URL() { return "cancelUrl"; }

	/*
	 * チャット
	 */
	public String JSON_OPEN_CHAT_SCHEME() { return "chatSchemeGoogle"; }
	public String JSON_OPEN_CHAT_URL() { return "chatUrlGoogle"; }
	public String JSON_OPEN_CHAT_PACKAGE() { return "chatPackageGoogle"; }
	public String JSON_LOBI_SDK_OPEN_CHAT() {return "openChat"; }

	/*
	 * タップジョイ
	 */
	public String JSON_TAPJOY_URL() { return "tapjoyUrl"; }
	public String JSON_TAPJOY_JS_FUNCTION() { return "tapjoyJSFunction"; }

	/*
	 * AdMob
	 */
	public String JSON_ADMOB_UNIT_ID() { return "admob_unit_id"; }
	public String JSON_ADMOB_COUNT() { return "admob_count"; }
	public String JSON_ADMOB_REWORD_URL() { return "admob_reword"; }
}
