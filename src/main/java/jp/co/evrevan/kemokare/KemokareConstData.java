package jp.co.evrevan.kemokare;

import jp.co.evrevan.utility.ore_library.ConstData;

/**
 * The app's constants. Keys, IVs and the signing certificate's hash are placeholders: the real
 * ones belong to the release build and are not kept here. The servers are the stand-in server on
 * this machine (stubs/server, port 18080).
 */
public class KemokareConstData extends ConstData {
	private static final String SERVER = "http://localhost:18080";

	@Override public String scheme() { return "kemokare"; }
	@Override public String MARKET_URI_BASE() { return "market://details?id="; }
	@Override public String URL_FOR_JSON() { return "/config.json"; }
	@Override public String GCM_SENDER_ID() { return "YOUR_GCM_SENDER_ID"; }

	@Override public String SERVICE() { return "evrevan"; }
	@Override public String SIGNATURE() { return "YOUR_SIGNATURE_HASH"; }
	@Override public String LOGIN_SERVER() { return SERVER + "/login"; }

	@Override public String SHARED_KEY() { return "YOUR_SHARED_KEY"; }
	@Override public String SHARED_KEY_CRYPTO() { return "YOUR_SHARED_KEY_CRYPTO"; }
	@Override public String SHARED_KEY_IV() { return "YOUR_SHARED_KEY_IV"; }
	@Override public String TEST_SHARED_KEY_CRYPTO() { return "YOUR_TEST_SHARED_KEY_CRYPTO"; }
	@Override public String TEST_SHARED_KEY_IV() { return "YOUR_TEST_SHARED_KEY_IV"; }
	@Override public String TEST_SIGNATURE() { return "YOUR_TEST_SIGNATURE_HASH"; }

	@Override public String ACCESS_KEY() { return "YOUR_ACCESS_KEY"; }
	@Override public String ACCESS_KEY_CRYPTO() { return "YOUR_ACCESS_KEY_CRYPTO"; }
	@Override public String ACCESS_KEY_IV() { return "YOUR_ACCESS_KEY_IV"; }
	@Override public String TEST_ACCESS_KEY_CRYPTO() { return "YOUR_TEST_ACCESS_KEY_CRYPTO"; }
	@Override public String TEST_ACCESS_KEY_IV() { return "YOUR_TEST_ACCESS_KEY_IV"; }
	@Override public String ACCESS_GROUP() { return "jp.co.evrevan"; }

	@Override public String twitterCallBack() { return "kemokare://twitter"; }
	@Override public String twitterKey() { return "YOUR_TWITTER_CONSUMER_KEY"; }
	@Override public String twitterSecret() { return "YOUR_TWITTER_CONSUMER_SECRET"; }

	@Override public String tapjoySDKKey() { return "YOUR_TAPJOY_SDK_KEY"; }
	@Override public String tapjoySDKPlacement() { return "offerwall"; }

	@Override public String AdMobPublisherId() { return "YOUR_ADMOB_PUBLISHER_ID"; }

	@Override public boolean isKindele() { return false; }

	@Override public int TabImage01() { return R.drawable.tab01; }
	@Override public int TabImage02() { return R.drawable.tab02; }
	@Override public int TabImage03() { return R.drawable.tab03; }
	@Override public int TabImage04() { return R.drawable.tab04; }
	@Override public int TabImage05() { return R.drawable.tab05; }

	@Override public int R_drawable_startimg() { return R.drawable.startimg; }
	@Override public int R_drawable_default2x() { return R.drawable.default2x; }
	@Override public int R_drawable_pressed_image() { return R.drawable.pressed_image; }
	@Override public int R_string_app_name() { return R.string.app_name; }
}
