/*
 * Hosts a web app inside a WebView and turns page links that contain marker strings into native
 * actions: purchases, store and browser launches, tweets, mail, rewarded ads and update prompts.
 * The host activity calls initialize, which sets up billing and, after a short delay and a
 * progress dialog, registers this view for the configuration JSON. onJsonSuccess stores that JSON
 * in mJson, adds the JavaScript bridge, loads the start page and checks for a notice update. From
 * then on, routing in CustomWebViewClient, the tab URLs and the payment URLs all read their
 * strings from mJson through constData keys. Page loads go through loadUrlWithHeader, which shows
 * a progress dialog that onPageFinished or onReceivedError hides. Five tab views from the activity
 * layout are enabled per URL by checkTabEnable, and disableTouch and enableTouch save and restore
 * their states around billing.
 */
package jp.co.evrevan.utility.ore_library;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.lanrotec.sunsoft.lib.LibDialog;
import jp.co.evrevan.framework.MobaFrameworkException;
import jp.co.evrevan.framework.MobaFrameworkLib;
import jp.co.evrevan.framework.payment.FWPurchaseData;
import jp.co.evrevan.utility.R;
import jp.co.evrevan.utility.application.Version;
import jp.co.evrevan.utility.dialog.SimpleAlertDialog;
import jp.co.evrevan.utility.dialog.SimpleProgressDialog;
import jp.co.evrevan.utility.log.DLog;
import jp.co.evrevan.utility.ore_library.amazon.KindleBilling;
import jp.co.evrevan.utility.ore_library.google.TapjoyMager;
import jp.co.evrevan.utility.view.DetectionKeyboardRelativeLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view is its own listener for the JSON load, billing start and finish, alert dialog buttons
 * and soft keyboard visibility, so all of those subsystems call back into this one instance and
 * share its fields.
 */
public class CustomWebView extends WebView implements OreApplicationBase.JsonResultCallback, Billing.BillingCallback, SimpleAlertDialog.SimpleAlertDialogCallback, DetectionKeyboardRelativeLayout.KeyboardListener {
    
    /**
     * Tags passed to SimpleAlertDialog.showAlert; onPositiveButton compares against them to pick
     * the branch, and any other tag is handed on to mBilling.
     */
    private static final String TAG_FOR_FORCE_UPDATE = "forceUpdateTag";
    private static final String TAG_FOR_NOTICE_UPDATE = "noticeUpdateTag";
    private static final String TAG_FOR_CONNECTION_FAILURE = "connectionFailureTag";
    private static final String TAG_FOR_DOWNLOAD_IMAGE = "downloadImageTag";
    private static final String TITLE_FOR_FORCE_UPDATE = "バージョンアップが必要です";
    private static final String TITLE_FOR_NOTICE_UPDATE = "お知らせ";
    private static final String TITLE_FOR_CONNECTION_FAILURE = "通信に失敗しました";
    /**
     * The image-save dialog is shown with a message and no title.
     */
    private static final String TITLE_FOR_DOWNLOAD_IMAGE = null;
    private static final String MESSAGE_FOR_DOWNLOAD_START = "ダウンロードを開始しました";
    private static final String OK_BUTTON_FOR_UPDATE = "確認";
    private static final String CANCEL_BUTTON_FOR_UPDATE = "キャンセル";
    private static final String OK_BUTTON_FOR_DOWNLOAD_IMAGE = "はい";
    private static final String CANCEL_BUTTON_FOR_DOWNLOAD_IMAGE = "いいえ";
    private static final String OK_BUTTON_FOR_CONNECTION_FAILURE = "再試行";
    private static final String CANCEL_BUTTON_FOR_CONNECTION_FAILURE = "キャンセル";
    private static final String MESSAGE_FOR_CONNECTION_FAILURE = "通信状態を確認してください";
    private static final String MESSAGE_FOR_DOWNLOAD_IMAGE = "画像を保存しますか？";
    /**
     * The same tag is used by every show and hide call, so each hide targets the single progress
     * dialog whichever load opened it.
     */
    private static final String PROGRESS_DIALOG_TAG = "progress_dialog_tag";

    /**
     * Milliseconds waited off the UI thread before the tab bar is hidden or shown after a keyboard
     * change.
     */
    protected static final int DELAY_TIME_FOR_TAB_ON_KEYBOARD_MOVE = 100;

    /**
     * The constructors only pass through; setup happens in initialize and in onAttachedToWindow.
     */
    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context) {
        super(context);
    }

    /**
     * Called by the activity with its activity result; mBilling reads the purchase result, and the
     * callback then loads the success or cancel URL from the payment object in mJson.
     */
    public void fromPaymentIntent(int requestCode, int resultCode, Intent data) {
        DLog.d();
        mBilling.fromPaymentIntent(requestCode, resultCode, data, new Billing.PaymentCallback() {
            @Override
            public void onSuccess(FWPurchaseData purchaseData) {
                try {
                    String url = mJson.getJSONObject(constData.JSON_PAYMENT_URL()).getString(constData.JSON_PAYMENT_SUCCESS());

                    Map<String, String> hash = new HashMap<String, String>();
                    // An order id that is null or empty is replaced by the purchase token, so the
                    // success page gets the token instead.
                    String orderId = purchaseData.orderId();
                    if (orderId == null || orderId.length() <= 0) {
                        orderId = purchaseData.purchaseToken();
                    }
                    hash.put(constData.PAYMENT_ID_FOR_PAYMENT_SUCCESS(), orderId);
                    // Appends the id as a query parameter, e.g. a success URL '/ok' with one entry
                    // becomes '/ok?<key>=<id>'.
                    loadUrlWithHeader(url, hash);
                } catch (JSONException e) {
                    // A missing payment URL key in the JSON leaves the current page as it is.
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
                try {
                    String url = mJson.getJSONObject(constData.JSON_PAYMENT_URL()).getString(constData.JSON_PAYMENT_CANCEL());
                    loadUrlWithHeader(url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The reload goes through the overridden reload below, so it also shows the loader and uses
     * MobaFrameworkLib.
     */
    public void clearCacheAndReload() {
        clearCache();
        reload();
    }

    public void clearCache() {
        // Passing true also removes the disk cache files, not only the in-memory cache.
        clearCache(true);
    }

    /**
     * Re-requests the current URL through loadUrlWithHeader instead of WebView's own reload;
     * posting it to the view queue lets callers on other threads, such as the JavaScript bridge,
     * use this, since getUrl and loading must run on the UI thread. A null URL only logs.
     */
    @Override
    public void reload() {
        post(new Runnable() {
            public void run() {
                String url = getUrl();
                if (url != null) {
                    loadUrlWithHeader(url);
                } else {
                    Log.d("reload", "url is null");
                }
            }
        });
    }

    /**
     * Ordinary loadUrl calls, including the one in toTweet, go through loadUrlWithHeader;
     * super_loadUrl is the way around it.
     */
    @Override
    public void loadUrl(String url) {
        loadUrlWithHeader(url);
    }

    /**
     * Calls WebView's own loadUrl with no loader and no MobaFrameworkLib; createTapjoyLink uses it
     * to run javascript: URLs.
     */
    public void super_loadUrl(String url) {
        super.loadUrl(url);
    }

    /**
     * Back is consumed here and turned into toBack, even when there is no history, so the event
     * does not reach the default key handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            toBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Lifecycle hooks called by the host activity; the sound bridge is created in initializeView,
     * hence the null checks.
     */
    public void onResumeView() {
        mBilling.onResumeView();
        if (mJavaScriptSoundIF != null) {
            mJavaScriptSoundIF.resume();
        }
    }

    public void onPauseView() {
        if (mJavaScriptSoundIF != null) {
            mJavaScriptSoundIF.pause();
        }
    }

    /**
     * destroy releases the BGM player and clears its name, so after a stop onResumeView finds no
     * player and BGM returns only when the page calls play again.
     */
    public void onStopView() {
        if (mJavaScriptSoundIF != null) {
            mJavaScriptSoundIF.destroy();
        }
    }

    // OreApplicationBase.JsonResultCallback
    @Override
    public void onJsonSuccess(JSONObject json) {
        // Runs when the configuration JSON arrives; clearing the failure flag makes tab 02 and the
        // retry button load pages instead of re-requesting the JSON, and later handlers read mJson
        // from here on.
        mIsJsonLoadFailure = false;
        mJson = json;

        // For the isKindele build the user id and the link bridge are skipped, so javaScript is
        // not set here and onPageFinished injects no link script.
        if (!constData.isKindele()) {
            // tapjoy
            String uid = MobaFrameworkLib.getInstance(getContext().getApplicationContext()).getUUID();
            // The id is registered only when the framework returns a non-empty UUID; a missing
            // tapjoy URL key is ignored.
            if (uid.length() > 0) {
                try {
                    TapjoyMager.setUserID(mJson.getString(constData.JSON_TAPJOY_URL()), uid, this);
                } catch (JSONException e) {

                }
            }

            // The bridge is exposed under the class name from the JSON; if either key is missing,
            // getString throws before the bridge is built and javaScript is left null.
            try {
                String classname = mJson.getString(constData.JSON_JS_CLASS());
                String function = mJson.getString(constData.JSON_TAPJOY_JS_FUNCTION());
                javaScript = new JavaScriptInterface(CustomWebView.this, classname);
                javaScript.setFunction(function);
                addJavascriptInterface(javaScript, classname);
            } catch (JSONException e) {
                javaScript = null;
            }
        }

        // Order: start page first, then the billing restore check, then the optional notice dialog
        // over the loading page.
        loadStartPage();
        restore();

        notifyUpdate();

    }

    /**
     * Marks the JSON as failed so the retry button and tab 02 re-request it rather than reloading
     * a page.
     */
    @Override
    public void onJsonFailed() {
        hideProgressDialog();
        mIsJsonLoadFailure = true;
        showRequestError();
    }

    /**
     * Buttons of the dialogs shown by this class come back by tag; tags not listed are passed to
     * mBilling, which also receives every neutral, negative and cancel event.
     */
    @Override
    public void onPositiveButton(String tag, Bundle params) {
        if (tag.equals(TAG_FOR_FORCE_UPDATE)) {
            // 強制アップデート時のOKボタン処理
            toUpdate();
        } else if (tag.equals(TAG_FOR_NOTICE_UPDATE)) {
            // お知らせアップデート時のOKボタン処理
            toUpdate();
        } else if (tag.equals(TAG_FOR_CONNECTION_FAILURE)) {
            // 通信失敗時のOKボタン処理
            if (mIsJsonLoadFailure) {
                reloadJson();
            } else if (mIsPageLoadFailure) {
                reload();
            }
        } else if (tag.equals(TAG_FOR_DOWNLOAD_IMAGE)) {
            // ダウンロード時のOKボタン処理
            mContextMenuListener.downloadImage(params);
        } else {
            mBilling.onPositiveButton(tag, params);
        }
    }

    @Override
    public void onNeutralButton(String tag, Bundle params) {
        mBilling.onNeutralButton(tag, params);
    }

    @Override
    public void onNegativeButton(String tag, Bundle params) {
        mBilling.onNegativeButton(tag, params);
    }

    @Override
    public void onCancel(String tag, Bundle params) {
        mBilling.onCancel(tag, params);
    }

    // Billing.BillingCallback
    @Override
    public void onBillingStart() {
        // Blocks page touches and tabs during a purchase; onBillingFinish undoes it, and the two
        // must pair up because disableTouch overwrites the saved tab states.
        disableTouch();
    }

    @Override
    public void onBillingFinish() {
        enableTouch();
    }

    // DetectionKeyboardRelativeLayout.KeyboardListener
    @Override
    public void onKeyboardShown() {
        // Waits in the background, then hides the tab bar in onPostExecute, which runs on the UI
        // thread as view changes require.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                jp.co.evrevan.utility.application.Thread.sleep(DELAY_TIME_FOR_TAB_ON_KEYBOARD_MOVE);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mLinearLayout.setVisibility(View.GONE);
            }
        }.execute();
    }

    // DetectionKeyboardRelativeLayout.KeyboardListener
    @Override
    public void onKeyboardHidden() {
        // Same delay, then shows the tab bar again.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                jp.co.evrevan.utility.application.Thread.sleep(DELAY_TIME_FOR_TAB_ON_KEYBOARD_MOVE);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mLinearLayout.setVisibility(View.VISIBLE);
            }
        }.execute();
    }

    /**
     * initializeView looks up views in the activity layout, so it runs on attach, when that layout
     * exists, rather than in a constructor; every attach runs it again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DLog.d();
        initializeView();
    }

    /**
     * The host must be an Activity whose layout holds tab01 to tab05,
     * detectionKeyboardRelativeLayout and tabLayout, or the casts and calls here fail.
     */
    protected void initializeView() {

        Activity host = (Activity) getContext();

        m01 = (TabImageView) host.findViewById(R.id.tab01);
        m01.setImageResource(constData.TabImage01());
        m01.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                to01();
            }
        });
        // Tab 02 alone starts enabled; while the JSON is missing, its handler to02 re-requests it,
        // and checkTabEnable sets all five once pages load.
        m01.setEnabled(false);

        m02 = (TabImageView) host.findViewById(R.id.tab02);
        m02.setImageResource(constData.TabImage02());
        m02.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                to02();
            }
        });

        m03 = (TabImageView) host.findViewById(R.id.tab03);
        m03.setImageResource(constData.TabImage03());
        m03.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                to03();
            }
        });
        m03.setEnabled(false);

        m04 = (TabImageView) host.findViewById(R.id.tab04);
        m04.setImageResource(constData.TabImage04());
        m04.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                to04();
            }
        });
        m04.setEnabled(false);

        m05 = (TabImageView) host.findViewById(R.id.tab05);
        m05.setImageResource(constData.TabImage05());
        m05.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                to05();
            }
        });
        m05.setEnabled(false);

        mDetectionKeyboardRelativeLayout = (DetectionKeyboardRelativeLayout) host.findViewById(R.id.detectionKeyboardRelativeLayout);
        mDetectionKeyboardRelativeLayout.setKeyboardListener(this);

        mLinearLayout = (LinearLayout) host.findViewById(R.id.tabLayout);

        // The sound bridge is reachable from page scripts as the global appsound, e.g.
        // appsound.play('name').
        mJavaScriptSoundIF = new JavaScriptSoundInterface(this);
        addJavascriptInterface(mJavaScriptSoundIF, "appsound");
    }

    /**
     * Called by WebViewActivity before the JSON arrives; it sets constData, mBilling and
     * mCustomTouchListener, which the tab, billing and lifecycle methods use.
     */
    public void initialize(WebViewActivity activity) {
        DLog.d();
        this.activity = activity;

        mApplicationContext = activity.getApplicationContext();

        constData = OreApplicationBase.instance(activity).constData;

        setWebViewClient(new CustomWebViewClient());
        mContextMenuListener = new CustomContextMenuListenere();
        setOnCreateContextMenuListener(mContextMenuListener);
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        // Cache size is chosen from the device memory class; see setPageCacheCapacity.
        setPageCacheCapacity(mApplicationContext);

        mCustomTouchListener = new CustomTouchListener();
        setOnTouchListener(mCustomTouchListener);

        // The isKindele build uses KindleBilling with its own payment callback, which also adds
        // isKindle=true to the success URL; the other build uses Billing and gets its results
        // through fromPaymentIntent.
        if (constData.isKindele()) {
            json_product_id = constData.JSON_PRODUCT_ID_KINDLE();

            mBilling = new KindleBilling(activity, MobaFrameworkLib.getInstance(mApplicationContext), this,
                    new Billing.PaymentCallback() {
                        @Override
                        public void onSuccess(FWPurchaseData purchaseData) {
                            try {
                                String url = mJson.getJSONObject(constData.JSON_PAYMENT_URL()).getString(
                                        constData.JSON_PAYMENT_SUCCESS());

                                Map<String, String> hash = new HashMap<String, String>();
                                // Here the order id is sent as it is, with no fallback to the
                                // purchase token.
                                hash.put(constData.PAYMENT_ID_FOR_PAYMENT_SUCCESS(), purchaseData.orderId());
                                hash.put("isKindle", "true");
                                loadUrlWithHeader(url, hash);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancel() {
                            try {
                                String url = mJson.getJSONObject(constData.JSON_PAYMENT_URL()).getString(
                                        constData.JSON_PAYMENT_CANCEL());
                                loadUrlWithHeader(url);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } else {
            json_product_id = constData.JSON_PRODUCT_ID();

            mBilling = new Billing(activity, MobaFrameworkLib.getInstance(mApplicationContext), this);
        }

        // Captured for the nested task, where this would refer to the AsyncTask.
        final CustomWebView self = this;

        // Waits 100 ms in the background, then a second task shows the progress dialog and
        // afterwards registers this view for the JSON result; the dialog stays until a page load
        // finishes or a failure hides it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                jp.co.evrevan.utility.application.Thread.sleep(100L);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        showProgressDialog();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Empty background step; the task only orders onPreExecute before
                        // onPostExecute, both on the UI thread.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        OreApplicationBase.instance(mApplicationContext).setJsonResultCallback(self);
                    }
                }.execute();
            }
        }.execute();
    }

    /**
     * Routes link clicks to native actions and keeps the loader and tab states in step with page
     * loads.
     */
    private class CustomWebViewClient extends WebViewClient {

        /**
         * Checks the URL against marker strings from mJson in a fixed order and runs the first
         * match, returning true so the WebView does not load it. The order matters when a URL has
         * several markers, e.g. one holding both the product key and the store marker becomes a
         * purchase.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DLog.d("intercept url is " + url);
            // A null URL is consumed and nothing loads.
            if (url == null) {
                return true;
            }

            // If any marker key is missing from the JSON, getString throws, every later check is
            // skipped, and the URL loads normally.
            try {
                // 通常の切り替えURL処理
                if (url.contains(mJson.getString(constData.JSON_PRODUCT_KEY())) && url.contains(mJson.getString(json_product_id))) {
                    // 購入処理
                    toPayment(url);
                    return true;
                } else if (url.contains(mJson.getString(constData.JSON_OPEN_STORE()))) {
                    // ストアを開く
                    toStore(url);
                    return true;
                } else if (url.contains(mJson.getString(constData.JSON_REVIEW()))) {
                    // ストアをレビュー
                    toReview();
                    return true;
                } else if (url.contains(mJson.getJSONObject(constData.JSON_TWITTER()).getString(constData.JSON_TWITTER_MESSAGE()))) {
                    // ツイート
                    toTweet(url);
                    return true;
                } else if (url.contains(mJson.getString(constData.JSON_OPEN_BROWSER()))) {
                    toBrowser(url);
                    return true;
                } else if (url.contains(mJson.getString(constData.JSON_LOBI_SDK_OPEN_CHAT()))) {
                    openOfficialCommunity();
                    return true;
                } else if (url.contains(mJson.getString(constData.JSON_FORCE_UPDATE())) && checkForceUpdate(url)) {
                    // 強制アップデート通知
                    notifyForceUpdate();
                    // The force-update branch is taken only when checkForceUpdate finds a newer
                    // version in the URL; otherwise the later checks still run.
                    return true;
                } else if (url.contains(constData.MAILTO_SCHEME())) {
                    // メール起動
                    toMail(url);
                    return true;
                } else if (url.contains(mJson.getString(constData.JSON_ADMOB_UNIT_ID()))
                        && url.contains(mJson.getString(constData.JSON_ADMOB_COUNT()))) {
                    // AdMobを表示
                    toAdMob(url);
                    return true;
                } else if (url.contains(mJson.getString(constData.JSON_CLEAR_CACHE()))) {
                    // キャッシュクリア
                    clearCache();
                }
            } catch (JSONException e) {
            }

            // Reached for unmatched URLs and for the clear-cache marker, which clears the cache
            // and still loads its URL; returning false lets the WebView load it, and the loader
            // shown here is hidden in onPageFinished or onReceivedError.
            showProgressDialog();
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            DLog.d("onPageStarted(). url is " + url);
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Hides the loader, updates the tabs for the finished URL and, when the bridge exists,
         * runs the link script again, since each new page needs its own call.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            DLog.d();
            hideProgressDialog();

            // タブ使用可否管理
            if (url == null) {
                return;
            }
            checkTabEnable(url);

            if (javaScript != null) {
                javaScript.createTapjoyLink();
            }

            System.gc();
        }

        /**
         * Also updates tab states when the history changes, so tabs follow back navigation as well
         * as new loads.
         */
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (url == null) {
                return;
            }

            super.doUpdateVisitedHistory(view, url, isReload);
            DLog.d();
            // タブ使用可否管理
            checkTabEnable(url);
        }

        /**
         * Sets the page-failure flag read by the retry button, then shows the connection dialog.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            DLog.d();
            mIsPageLoadFailure = true;
            hideProgressDialog();

            showRequestError();
        }
    }

    /**
     * Returning true from onTouch consumes the event before the WebView handles it, so while
     * disabled the page ignores touches.
     */
    private class CustomTouchListener implements View.OnTouchListener {
        private boolean mIsStopPropagation = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return mIsStopPropagation;
        }

        public void enable() {
            mIsStopPropagation = false;
        }

        public void disable() {
            mIsStopPropagation = true;
        }
    }

    /**
     * On a long press over an image with an http or https URL, asks whether to save it instead of
     * building a menu; other targets get no menu.
     */
    private class CustomContextMenuListenere implements View.OnCreateContextMenuListener {
        private static final String BUNDLE_URL = "CustomContextMenuListener.url";

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            WebView.HitTestResult result = ((WebView) v).getHitTestResult();
            if (result.getType() == WebView.HitTestResult.IMAGE_TYPE && URLUtil.isNetworkUrl(result.getExtra())) {
                Bundle params = new Bundle();
                params.putString(BUNDLE_URL, result.getExtra());

                SimpleAlertDialog.showAlert((FragmentActivity) CustomWebView.this.getContext(), TAG_FOR_DOWNLOAD_IMAGE, TITLE_FOR_DOWNLOAD_IMAGE,
                        MESSAGE_FOR_DOWNLOAD_IMAGE, OK_BUTTON_FOR_DOWNLOAD_IMAGE, CANCEL_BUTTON_FOR_DOWNLOAD_IMAGE, params);
            }
        }

        /**
         * Queues the image on the system DownloadManager into the public Downloads folder under
         * the name 'image' plus the time as yyyyMMddHHmmss, 14 digits, over Wi-Fi or mobile data.
         */
        public void downloadImage(Bundle params) {
            String url = params.getString(BUNDLE_URL);
            DLog.d("download image start. url is " + url);

            Date now = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            String fileText = "image" + format.format(now);
            DLog.d("download file name is " + fileText);
            
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(mApplicationContext.getResources().getString(constData.R_string_app_name()));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileText);

            // Adds the headers makeAccessHeaders returns to the download request.
            Map<String, String> hash = MobaFrameworkLib.getInstance(mApplicationContext).makeAccessHeaders();
            for (Map.Entry<String, String> e : hash.entrySet()) {
                request.addRequestHeader(e.getKey(), e.getValue());
            }

            DownloadManager dm = (DownloadManager) mApplicationContext.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);

            Toast.makeText(mApplicationContext, MESSAGE_FOR_DOWNLOAD_START, Toast.LENGTH_SHORT).show();
        }
    }

  
    /**
     * JavaScript bridge registered under a name from the JSON; the name is kept so the injected
     * script can call back into tapjoyOffersOpen through it.
     */
    public class JavaScriptInterface {
        private CustomWebView view;
        private String name;
        private String function;

        public JavaScriptInterface(CustomWebView view, String name) {
            this.view = view;
            this.name = name;
            this.function = null;
        }

        public void setFunction(String function) {
            this.function = function;
        }

        /**
         * Runs only after TapjoyMager reports init and a function name was set.
         */
        public void createTapjoyLink() {
            if (TapjoyMager.isInit() && function != null) {
                // For function f and bridge n the script is: if (typeof f == 'function')
                // {f('javascript:n.tapjoyOffersOpen();');}, so the page function gets a link URL
                // and nothing runs when the page lacks it.
                String script = "if (typeof " + function + " == 'function') {" + function + "('javascript:" + name + ".tapjoyOffersOpen();');}";
                super_loadUrl("javascript:" + script);
            }
        }

        @JavascriptInterface
        public void tapjoyOffersOpen() {
            TapjoyMager.offersOpen(view);
        }

        /**
         * Bridge calls run off the UI thread; CustomWebView.reload posts its work to the UI thread
         * itself.
         */
        @JavascriptInterface
        public void reload() {
            view.reload();
        }

        /**
         * clearHistory must run on the UI thread, so it is posted.
         */
        @JavascriptInterface
        public void clearHistory() {
            view.post(new Runnable() {
                public void run() {
                    view.clearHistory();
                }
            });
        }
    }

    /**
     * Plays one looping BGM track and one sound effect from raw resources named by page scripts;
     * the synchronized methods share the two players between bridge calls and the activity's
     * lifecycle calls.
     */
    public class JavaScriptSoundInterface {
        private MediaPlayer bgm_playing;
        private String bgm_name;
        private MediaPlayer se_playing;

        public JavaScriptSoundInterface(WebView view) {
            bgm_playing = null;
            bgm_name = null;

            se_playing = null;
        }

        @JavascriptInterface
        public void load(String bgms, HashMap<String, String> names) {
        }

        @JavascriptInterface
        public void setup() {
        }

        @JavascriptInterface
        public void play(String name) {
            play(name, 1.0f);
        }

        /**
         * With the name of the current track, only the volume is set and a stopped track restarts
         * from 0. A new name stops and releases the old track, then starts the new one looping;
         * e.g. play('a') then play('a', 0.5) keeps 'a' playing at half volume.
         */
        @JavascriptInterface
        public synchronized void play(String name, float volume) {
            if (name == null) {
                return;
            }

            if (name.equals(bgm_name)) {
                bgm_playing.setVolume(volume, volume);
                if (!bgm_playing.isPlaying()) {
                    bgm_playing.seekTo(0);
                    bgm_playing.start();
                }
            } else {
                stop();

                // getIdentifier returns 0 when no raw resource has that name; stop has already
                // run, so no BGM is left playing.
                int resid = getResources().getIdentifier(name, "raw", mApplicationContext.getPackageName());
                if (resid == 0) {
                    return;
                }

                bgm_playing = MediaPlayer.create(mApplicationContext, resid);
                bgm_playing.setLooping(true);
                bgm_playing.setVolume(volume, volume);
                bgm_playing.start();

                // The name is recorded last, after the player is created and started.
                bgm_name = name;
            }
        }

        @JavascriptInterface
        public void load(String bgm, HashMap<String, String> names, HashMap<String, String> volumes) {
        }

        /**
         * Restarts the current track from 0 only when the name matches it; other names and a
         * missing player are ignored.
         */
        @JavascriptInterface
        public synchronized void replay(String name) {
            if (bgm_playing != null) {
                if (name != null && name.equals(bgm_name)) {
                    bgm_playing.pause();
                    bgm_playing.seekTo(0);
                    bgm_playing.start();
                }
            }
        }

        /**
         * Releases the player and clears the name, so the next play of the same name creates a new
         * player.
         */
        @JavascriptInterface
        public synchronized void stop() {
            if (bgm_playing != null) {
                bgm_playing.pause();
                bgm_playing.release();
                bgm_playing = null;

                bgm_name = null;
            }
        }

        /**
         * Called from onPauseView; keeps the BGM player for resume but stops and releases any
         * sound effect.
         */
        public synchronized void pause() {
            if (bgm_playing != null) {
                bgm_playing.pause();
            }

            stopse();
        }

        /**
         * BGM restarts from the beginning, not from where it paused.
         */
        public synchronized void resume() {
            if (bgm_playing != null) {
                bgm_playing.seekTo(0);
                bgm_playing.start();
            }
        }

        public synchronized void destroy() {
            stop();
        }

        /**
         * One effect plays at a time: the previous one is stopped and released first.
         */
        @JavascriptInterface
        public synchronized void se(String name) {
            stopse();

            // An unknown name returns with no effect playing.
            int resid = getResources().getIdentifier(name, "raw", mApplicationContext.getPackageName());
            if (resid == 0) {
                return;
            }

            // MediaPlayer.create returns null when it fails, and the exception from start is
            // caught, so the call then plays nothing.
            try {
                se_playing = MediaPlayer.create(mApplicationContext, resid);
                se_playing.start();
            } catch (Exception e) {

            }

        }

        /**
         * stop is called only while playing, but release runs whenever a player exists, so a
         * finished effect is freed too.
         */
        @JavascriptInterface
        public synchronized void stopse() {
            if (se_playing != null) {
                if (se_playing.isPlaying()) {
                    se_playing.stop();
                }
                se_playing.release();
                se_playing = null;
            }
        }
    }

    private CustomTouchListener mCustomTouchListener = null;
    private CustomContextMenuListenere mContextMenuListener = null;

    /**
     * Set by initialize; used for tweets and the rewarded ad calls.
     */
    protected WebViewActivity activity = null;

    /**
     * Set in onJsonSuccess; null for the isKindele build or when the JSON lacks the bridge keys.
     */
    private JavaScriptInterface javaScript;

    protected Context mApplicationContext = null;

    /**
     * Billing or KindleBilling, chosen in initialize; needed before onResumeView, restore and the
     * dialog callbacks.
     */
    protected Billing mBilling = null;

    /**
     * Tab views from the host layout; m01 goes back, m02 to m05 load tab URLs from the JSON.
     */
    protected TabImageView m01 = null;
    protected TabImageView m02 = null;
    protected TabImageView m03 = null;
    protected TabImageView m04 = null;
    protected TabImageView m05 = null;

    /**
     * Tab states saved by disableTouch and put back by enableTouch.
     */
    protected boolean mIs01Enabled = false;
    protected boolean mIs02Enabled = false;
    protected boolean mIs03Enabled = false;
    protected boolean mIs04Enabled = false;
    protected boolean mIs05Enabled = false;

    protected DetectionKeyboardRelativeLayout mDetectionKeyboardRelativeLayout = null;
    protected LinearLayout mLinearLayout = null;

    protected JavaScriptSoundInterface mJavaScriptSoundIF;

    /**
     * Configuration JSON; null until onJsonSuccess, read by the routing, tab, payment and update
     * methods.
     */
    protected JSONObject mJson = null;
    /**
     * JSON key of the product-id marker, which differs for the isKindele build; used in the
     * purchase check and toPayment.
     */
    private String json_product_id;
    /**
     * Starts true so that, before any JSON arrives, tab 02 and the retry button request the JSON.
     */
    private boolean mIsJsonLoadFailure = true;
    /**
     * Set when a page fails to load; read by the retry button when the JSON has loaded.
     */
    private boolean mIsPageLoadFailure = false;

    protected ConstData constData = null;

    protected RewardedAd rewardedAd = null;

    /**
     * Calls WebSettings.setPageCacheCapacity by reflection; if the method is not found the
     * exception is printed and the default stays.
     */
    private void setPageCacheCapacity(Context context) {
        // WebViewのキャッシュ容量変更
        int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // More than 16 MB of memory class gives 5 pages, otherwise 1; e.g. 16 gives 1 and 32 gives
        // 5.
        int CACHE_CAPACITY = memoryClass > 16 ? 5 : 1;
        try {
            WebSettings settings = this.getSettings();
            Method m = WebSettings.class.getDeclaredMethod("setPageCacheCapacity",
                    new Class[] { Integer.TYPE });
            m.invoke(settings, CACHE_CAPACITY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The loader is shown only when there is history to go back to; onPageFinished hides it.
     */
    protected void toBack() {
        if (canGoBack()) {
            showProgressDialog();
            goBack();
        }
    }

    /**
     * Tab 01 acts as a back button; checkTabEnable enables it only when canGoBack is true.
     */
    protected void to01() {
        toBack();
    }

    /**
     * While the JSON is missing or failed no tab URL can be read, so tab 02 retries loading the
     * JSON.
     */
    protected void to02() {
        if (mIsJsonLoadFailure) {
            reloadJson();
        } else {
            loadUrlWithHeader(getTabUrl(constData.JSON_TAB_02()));
        }
    }

    /**
     * getTabUrl returns null for a missing key, and loadUrlWithHeader then does nothing.
     */
    protected void to03() {
        loadUrlWithHeader(getTabUrl(constData.JSON_TAB_03()));
    }

    protected void to04() {
        loadUrlWithHeader(getTabUrl(constData.JSON_TAB_04()));
    }

    protected void to05() {
        loadUrlWithHeader(getTabUrl(constData.JSON_TAB_05()));
    }

    /**
     * Shows the loader and asks OreApplicationBase to fetch the JSON again; the result comes to
     * onJsonSuccess or onJsonFailed.
     */
    private void reloadJson() {
        showProgressDialog();
        OreApplicationBase.instance(mApplicationContext).setupJsonData();
    }

    /**
     * Path for page loads: shows the loader, then has MobaFrameworkLib.loadWebView load the URL; a
     * null URL is ignored and a framework exception is printed.
     */
    private void loadUrlWithHeader(String url) {
        DLog.d("Load url is " + url);
        if (url != null) {
            try {
                showProgressDialog();
                MobaFrameworkLib.getInstance(mApplicationContext).loadWebView(this, url);
            } catch (MobaFrameworkException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends params as a query, using '&' if the URL already has '?', else '?', then key=value
     * pairs joined by '&'. E.g. '/p?a=1' with {id: X} gives '/p?a=1&id=X'. A null map leaves the
     * URL unchanged, and the pair order follows the HashMap iteration order.
     */
    private void loadUrlWithHeader(String url, Map<String, String> params) {
        if (params != null) {
            if (url.contains("?")) {
                url = url.concat("&");
            } else {
                url = url.concat("?");
            }

            int count = 0;
            for (Map.Entry<String, String> e : params.entrySet()) {
                url = url.concat(e.getKey() + "=" + e.getValue());
                // The counter leaves no '&' after the last pair; an empty map leaves the URL
                // ending in '?' or '&'.
                if (++count != params.size()) {
                    url = url.concat("&");
                }
            }
        }
        loadUrlWithHeader(url);
    }

    /**
     * Reads the tab URL from the object under JSON_TAB_URL; a missing key returns null.
     */
    private String getTabUrl(String tab) {
        String RetValue = null;
        try {
            RetValue = mJson.getJSONObject(constData.JSON_TAB_URL()).getString(tab);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RetValue;
    }

    private void loadStartPage() {
        DLog.d();
        try {
            loadUrlWithHeader(mJson.getString(constData.JSON_START_URL()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void restore() {
        mBilling.restoreCheck();
    }

    /**
     * The product id is the query parameter named by the JSON's product-id value; e.g. if that
     * value is 'pid', '...?pid=gem100' starts billing for gem100, and a missing parameter passes
     * null.
     */
    private void toPayment(String url) {
        DLog.d("to payment. url is " + url);
        Map<String, String> obj = urlToMap(url);
        try {
            String product_id = obj.get(mJson.getString(json_product_id));
            
            mBilling.toPaymentIntent(product_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The app id is the query parameter named by the JSON_OPEN_STORE value, and the store URI is
     * MARKET_URI_BASE followed by that id.
     */
    private void toStore(String url) {
        DLog.d();
        Map<String, String> obj = urlToMap(url);
        try {
            String id = obj.get(mJson.getString(constData.JSON_OPEN_STORE()));
            DLog.d("applicationID to store is " + id);
            jp.co.evrevan.utility.application.Intent.toStoreByURI(getContext(), constData.MARKET_URI_BASE() + id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The target URL is the query parameter named by the JSON_OPEN_BROWSER value; urlToMap has
     * already decoded it before it is opened outside the app.
     */
    private void toBrowser(String url) {
        DLog.d("url to browser is " + url);
        Map<String, String> obj = urlToMap(url);
        String target_url = null;
        try {
            target_url = obj.get(mJson.getString(constData.JSON_OPEN_BROWSER()));
            DLog.d("url to browser is " + target_url);
            jp.co.evrevan.utility.application.Intent.toBrowser(getContext(), target_url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void toMail(String url) {
        jp.co.evrevan.utility.application.Intent.toMail(getContext(), url);
    }

    /**
     * Message and image URL are query parameters named by values in the JSON_TWITTER object; a
     * missing one is left null. After a tweet and OK, the page loads the URL from the
     * JSON_TWITTER_SUCCESS_URL parameter, if present.
     */
    private void toTweet(String url) {
        DLog.d();
        // final because the tweet callback reads it later for the success URL.
        final Map<String, String> obj = urlToMap(url);

        String message = null;
        try {
            message = obj.get(mJson.getJSONObject(constData.JSON_TWITTER()).getString(constData.JSON_TWITTER_MESSAGE()));
        } catch (Exception e) {

        }

        String imageUrl = null;
        try {
            imageUrl = obj.get(mJson.getJSONObject(constData.JSON_TWITTER()).getString(constData.JSON_TWITTER_IMAGE_URL()));
        } catch (Exception e) {

        }

        DLog.d("tweet message is " + message);
        // Error and success are both shown in an OK dialog; only the success dialog's OK goes on
        // to a new page.
        activity.tweet(message, imageUrl, new TwitterManager.TwitterCallBack() {
            @Override
            public void onError(Exception e, String title, String message) {
                e.printStackTrace();
                LibDialog.showDialog(activity, title, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, null, "OK", null, null);
            }

            @Override
            public void onTweeted(String message) {
                LibDialog.showDialog(activity, "ツイートしました。", message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String next_url = null;
                        try {
                            next_url = obj.get(mJson.getJSONObject(constData.JSON_TWITTER()).getString(constData.JSON_TWITTER_SUCCESS_URL()));
                        } catch (JSONException e) {

                        }

                        if (next_url != null) {
                            loadUrl(next_url);
                        }
                    }
                }, null, "OK", null, null);
            }
        });
    }

    /**
     * Opens this app's own store page from MARKET_URI_BASE and the package name; toReview reuses
     * it.
     */
    private void toUpdate() {
        DLog.d();
        jp.co.evrevan.utility.application.Intent.toStoreByURI(getContext(), constData.MARKET_URI_BASE() + getContext().getPackageName());
    }

    private void toReview() {
        DLog.d();
        toUpdate();
    }

    /**
     * Parses only the query part into name to decoded value, with the last of a repeated name
     * winning. E.g. '...?a=1&b=&c=x%20y' gives {a=1, c=x y}. A URL with no query makes getQuery
     * return null, and that or a malformed URL gives an empty map.
     */
    private Map<String, String> urlToMap(String url) {
        Map<String, String> data = new HashMap<String, String>();
        try {
            String[] params = (new URL(url)).getQuery().split("&");
            for (String text : params) {
                String[] str = text.split("=");
                // A pair needs a non-empty name and value; in 'a=b=c' only 'b' is kept, since
                // split gives three parts.
                if (str.length >= 2 && str[0].length() != 0 && str[1].length() != 0) {
                    data.put(str[0], URLDecoder.decode(str[1], "UTF8"));
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * True only when Version.compare with the JSON notice version first and the installed
     * versionName second returns GREATER.
     */
    private boolean checkNotificationyUpdate() {
        boolean retValue = false;

        try {
            String version = jp.co.evrevan.utility.application.Package.info(mApplicationContext).versionName;
            Version.COMPARE compare = Version.compare(mJson.getString(constData.JSON_NOTICE_UPDATE()), version);
            if (compare == Version.COMPARE.GREATER) {
                retValue = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retValue;
    }

    /**
     * The version checked comes from the URL's query parameter named by the JSON_FORCE_UPDATE
     * value, not from the JSON itself.
     */
    private boolean checkForceUpdate(String url) {
        boolean retValue = false;

        try {
            String version = jp.co.evrevan.utility.application.Package.info(mApplicationContext).versionName;
            Map<String, String> params = urlToMap(url);
            // The argument order matches checkNotificationyUpdate, so both treat GREATER the same
            // way.
            Version.COMPARE compare = Version.compare(params.get(mJson.getString(constData.JSON_FORCE_UPDATE())), version);
            if (compare == Version.COMPARE.GREATER) {
                retValue = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retValue;
    }

    /**
     * Shows a notice whose OK opens the store; a missing message key shows an empty message.
     */
    private void notifyUpdate() {
        if (!checkNotificationyUpdate()) {
            return;
        }
        String message = "";
        try {
            message = mJson.getString(constData.JSON_NOTICE_UPDATE_MESSAGE());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // お知らせアップデートダイアログを表示
        SimpleAlertDialog.showAlert((FragmentActivity) getContext(), TAG_FOR_NOTICE_UPDATE, TITLE_FOR_NOTICE_UPDATE, message, OK_BUTTON_FOR_UPDATE, CANCEL_BUTTON_FOR_UPDATE,
                null);
    }

    /**
     * Same dialog kind as the notice, with its own tag and title; its OK also opens the store.
     */
    private void notifyForceUpdate() {
        String message = "";
        try {
            message = mJson.getString(constData.JSON_FORCE_UPDATE_MESSAGE());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 強制アップデートダイアログを表示
        SimpleAlertDialog.showAlert((FragmentActivity) getContext(), TAG_FOR_FORCE_UPDATE, TITLE_FOR_FORCE_UPDATE, message,
                OK_BUTTON_FOR_UPDATE, CANCEL_BUTTON_FOR_UPDATE, null);
    }

    // なんちゃって逆カテゴリー処理
    // タブ使用可否管理
    protected void checkTabEnable(String url) {
        // Each of tabs 02 to 05 has a JSON list of URL substrings that disable it, and the 'all'
        // list disables all four. E.g. with 03 = ['/shop'] and all = [], URL '/shop/top' turns tab
        // 03 off and keeps 02, 04 and 05 on. A missing list throws after tab 01 is set, leaving 02
        // to 05 unchanged.
        DLog.d("Url on tab enabled is " + url);
        try {
            m01.setEnabled(canGoBack());
            JSONObject disabled = mJson.getJSONObject(constData.JSON_TAB_DISABLED());
            JSONArray disabled_all = disabled.getJSONArray(constData.JSON_TAB_ALL());
            JSONArray disabled_02 = disabled.getJSONArray(constData.JSON_TAB_02());
            JSONArray disabled_03 = disabled.getJSONArray(constData.JSON_TAB_03());
            JSONArray disabled_04 = disabled.getJSONArray(constData.JSON_TAB_04());
            JSONArray disabled_05 = disabled.getJSONArray(constData.JSON_TAB_05());

            boolean is_02_enable = true;
            for (int i = 0; i < disabled_02.length(); ++i) {
                // Empty entries are skipped, since every URL contains the empty string and would
                // disable the tab.
                if (disabled_02.getString(i).length() != 0) {
                    if (url.contains(disabled_02.getString(i))) {
                        is_02_enable = false;
                        break;
                    }
                }
            }

            boolean is_03_enable = true;
            for (int i = 0; i < disabled_03.length(); ++i) {
                if (disabled_03.getString(i).length() != 0) {
                    if (url.contains(disabled_03.getString(i))) {
                        is_03_enable = false;
                        break;
                    }
                }
            }

            boolean is_04_enable = true;
            for (int i = 0; i < disabled_04.length(); ++i) {
                if (disabled_04.getString(i).length() != 0) {
                    if (url.contains(disabled_04.getString(i))) {
                        is_04_enable = false;
                        break;
                    }
                }
            }

            boolean is_05_enable = true;
            for (int i = 0; i < disabled_05.length(); ++i) {
                if (disabled_05.getString(i).length() != 0) {
                    if (url.contains(disabled_05.getString(i))) {
                        is_05_enable = false;
                        break;
                    }
                }
            }

            // The 'all' list runs last and overrides the per-tab results.
            for (int i = 0; i < disabled_all.length(); ++i) {
                if (disabled_all.getString(i).length() != 0) {
                    if (url.contains(disabled_all.getString(i))) {
                        is_02_enable = false;
                        is_03_enable = false;
                        is_04_enable = false;
                        is_05_enable = false;
                        break;
                    }
                }
            }

            m02.setEnabled(is_02_enable);
            m03.setEnabled(is_03_enable);
            m04.setEnabled(is_04_enable);
            m05.setEnabled(is_05_enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showRequestError() {
        SimpleAlertDialog.showAlert((FragmentActivity) getContext(), TAG_FOR_CONNECTION_FAILURE, TITLE_FOR_CONNECTION_FAILURE, MESSAGE_FOR_CONNECTION_FAILURE,
                OK_BUTTON_FOR_CONNECTION_FAILURE, CANCEL_BUTTON_FOR_CONNECTION_FAILURE, null);
    }

    private void showProgressDialog() {
        SimpleProgressDialog.show((FragmentActivity) getContext(), PROGRESS_DIALOG_TAG);
    }

    private void hideProgressDialog() {
        SimpleProgressDialog.hide((FragmentActivity) getContext(), PROGRESS_DIALOG_TAG);
    }

    /**
     * Saves each tab's state before disabling it, so enableTouch restores the states from before
     * billing.
     */
    protected void disableTouch() {
        mCustomTouchListener.disable();

        mIs01Enabled = m01.isEnabled();
        mIs02Enabled = m02.isEnabled();
        mIs03Enabled = m03.isEnabled();
        mIs04Enabled = m04.isEnabled();
        mIs05Enabled = m05.isEnabled();

        m01.setEnabled(false);
        m02.setEnabled(false);
        m03.setEnabled(false);
        m04.setEnabled(false);
        m05.setEnabled(false);
    }

    protected void enableTouch() {
        mCustomTouchListener.enable();

        m01.setEnabled(mIs01Enabled);
        m02.setEnabled(mIs02Enabled);
        m03.setEnabled(mIs03Enabled);
        m04.setEnabled(mIs04Enabled);
        m05.setEnabled(mIs05Enabled);
    }

    /**
     * Message and optional title are UTF-8 encoded and added with '&', so the JSON error URL must
     * already have a query. Any failure, including a missing key, loads nothing.
     */
    protected void toErrorPage(String message, String title) {
        try {
            String url = mJson.getString(constData.JSON_ERROR_URL());
            url += "&message=" + URLEncoder.encode(message, "UTF-8");
            if (title != null) {
                url += "&errTitle=" + URLEncoder.encode(title, "UTF-8");
            }
            loadUrlWithHeader(url);
        } catch (Exception e) {

        }
    }

    /**
     * Unit id and count come from the URL's query parameters and the reward URL from the JSON. If
     * the activity's ad setup had not completed, it is retried first with the loader shown, and
     * the ad follows only on success.
     */
    protected void toAdMob(String url) {
        final Map<String, String> obj = urlToMap(url);

        final String unit_id;
        final String count;
        final String reword_url;
        try {
            unit_id = obj.get(mJson.getString(constData.JSON_ADMOB_UNIT_ID()));
            count = obj.get(mJson.getString(constData.JSON_ADMOB_COUNT()));
            // obj.get returns null for a missing parameter without throwing; only a missing JSON
            // key reaches the catch.
            reword_url = mJson.getString(constData.JSON_ADMOB_REWORD_URL());
        } catch (Exception e) {
            toErrorPage(e.getMessage(), "初期化に失敗しました");
            return;
        }

        if (!activity.adMobIsInit()) {
            // 起動時に初期化が失敗していたらここで初期化トライ
            showProgressDialog();

            activity.adMobInit(new OreAdMobCallBack() {
                @Override
                public void ok() {
                    showAdMob(unit_id, count, reword_url);
                }

                @Override
                public void error(String message) {
                    hideProgressDialog();
                    toErrorPage(message, null);
                }
            });
            return;
        }

        showAdMob(unit_id, count, reword_url);
    }

    /**
     * The count is appended as '&count=', e.g. reward URL '/r?x=1' and count 3 load
     * '/r?x=1&count=3' once the user earns the reward.
     */
    protected void showAdMob(final String unit_id, final String count, final String reword_url) {
        final String url = reword_url + "&count=" + count;
        RewardedAdCallback mRewardAdCallback = new RewardedAdCallback() {
            @Override
            public void onRewardedAdOpened() {
            }

            @Override
            public void onRewardedAdClosed() {
                hideProgressDialog();
            }

            @Override
            public void onUserEarnedReward(RewardItem reward) {
                loadUrlWithHeader(url);
            }

            @Override
            public void onRewardedAdFailedToShow(int errorCode) {
                hideProgressDialog();
                toErrorPage("再生に失敗しました code : " + errorCode, null);
            }
        };

        // The loader stays up while adMobRewardedAd reports the ad is showing and is hidden on
        // close or failure to show.
        if (activity.adMobRewardedAd(unit_id, mRewardAdCallback)) {
            showProgressDialog();
        } else {
            hideProgressDialog();
        }
    }

    /**
     * If the package and scheme from the JSON are both non-empty and that package has a launch
     * intent, the scheme URI is opened so the installed app handles it; otherwise, including on
     * any missing key, the web URL from the JSON is opened when non-empty.
     */
    public void openOfficialCommunity() {
        Context context = getContext();

        try {
            String pkg = mJson.getString(constData.JSON_OPEN_CHAT_PACKAGE());
            String uri = mJson.getString(constData.JSON_OPEN_CHAT_SCHEME());
            if (pkg.length() > 0 && uri.length() > 0) {
                if (context.getPackageManager().getLaunchIntentForPackage(pkg) != null) {
                    // アプリインストールありはアプリ起動に遷移
                    jp.co.evrevan.utility.application.Intent.toBrowser(context, uri);
                    return;
                }
            }
        } catch (Exception e) {
        }

        // アプリインストールが無い場合はwebへ
        try {
            String url = mJson.getString(constData.JSON_OPEN_CHAT_URL());
            if (url.length() > 0) {
                jp.co.evrevan.utility.application.Intent.toBrowser(context, url);
            }
        } catch (Exception e) {
        }
    }
}
