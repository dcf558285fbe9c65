/*
 * Measures installs, launches, screen views, purchases and user attributes for an Android app by
 * building GET query strings and queuing them as UPDTrackLog entries on UPDTrackingServer. A
 * caller first runs init (or setting), which captures device data and then, on a worker thread,
 * reads the advertising ID and takes either the launch path or the first-install path, chosen by
 * the UPD_INSTALLED preference. The first-install path asks the install-check endpoint and then
 * either sends events without a UUID or posts a consent step to the main-thread handler. The
 * consent step may show a dialog. With consent, a UUID is kept in default SharedPreferences and
 * mirrored, encrypted by UPDEncryptor, into several external-storage files so it can be restored
 * later. Instance fields are shared by the caller's thread, the worker threads and code posted to
 * the handler.
 */
package jp.ixteza.sdk.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
* 接続クラス<br>
* サーバと接続し、インストール計測などの処理をおこないます。
*/
public class Updata {
    private static final boolean debugMode = false;
    public static final String TAG = Updata.class.getSimpleName();
    /**
     * Created when the class loads; getInstance and getUnityInstance only build a new one if this
     * is null.
     */
    private static Updata instance = new Updata();
    private static final String SDK_NAME = Updata.class.getSimpleName();
    /**
     * Fixed to PRODUCTION, so installCheck, url and installUrl always pick the first group of
     * endpoints below.
     */
    private static final RunMode runMode = RunMode.PRODUCTION;
    /**
     * Bound to the main looper so that runnables posted from worker threads, such as
     * permissionUuid with its dialog, run on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static final String SDK_VERSION = "1.6.1";
    /**
     * Evaluates to the class's simple name plus the version, for example "Updata/1.6.1".
     * installCheck sends it as the http.useragent parameter, and getUserAgent returns it.
     */
    private static final String SDK_USER_AGENT = SDK_NAME + "/" + SDK_VERSION;
    
    /**
     * Every endpoint ends with "?" so the output of queryString, which starts directly with
     * "udatapi=", can be appended with no separator.
     */
    private static final String UPD_INSTALL_URL = "https://a.tracker.example/i/?";
    private static final String UPD_INSTALL_CHECK_URL = "https://a.tracker.example/ic/?";
    private static final String UPD_TRACKING_URL = "https://t.tracker.example/at/?";
    
    private static final String UPD_DEVELOPMENT_INSTALL_URL = "http://dev.tracker.example/i/?";
    private static final String UPD_DEVELOPMENT_INSTALL_CHECK_URL = "http://dev.tracker.example/ic/?";
    private static final String UPD_DEVELOPMENT_TRACKING_URL = "http://dev.tracker.example/at/?";
    
    private static final String UPD_TEST_INSTALL_URL = "http://atest.tracker.example/i/?";
    private static final String UPD_TEST_INSTALL_CHECK_URL = "http://atest.tracker.example/ic/?";
    private static final String UPD_TEST_TRACKING_URL = "http://ttest.tracker.example/at/?";
    
    private Context context;  
    /**
     * Key given to UPDEncryptor both in storeUuid (encrypt) and in restoreUuid (decrypt), so files
     * can only be restored under the same seed they were written with.
     */
    private static String ENCRYPT_SEED = "YOUR_ENCRYPT_SEED";
    /**
     * Assigned only in setting. addTrack dereferences it, so no event can be queued before setting
     * has run.
     */
    private UPDTrackingServer server = null;
    /**
     * Body of the first-install check that trackInstall starts on its own thread.
     */
    private Runnable installCheckTask = null;
    private SharedPreferences pref = null;
    private ConnectivityManager cm = null;
    private TelephonyManager tm = null;
    private PackageManager pm = null;
    /**
     * Site ID from setting, sent as udatapi with every request.
     */
    private String poid = "";
    private String mbid = "";
    /**
     * Referrer value sent as udatasi with INSTALL. setting loads it from UPD_MBAF, and
     * trackInstall replaces it with UPD_INSTALL_REFERRER, which may be null.
     */
    private String mbaf = "";
    /**
     * Stays empty until the user agrees to UUID use. With adid also empty, addTrack drops every
     * non-INSTALL event.
     */
    private String app_uid = "";
    private String device = "";
    private String os = "";
    private String country = "";
    private String carrier = "";
    /**
     * Install price, appended unencoded as udatapr on INSTALL.
     */
    private Integer price = 0;
    private String app_ver = "";
    private String class_name = "";
    /**
     * Filled only by receiveUrlScheme and sent as udatasi with VIEW, PURCHASE and USER.
     */
    private String ext_mbaf = "";
    private String product_mbid = "";
    private String product_code = "";
    private String product_name = "";
    private Integer product_price = 0;
    private String usr_data_id = "";
    private String usr_data_sex = "";
    private String usr_data_birth_m = "";
    private String usr_data_area = "";
    private String usr_data_married = "";
    private String usr_data_children = "";
    private String usr_data_option1 = "";
    private String usr_data_option2 = "";
    private String usr_data_option3 = "";
    /**
     * launchBrowser checks this flag. The install-check task sets it to false when the server does
     * not answer "1".
     */
    private Boolean show_browser = true;
    private Boolean show_alert = true;
    private String title = "データの取得について";
    private String message = "本サービスでは、個人を特定できない範囲でデータを取得し、サービスの向上に活用します。";
    private String url_scheme = "";
    /**
     * Stays empty until setAutoAppLaunch sets "auto" or "none". installUrl sends it as udataal.
     */
    private String app_launch = "";
    /**
     * Google advertising ID, set by init. It is cleared again when the user has limited ad
     * tracking.
     */
    private String adid = "";
    private Boolean optOutEnabled = false;
    private Boolean show_uuid_alert = true;
    private String uuid_title = "データの取得について";
    private String uuid_message = "本サービスでは、個人を特定できない範囲でデータを取得し、サービスの向上に活用します。";
    /**
     * When false, permissionUuid skips the dialog and records that no UUID may be used.
     */
    private Boolean use_uuid = true;
    
    /**
     * 動作モード
     */
    private enum RunMode {
        /**
         * Selects the endpoint group; runMode above fixes which one is used.
         */
        PRODUCTION, TEST, DEVELOPMENT
    };

    /*
     * 送信タイプ
     */
    public enum TrackType { INSTALL_CHECK, INSTALL, LAUNCH, VIEW, PURCHASE, USER };

    /**
     * コンストラクタ
     */
    private Updata() {
    }
    
    /**
     * Updataインスタンス
     * 
     * @return instance
     */
    public static Updata getInstance() {
        // Rebuilds the singleton or the handler only if one of them is null. A handler made here
        // binds to the calling thread's looper, and the Handler constructor throws if that thread
        // has none, unlike the main-looper handler made at class load.
        if (instance == null) {
            instance = new Updata();
        }
        if (handler == null) {
            handler = new Handler();
        }
        return instance;
    }
    
    /**
     * Updataインスタンス（Unity用）
     * 
     * @param activity
     * @return instance
     */
    public static Updata getUnityInstance(Activity activity) {
        if (instance == null) {
            instance = new Updata();
        }
        if (handler == null) {
            // For callers that may lack a looper, the handler is built on the activity's UI
            // thread. It is assigned only when that posted runnable runs, which can be after this
            // method returns.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler = new Handler();
                }
            });
        }
        return instance;
    }

    /**
     * UPDの設定をおこないます。
     * 
     * @param context
     * @param siteId
     * @param courseId
     * @param price
     */
    public void setting( Context context, String siteId, String courseId, Integer price) {
        // Order matters here: pref must be set before uuid() reads it, tm before country() and
        // carrier(), and pm before getAppVersion().
        this.context = context;
        this.pref = PreferenceManager.getDefaultSharedPreferences(context);
        this.cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        this.pm = context.getPackageManager();
        this.poid = siteId;
        this.mbid = courseId;
        // A saved referrer from an earlier run. On the first install, trackInstall overwrites it
        // before any INSTALL event is built.
        this.mbaf = this.pref.getString("UPD_MBAF", "");
        // Returns "" unless an earlier consent stored UPD_USE_UUID as true. So on a fresh install
        // app_uid starts empty.
        this.app_uid = this.uuid();
        this.device = this.device();
        this.os = this.os();
        this.country = this.country();
        this.carrier = this.carrier();
        this.price = price;
        // Empty suffix, so a versionName of "2.3" gives "2.3", and a missing package gives "0".
        this.app_ver = this.getAppVersion("");
        this.server = UPDTrackingServer.getInstance();
    }
    
    /**
     * UPDの設定をおこないます。
     * 
     * @param context
     * @param siteId
     * @param courseId
     * @param price
     */
    public void init(Activity context, String siteId, String courseId, Integer price) {
        // Runs setting synchronously, then moves the slow work off the caller's thread.
        // getAdvertisingIdInfo blocks and throws IllegalStateException on the main thread, so it
        // runs on a new thread started from the UI thread.
        this.setting(context, siteId, courseId, price);
        // advertisingIdの取得
        context.runOnUiThread(new Runnable() {
            @Override
             public void run() {
                new Thread( new Runnable() {
                    @Override
                    public void run() {
                        // Without an available Play Services, adid stays at its previous value and
                        // the launch or install branch below still runs.
                        int retCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable( Updata.this.context );
                        if (retCode == ConnectionResult.SUCCESS){
                            AdvertisingIdClient.Info adInfo = null;
                            try {
                                try {
                                    // Each failure is only printed and leaves adInfo null, so the
                                    // advertising fields are left untouched.
                                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Updata.this.context.getApplicationContext());
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            } catch (GooglePlayServicesRepairableException e) {
                                e.printStackTrace();
                            } catch (GooglePlayServicesNotAvailableException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (adInfo != null) {
                                Updata.this.adid = adInfo.getId(); // 広告IDの取得
                                Updata.this.optOutEnabled = adInfo.isLimitAdTrackingEnabled(); // ユーザによるOpt-outの設定の取得
                                // With limited ad tracking the ID is blanked. If app_uid is also
                                // empty, addTrack then queues only INSTALL events.
                                if (Updata.this.optOutEnabled) {
                                    Updata.this.adid = "";
                                }
                            }
                        }
                        // trackInstall sets UPD_INSTALLED to true before its check, so the install
                        // path runs once per app-data lifetime, and every later init tracks a
                        // launch.
                        if (Updata.this.pref.getBoolean("UPD_INSTALLED", false)) {
                            Updata.this.trackLaunch();
                        } else {
                            Updata.this.trackInstall();
                        }
                    }
                } ).start();
            }
        });
    }

    /**
     * UPDの設定をおこないます。（Unity用）
     * 
     * @param context
     * @param siteId
     * @param courseId
     * @param price
     */
    public void initUnity(Activity context, String siteId, String courseId, int price) {
        // The int price is autoboxed to Integer; everything else is delegated to init.
        this.init(context, siteId, courseId, price);
    }

    /**
     * UPDの設定をJSON形式の文字列で返す
     */
    public String toString() {
        // Builds a nested object such as {"Updata":{"version":"1.6.1","udatapi":...}}, keyed by
        // TAG. It returns "" if JSONException is thrown.
        String jsonText = "";
        try {
            JSONObject json = new JSONObject();
            json.put("version", SDK_VERSION);
            json.put("udatapi", this.poid);
            json.put("udataci", this.mbid);
            json.put("udatasi", this.mbaf);
            json.put("udataau", this.app_uid);
            json.put("udataai", this.adid);
            json.put("udatadv", this.device);
            json.put("udataos", this.os);
            json.put("udatact", this.country);
            json.put("udatacr", this.carrier);
            json.put("udataav", this.app_ver);
            JSONObject wrapJson = new JSONObject();
            wrapJson.put(TAG, json);
            jsonText = wrapJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonText;
    }
    
    /**
     * ブラウザ表示フラグ設定
     * 
     * @param flag ブラウザ表示フラグ
     */
    public void setShowBrowser(Boolean flag) {
        this.show_browser = flag;
    }
    
    /**
     * ブラウザ表示フラグ設定（Unity用）
     * 
     * @param flag ブラウザ表示フラグ
     */
    public void setShowBrowserUnity(boolean flag) {
        this.setShowBrowser(flag);
    }
    
    /**
     * ブラウザ表示フラグ取得
     * @return flag ブラウザ表示フラグ
     */
    public Boolean getShowBrowser() {
        return this.show_browser;
    }
    
    /**
     * アラート設定
     * 
     * @param flag アラート表示フラグ
     */
    public void setShowAlert(Boolean flag) {
        this.show_alert = flag;
    }
    
    /**
     * アラート設定（Unity用）
     * 
     * @param flag アラート表示フラグ
     */
    public void setShowAlertUnity(boolean flag) {
        this.setShowAlert(flag);
    }
    
    /**
     * アラートフラグ取得
     * 
     * @return アラート表示フラグ
     */
    public Boolean getShowAlert() {
        return this.show_alert;
    }
    
    /**
     * タイトル設定
     * 
     * @param title アラートタイトル
     */
    public void setTitle(String title) {
        this.title = title;
    }
    
    /**
     * タイトル取得
     * 
     * @return アラートタイトル
     */
    public String getTitlet() {
        return this.title;
    }
    
    /**
     * 本文設定
     * 
     * @param message アラートテキスト
     */
    public void setMessage(String message) {
        this.message = message;
    }
    
    /**
     * 本文取得
     * 
     * @return アラートテキスト
     */
    public String getMessage() {
        return this.message;
    }
    
    /**
     * 自動起動URLスキーム設定
     * 
     * @param urlScheme URLスキーム
     */
    public void setUrlScheme(String urlScheme) {
        this.url_scheme = urlScheme;
    }
    
    /**
     * 自動起動設定
     * 
     * @param flag 自動起動フラグ
     */
    public void setAutoAppLaunch(Boolean flag) {
        // A true flag gives "auto" and a false one "none". A null Boolean throws
        // NullPointerException when unboxed.
        this.app_launch = flag ? "auto" : "none";
    }
    
    /**
     * 自動起動設定（Unity用）
     * 
     * @param flag 自動起動フラグ
     */
    public void setAutoAppLaunchUnity(boolean flag) {
        this.setAutoAppLaunch(flag);
    }
    
    /**
     * 自動起動URLスキーム取得
     * 
     * @return 自動起動URLテキスト
     */
    public String getUrlScheme() {
        return this.url_scheme;
    }
    
    /**
     * 広告ID取得
     * 
     * @return 広告ID
     */
    public String getAdId() {
        return this.adid;
    }
    
    /**
     * 広告ID設定
     * 
     * @param adid 広告ID
     */
    public void setAdId(String adid) {
        this.adid = adid;
    }

    
    /**
     * UUID取得アラート設定
     * 
     * @param flag アラートフラグ
     */
    public void setShowUuidAlert(Boolean flag) {
        this.show_uuid_alert = flag;
    }
    
    /**
     * UUID取得アラート設定（Unity用）
     * 
     * @param flag アラートフラグ
     */
    public void setShowUuidAlertUnity(boolean flag) {
        this.setShowUuidAlert(flag);
    }
    
    /**
     * UUID取得アラートフラグ取得
     * 
     * @return アラートフラグ
     */
    public Boolean getShowUuidAlert() {
        return this.show_uuid_alert;
    }
    
    /**
     * UUID取得アラートタイトル設定
     * 
     * @param uuid_title アラートタイトル
     */
    public void setUuidTitle(String uuid_title) {
        this.uuid_title = uuid_title;
    }
    
    /**
     * UUID取得アラートタイトル取得
     * 
     * @return アラートタイトル
     */
    public String getUuidTitle() {
        return this.uuid_title;
    }
    
    /**
     * UUID取得アラートテキスト設定
     * 
     * @param uuid_message アラートテキスト
     */
    public void setUuidMessage(String uuid_message) {
        this.uuid_message = uuid_message;
    }
    
    /**
     * UUID取得アラートテキスト取得
     * 
     * @return アラートテキスト
     */
    public String getUuidMessage() {
        return this.uuid_message;
    }
    
    /**
     * UUID取得フラグ取得
     * 
     * @return UUID取得フラグ
     */
    public Boolean getUseUuid() {
        return this.use_uuid;
    }
    
    /**
     * UUID取得フラグ設定
     * 
     * @param use_uuid UUID取得フラグ
     */
    public void setUseUuid(Boolean use_uuid) {
        this.use_uuid = use_uuid;
    }
    
    /**
     * UUID取得フラグ設定（Unity用）
     * 
     * @param use_uuid UUID取得フラグ
     */
    public void setUseUuidUnity(boolean use_uuid) {
        this.setUseUuid(use_uuid);
    }
    
    /**
     * URLスキーム 受信
     * 
     * @param intent
     */
    public void receiveUrlScheme(Intent intent) {
        // Only ACTION_VIEW intents with a data URI are read. If the URI lacks udatasi, the earlier
        // ext_mbaf value is kept.
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                String updsi = uri.getQueryParameter("udatasi");
                if (updsi != null) {
                    this.ext_mbaf = updsi;
                }
            }
        }
    }
    
    /**
     * INSTALLトラッキング
     * 
     */
    private void trackInstall() {
        // Reads the referrer stored under UPD_INSTALL_REFERRER. If none exists this is null, and
        // queryString then leaves udatasi out of INSTALL.
        this.mbaf = this.pref.getString("UPD_INSTALL_REFERRER", null);
        
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);
            SharedPreferences.Editor editor = pref.edit();
            // The referrer is removed and UPD_INSTALLED is committed before the network check. So
            // a later init takes the launch path even if this check fails or the process dies.
            editor.remove("UPD_INSTALL_REFERRER");
            editor.putBoolean("UPD_INSTALLED", true);
            editor.commit();
            
            // installCheck does blocking network I/O, so it runs on a new thread. A positive
            // result is posted to the main-thread handler because permissionUuid may build and
            // show an AlertDialog.
            this.installCheckTask = new Runnable() {
                @Override
                public void run() {
                    if (!installCheck()) {
                        // On a negative or failed check, browser launching is turned off,
                        // CM4_USE_UUID is recorded as false and app_uid is cleared. Then INSTALL
                        // is queued, and LAUNCH is queued only if adid is non-empty.
                        Updata.this.show_browser = false;
                        SharedPreferences.Editor editor = Updata.this.pref.edit();
                        editor.putBoolean("CM4_USE_UUID", false);
                        editor.commit();
                        Updata.this.app_uid = "";
                        Updata.this.addTrack(Updata.TrackType.INSTALL);
                        Updata.this.addTrack(Updata.TrackType.LAUNCH);
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Updata.this.permissionUuid();
                            }});
                    }
                }
            };
            new Thread(this.installCheckTask).start();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns true only when a network is connected, the GET returns HTTP 200 and the whole body
     * is exactly "1". Any exception, another status or another body gives false.
     */
    private boolean installCheck() {
        boolean result = false;
        
        if (this.isConnected()) {
            String url = "";
            switch (runMode) {
            case PRODUCTION:
                url = UPD_INSTALL_CHECK_URL;
                break;
            case TEST:
                url = UPD_TEST_INSTALL_CHECK_URL;
                break;
            case DEVELOPMENT:
                url = UPD_DEVELOPMENT_INSTALL_CHECK_URL;
                break;
            }
            // For INSTALL_CHECK the query is the common device fields plus udataci, with no event
            // type code.
            url = url + queryString(TrackType.INSTALL_CHECK);
            
            HttpGet httpGet = new HttpGet(url);
            DefaultHttpClient   client = new DefaultHttpClient();
            HttpParams params = client.getParams();
            // Allows 5 seconds to connect and 10 seconds between reads before execute throws,
            // which is caught below and gives false.
            HttpConnectionParams.setConnectionTimeout(params, 5000);
            HttpConnectionParams.setSoTimeout(params, 10000);
            params.setParameter("http.useragent", getUserAgent());
            try {
                HttpResponse httpResponse = client.execute(httpGet);
                int responseCode = httpResponse.getStatusLine().getStatusCode();
                if (responseCode == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The body is buffered fully and decoded with the platform default charset
                    // before the comparison.
                    httpResponse.getEntity().writeTo(out);
                    if (out.toString().equals("1")) {
                        result = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // A client is built per call and shut down in finally, so its connections are
                // released on success and failure alike.
                client.getConnectionManager().shutdown();
            }
        }
        
        return result;
    }
    
    /**
     * LAUNCHトラッキング
     * 
     */
    private void trackLaunch() {
        try {
            this.addTrack(Updata.TrackType.LAUNCH);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * VIEWトラッキング
     * 
     */
    public void trackView(Activity context) {
        // The activity's fully qualified class name, for example "com.example.MainActivity",
        // becomes udatapg in the VIEW query.
        Class<?> klass = context.getClass();
        this.class_name = klass.getName();
        
        try {
            this.addTrack(Updata.TrackType.VIEW);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * PURCHASEトラッキング
     * 
     */
    public void trackPurchase(Activity context, String courseId, String itemCode, String itemName, Integer itemPrice) {
        // Stored in fields that queryString reads; each call overwrites the previous purchase.
        // itemPrice is appended as text, so null gives "null".
        this.product_mbid = courseId;
        this.product_code = itemCode;
        this.product_name = itemName;
        this.product_price = itemPrice;
        
        try {
            this.addTrack(Updata.TrackType.PURCHASE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * PURCHASEトラッキング(Unity用)
     * @param context
     * @param courseId
     * @param itemCode
     * @param itemName
     * @param itemPrice
     */
    public void trackPurchaseUnity(Activity context, String courseId, String itemCode, String itemName, int itemPrice) {
        this.trackPurchase(context, courseId, itemCode, itemName, itemPrice);
    }
    
    /**
     * USERトラッキング
     * 
     */
    public void trackUser(Activity context, String usr_data_id, String usr_data_sex, String usr_data_birth_m, String usr_data_area, String usr_data_married, String usr_data_children, String usr_data_option1, String usr_data_option2, String usr_data_option3) {
        // Each value is URL-encoded in queryString. A null argument makes URLEncoder.encode throw
        // there, which the catch below prints, and then no USER log is queued.
        this.usr_data_id = usr_data_id;
        this.usr_data_sex = usr_data_sex;
        this.usr_data_birth_m = usr_data_birth_m;
        this.usr_data_area = usr_data_area;
        this.usr_data_married = usr_data_married;
        this.usr_data_children = usr_data_children;
        this.usr_data_option1 = usr_data_option1;
        this.usr_data_option2 = usr_data_option2;
        this.usr_data_option3 = usr_data_option3;
        
        try {
            this.addTrack(Updata.TrackType.USER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns 32 lowercase hex characters. Bytes below 0x10 get a leading zero, so byte 0x0a
     * becomes "0a" rather than "a". The input is encoded with the platform default charset, and ""
     * is returned if MD5 is unavailable.
     */
    private static String md5(String s) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                if((messageDigest[i] & 0xff) < 0x10)
                    hexString.append("0"+Integer.toHexString(0xFF & messageDigest[i]));
                else
                    hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * Reports true only for MEDIA_MOUNTED. Read-only media gives false, so both restoreUuid and
     * storeUuid skip storage that cannot be written.
     */
    private Boolean checkExternalStorage() {
        String state = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(state)) {
          // We can read and write the media
          return true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
          // We can only read the media
          return false;
        } else {
          // Something else is wrong. It may be one of many other states, but all we need
          //  to know is we can neither read nor write
          return false;
        }
    }
    
    private String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }
    
    /**
     * Builds four candidate paths from the MD5 of the package name, in the order restoreUuid
     * searches them. The first is <storage>/<md5>/appinfo.txt, then <storage>/sys_tmp/<md5>.txt,
     * then the same file name under Download and DCIM. As a side effect it creates the <md5> and
     * sys_tmp directories when missing.
     */
    private ArrayList<String> getUuidFilePaths() {
        String md5 = Updata.md5(this.context.getPackageName());
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(this.getExternalStoragePath() + "/" + md5 + "/" + "appinfo.txt");
        String dirPath = this.getExternalStoragePath() + "/" + md5;
        File dirFile = new File(dirPath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        String fileName = md5 + ".txt";
        paths.add(this.getExternalStoragePath() + "/sys_tmp/" + fileName);
        dirPath = this.getExternalStoragePath() + "/sys_tmp";
        File dirsysFile = new File(dirPath);
        if (!dirsysFile.exists()) {
            dirsysFile.mkdirs();
        }
        paths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName);
        paths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + fileName);
        
        return paths;
    }
    
    
    /**
     * Concatenates lines with their separators removed, so a file of "ab" and "cd" yields "abcd".
     * It returns null on any IOException.
     */
    private static String readTextFile(String filePath) {
        InputStream is = null;
        BufferedReader bufferedReader = null;
        String text = null;
        
        try {
            is = new FileInputStream(filePath);
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            StringBuffer buffer = new StringBuffer();
            String str;
            while ((str = bufferedReader.readLine()) != null) {
                buffer.append(str);
            }
            text = buffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
            text = null;
        } finally {
            try {
                if (bufferedReader != null) bufferedReader.close();
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return text;
    }
    
    /**
     * Overwrites the file in 4096-character chunks. It returns false when an IOException occurs
     * while opening or writing.
     */
    private static boolean writeTextFile(String filePath, String text) {
        boolean result = true;
        FileWriter fw = null;
        BufferedWriter bw = null;
        StringReader sin = null;
        
        try {
            fw = new FileWriter(filePath);
            bw = new BufferedWriter(fw);
            sin = new StringReader(text);
            int len = 0;
            char[] buf = new char[4096];
            while((len = sin.read(buf, 0, buf.length)) != -1) {
                bw.write(buf, 0, len);
            }
            sin.close();
            bw.close();
            
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            try {
                if (sin != null) sin.close();
                if (bw != null) bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return result;
    }
    
    /**
     * UUID取得
     * @return UUID
     */
    private String uuid() {
        // Returns "" unless consent is stored under UPD_USE_UUID. A saved UPD_UUID is reused and
        // re-mirrored to any missing files. Otherwise a restored or new value is generated and
        // committed to preferences.
        String uuid = "";
        if (!this.pref.getBoolean("UPD_USE_UUID", false)) {
            return uuid;
        }
        uuid = this.pref.getString("UPD_UUID", null);
        if (uuid == null) {
            uuid = getDeviceUuid();
            SharedPreferences.Editor editor = this.pref.edit();
            editor.putString("UPD_UUID", uuid);
            editor.commit();
        } else {
            this.storeUuid(uuid);
        }
        return uuid;
    }
    
    /**
     * UUID生成
     * @return UUID
     */
    private String createUuid() {
        // Prefers a UUID restored from external storage, so the identifier can survive cleared app
        // data while those files remain. Only a newly generated one is written out here.
        String uuid = restoreUuid();
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            this.storeUuid(uuid);
        }
        return uuid;
    }
    
    /**
     * ストレージよりUUID取得
     * @return UUID
     */
    private String restoreUuid() {
        String encryptStr = null;
        String text = null;
        ArrayList<String> uuidFilePaths = null;
        
        // The first candidate file that exists and reads without error wins; later paths are not
        // consulted.
        if (this.checkExternalStorage()) {
            uuidFilePaths = this.getUuidFilePaths();
            Iterator<String> it = uuidFilePaths.iterator();
            while (it.hasNext()) {
                String uuidFilePath = it.next();
                File file = new File(uuidFilePath);
                if (file.exists()) {
                    text = Updata.readTextFile(uuidFilePath);
                    if (text != null) break;
                }
            }
            
            if (text != null) {
                text = text.trim();
                try {
                    // A decryption failure is treated like a missing file, so createUuid falls
                    // back to a fresh random UUID.
                    encryptStr = UPDEncryptor.decrypt(ENCRYPT_SEED, text);
                } catch (Exception e) {
                    e.printStackTrace();
                    encryptStr = null;
                }
            }
        }
        
        return encryptStr;
    }
    
    /**
     * ストレージへUUID保存
     * @param uuid
     */
    private Boolean storeUuid(String uuid) {
        // Encrypts once and writes the same text to every path that does not exist yet. Existing
        // files are never overwritten. The first write failure returns false and skips the
        // remaining paths, and unusable storage also returns false.
        String text = "";
        ArrayList<String> uuidFilePaths = null;
        
        try {
            text = UPDEncryptor.encrypt(ENCRYPT_SEED, uuid);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
        if (this.checkExternalStorage()) {
            uuidFilePaths = this.getUuidFilePaths();
            Iterator<String> it = uuidFilePaths.iterator();
            while (it.hasNext()) {
                String uuidFilePath = it.next();
                File file = new File(uuidFilePath);
                if (!file.exists()) {
                    if (!Updata.writeTextFile(uuidFilePath, text)) {
                        return false;
                    }
                }
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * @return UUID
     */
    private String getDeviceUuid() {
        String uuid = createUuid();
        return uuid;
    }
    
    /**
     * Device取得
     * @return Device
     */
    private String device() {
        // Build.DEVICE, sent URL-encoded as udatadv.
        return Build.DEVICE;
    }
    
    /**
     * OS取得
     * @return OS
     */
    private String os() {
        // Fixed platform code sent as udataos.
        return "ARD";
    }
    
    /**
     * Country取得
     * @return Country
     */
    private String country() {
        // ISO country code of the SIM, for example "jp". It is appended unencoded as udatact.
        return this.tm.getSimCountryIso();
    }
    
    /**
     * Carrier取得
     * @return Carrier
     */
    private String carrier() {
        // Lowercases the operator name and matches substrings in order, so the first test that
        // hits decides. A name such as "Xau Net" contains "au" and gives "2", and an empty or
        // unmatched name gives "0".
        String code = this.tm.getSimOperatorName().toLowerCase(Locale.getDefault());
        String result = "";
        if (code.indexOf("ntt") != -1) {
            result = "1";
        } else if (code.indexOf("au") != -1) {
            result = "2";
        } else if (code.indexOf("softbank") != -1) {
            result = "3";
        } else {
            result = "0";
        }
        return result;
    }
    
    /**
     * AppVersion取得
     * @return AppVersion
     */
    private String getAppVersion(String suffix) {
        // Appends the package versionName to the suffix. If the package lookup fails, "0" is
        // appended instead.
        String result = suffix;
        try {
            PackageInfo packageinfo = this.pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            result += packageinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            result += "0";
        }
        return result;
    }
    
    /**
     * UUID取得
     * @return UUID
     */
    public static String generateUuid() {
      // Returns a fresh random UUID on every call; nothing is stored, and app_uid is not touched.
      String uuid = UUID.randomUUID().toString();
      return uuid;
    }
    
    /**
     * ネットワーク接続状態の取得
     * @return true（接続済）, false（未接続）
     */
    public boolean isConnected() {
        // Returns false when there is no active network, and otherwise that network's connected
        // state.
        NetworkInfo ni = this.cm.getActiveNetworkInfo();
        return (ni != null) ? this.cm.getActiveNetworkInfo().isConnected() : false; 
    }

    /**
     * ユーザーエージェントの取得
     * @return ユーザーエージェント
     */
    public String getUserAgent() {
        return SDK_USER_AGENT;
    }

    /**
     * トラッキングURL取得
     * 
     * @return トラッキングURL
     */
    private String url(Updata.TrackType type) {
        // In each run mode, INSTALL and every other type resolve to the same tracking endpoint,
        // followed by the type-specific query.
        String url = "";
        switch (runMode) {
            case PRODUCTION: {
                switch (type) {
                    case INSTALL: {
                        url = UPD_TRACKING_URL;
                    } break;
                    default: {
                        url = UPD_TRACKING_URL;
                    } break;
                }
            } break;
            case TEST: {
                switch (type) {
                    case INSTALL: {
                        url = UPD_TEST_TRACKING_URL;
                    } break;
                    default: {
                        url = UPD_TEST_TRACKING_URL;
                    } break;
                }
            } break;
            case DEVELOPMENT: {
                switch (type) {
                    case INSTALL: {
                        url = UPD_DEVELOPMENT_TRACKING_URL;
                    } break;
                    default: {
                        url = UPD_DEVELOPMENT_TRACKING_URL;
                    } break;
                }
            } break;
        }
        url = url + this.queryString(type);
        return url;
    }

    private String queryString(Updata.TrackType type) {
        String queryString = "";
        // Common fields come first. poid, device, os and app_ver are URL-encoded, so a poid of
        // "site 1" becomes "udatapi=site+1". app_uid, adid, country and carrier are appended as
        // they are.
        queryString += "udatapi=" + URLEncoder.encode(this.poid);
        queryString += "&udataau=" + this.app_uid;
        queryString += "&udataai=" + this.adid;
        queryString += "&udatadv=" + URLEncoder.encode(this.device);
        queryString += "&udataos=" + URLEncoder.encode(this.os);
        queryString += "&udatact=" + this.country;
        queryString += "&udatacr=" + this.carrier;
        queryString += "&udataav=" + URLEncoder.encode(this.app_ver);
        
        // Event codes go in udatatt: INSTALL 0, LAUNCH 1, VIEW 2, PURCHASE 3, USER 4, and none for
        // INSTALL_CHECK. For example, LAUNCH with mbid "C1" adds "&udataci=C1&udatatt=1".
        switch (type) {
            case INSTALL_CHECK: {
                queryString += "&udataci=" + URLEncoder.encode(this.mbid);
            } break;
            case INSTALL: {
                queryString += "&udataci=" + URLEncoder.encode(this.mbid);
                // A null referrer omits udatasi entirely rather than sending an empty value.
                if (this.mbaf != null) {
                    queryString += "&udatasi=" + URLEncoder.encode(this.mbaf);
                }
                queryString += "&udatatt=0";
                queryString += "&udatapr=" + this.price;
            } break;
            case LAUNCH: {
                queryString += "&udataci=" + URLEncoder.encode(this.mbid);
                queryString += "&udatatt=1";
            } break;
            case VIEW: {
                queryString += "&udatasi=" + URLEncoder.encode(this.ext_mbaf);
                queryString += "&udatatt=2";
                queryString += "&udatapg=" + URLEncoder.encode(this.class_name);
            } break;
            case PURCHASE: {
                queryString += "&udataci=" + URLEncoder.encode(this.product_mbid);
                queryString += "&udatasi=" + URLEncoder.encode(this.ext_mbaf);
                queryString += "&udatatt=3";
                queryString += "&udatapc=" + URLEncoder.encode(this.product_code);
                queryString += "&udatapn=" + URLEncoder.encode(this.product_name);
                queryString += "&udatapr=" + this.product_price;
            } break;
            case USER: {
                queryString += "&udatatt=4";
                queryString += "&udatasi=" + URLEncoder.encode(this.ext_mbaf);
                queryString += "&udatadi=" + URLEncoder.encode(this.usr_data_id);
                queryString += "&udatasx=" + URLEncoder.encode(this.usr_data_sex);
                queryString += "&udatabm=" + URLEncoder.encode(this.usr_data_birth_m);
                queryString += "&udataar=" + URLEncoder.encode(this.usr_data_area);
                queryString += "&udatama=" + URLEncoder.encode(this.usr_data_married);
                queryString += "&udatach=" + URLEncoder.encode(this.usr_data_children);
                queryString += "&udatao1=" + URLEncoder.encode(this.usr_data_option1);
                queryString += "&udatao2=" + URLEncoder.encode(this.usr_data_option2);
                queryString += "&udatao3=" + URLEncoder.encode(this.usr_data_option3);
            } break;
        }
        
        return queryString;
    }

    /**
     * トラッキング URL 追加
     * 
     * @param type 種目
     */
    private void addTrack(Updata.TrackType type) {
        // ユーザー同意前では、INSTALLのみ処理実行
        if (type != TrackType.INSTALL && "".equals(this.app_uid) && "".equals(this.adid)) return;
        
        // Reached for every INSTALL, and for other types only when app_uid or adid is non-empty.
        // The full URL and the type go to the server queue.
        UPDTrackLog log = new UPDTrackLog(this.url(type), type);
        this.server.addLog(log);
    }
    
    /**
     * インストールURL
     * 
     * @return インストール用URL
     */
    public String installUrl() {
        // Uses the install endpoint with the INSTALL query, then appends udataus and udataal. If
        // setUrlScheme and setAutoAppLaunch were never called, both are sent empty.
        String url = "";
        switch (runMode) {
        case PRODUCTION: {
            url = UPD_INSTALL_URL;
        } break;
        case TEST: {
            url = UPD_TEST_INSTALL_URL;
        } break;
        case DEVELOPMENT: {
            url = UPD_DEVELOPMENT_INSTALL_URL;
        } break;
        }
        url = url + queryString(TrackType.INSTALL);
        url = url + "&udataus=" + URLEncoder.encode(this.url_scheme);
        url = url + "&udataal=" + URLEncoder.encode(this.app_launch);

        return url;
    }
    
    /**
     * UUID取得可否処理
     */
    private void permissionUuid() {
        // With UUID use switched off, the refusal is recorded in UPD_USE_UUID, and events are
        // queued without app_uid, so LAUNCH needs a non-empty adid.
        if (!this.use_uuid) {
            SharedPreferences.Editor editor = this.pref.edit();
            editor.putBoolean("UPD_USE_UUID", this.use_uuid);
            editor.commit();
            this.addTrack(Updata.TrackType.INSTALL);
            this.addTrack(Updata.TrackType.LAUNCH);
        }
        else 
        {
            if (this.show_uuid_alert) {
                // Runs on the main thread through the handler. this.context must be able to host a
                // dialog, and init supplies the Activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setTitle(uuid_title);
                builder.setMessage(uuid_message);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SharedPreferences.Editor editor = Updata.this.pref.edit();
                        editor.putBoolean("UPD_USE_UUID", true);
                        editor.commit();
                        // UPD_USE_UUID is committed as true before uuid() runs, because uuid()
                        // returns "" while that flag is false.
                        Updata.this.app_uid = Updata.this.uuid();
                        Updata.this.addTrack(Updata.TrackType.INSTALL);
                        Updata.this.addTrack(Updata.TrackType.LAUNCH);
                    }
                });
                builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id) 
                    {
                        SharedPreferences.Editor editor = Updata.this.pref.edit();
                        editor.putBoolean("UPD_USE_UUID", false);
                        editor.commit();
                        // On refusal, app_uid stays empty. INSTALL is always queued, and LAUNCH
                        // only if adid is non-empty.
                        Updata.this.addTrack(Updata.TrackType.INSTALL);
                        Updata.this.addTrack(Updata.TrackType.LAUNCH);
                        dialog.cancel();
                    }
                });

                // アラートの表示
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
            else
            {
                // No dialog: use_uuid is true on this branch, so the flag is stored as true and
                // uuid() returns a restored or new identifier.
                SharedPreferences.Editor editor = this.pref.edit();
                editor.putBoolean("UPD_USE_UUID", this.use_uuid);
                editor.commit();
                this.app_uid = this.uuid();
                this.addTrack(Updata.TrackType.INSTALL);
                this.addTrack(Updata.TrackType.LAUNCH);
            }
        }
    }
    
    /**
     * ブラウザ起動
     */
    public void launchBrowser(String url) {
        // The Boolean flag is unboxed here; when false, the URL is ignored. Otherwise it opens
        // through an ACTION_VIEW intent on the stored context.
        if (this.getShowBrowser())
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            this.context.startActivity(intent);
        }
    }

}
