/*
 * Hosts the app's web view screen: it adds an Adjust JavaScript bridge to the web view, and passes
 * lifecycle, dialog-button, payment-result and new-intent events on to the web view and the
 * Twitter helper. It also runs AdMob consent. adMobInit fetches the consent status, shows a form
 * through _adMobStatusUpdate when the device is in the EEA or its location is unknown, and records
 * the result. adMobRewardedAd then uses that status to pick a personalized or non-personalized ad
 * request. oreAdMobCallBack holds the one pending consent caller until ok or error is reported,
 * after which it is cleared.
 */
package jp.co.evrevan.utility.ore_library;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.adjust.sdk.bridge.AdjustBridge;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.net.URL;

import jp.co.evrevan.utility.R;
import jp.co.evrevan.utility.device.Device;
import jp.co.evrevan.utility.dialog.SimpleAlertDialog;
import jp.co.evrevan.utility.log.DLog;
import jp.co.evrevan.utility.ore_library.google.TapjoyMager;

public class WebViewActivity extends InitializationCheckFragmentActivity implements SimpleAlertDialog.SimpleAlertDialogCallback {

    /**
     * Set by initializeView; onResume, onPause and onStop skip it while it is null.
     */
    protected CustomWebView mWebView = null;
    protected TwitterManager twitterManager = null;

    // -----------------------------------------
    // UI
    // -----------------------------------------

    private static final String CACHE_CREAR = "キャッシュをクリアする";
    /**
     * Menu item IDs added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int CACHE_MENU_ID = 2;
    private static final String APPLICATION_CLOSE = "アプリを終了する";
    private static final int APPLICATION_CLOSE_ID = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DLog.d("start WebViewActivity!");

        // Anonymous listener classes use self to pass this activity to MobileAds.initialize and
        // RewardedAd.show.
        this.self = this;
        this.twitterManager = new TwitterManager(this, OreApplicationBase.getInstance().constData);

        // This must run before the Adjust calls below, because mWebView stays null until
        // initializeView looks it up.
        this.initializeView();

        // Adjust
        AdjustBridge.setWebView(mWebView);
        // Page scripts reach the Adjust bridge under the name "AdjustBridge".
        mWebView.addJavascriptInterface(AdjustBridge.getDefaultInstance(), "AdjustBridge");

        // The consent state starts empty, so the first adMobInit makes a fresh consent-info
        // request.
        adMobConsentStatus = null;
        adMobConsentForm = null;
        oreAdMobCallBack = null;
        adMobConsentInformation = ConsentInformation.getInstance(this);
    }

    protected WebViewActivity self;
    /**
     * null means consent has not been asked yet, UNKNOWN means the form is still needed, and
     * PERSONALIZED or NON_PERSONALIZED means ads may be requested.
     */
    protected ConsentStatus adMobConsentStatus;
    protected ConsentForm adMobConsentForm;
    /**
     * While this is non-null, a consent request is in progress, and adMobInit rejects new callers.
     */
    protected OreAdMobCallBack oreAdMobCallBack;
    protected ConsentInformation  adMobConsentInformation;
    protected RewardedAd rewardedAd;

    /**
     * True only once consent has settled to one of the two ad modes; null or UNKNOWN gives false.
     */
    public boolean adMobIsInit(){
        return adMobConsentStatus == ConsentStatus.NON_PERSONALIZED || adMobConsentStatus == ConsentStatus.PERSONALIZED;
    }

    public void adMobInit(OreAdMobCallBack inCallBack){
        // A second call while one is pending gets "initializing" at once, and the first caller
        // keeps its slot.
        if(oreAdMobCallBack != null){
            inCallBack.error("initializing");
            return;
        }
        oreAdMobCallBack = inCallBack;

        // First call: asks the consent SDK for the status of the configured publisher ID, then
        // continues in the listener.
        if(adMobConsentStatus == null){
            String[] publisherIds = {OreApplicationBase.getInstance().constData.AdMobPublisherId()};
            adMobConsentInformation.requestConsentInfoUpdate(
                    publisherIds,
                    new ConsentInfoUpdateListener() {
                        @Override
                        public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                            // User's consent status successfully updated.
                            if(adMobConsentInformation.isRequestLocationInEeaOrUnknown()) {
                                // The status is stored and the form is shown whatever the fetched
                                // status is, so even an already settled user sees the form.
                                adMobConsentStatus = consentStatus;
                                _adMobStatusUpdate();
                            }
                            else{
                                // EEA外ではconsent不要
                                MobileAds.initialize(self);
                                // Outside the EEA, the status is set to PERSONALIZED, so
                                // adMobRewardedAd builds a normal ad request.
                                adMobConsentStatus = ConsentStatus.PERSONALIZED;
                                oreAdMobCallBack.ok();
                                oreAdMobCallBack = null;
                            }
                        }

                        @Override
                        public void onFailedToUpdateConsentInfo(String errorDescription) {
                            // User's consent status failed to update.
                            oreAdMobCallBack.error("User's consent status failed to update.");
                            // On failure the status stays null, so the next adMobInit fetches the
                            // status again.
                            oreAdMobCallBack = null;
                        }
                    });
        }
        else if(adMobConsentStatus == ConsentStatus.UNKNOWN){
            // UNKNOWN, for example after a form closed without a choice, brings the form back.
            _adMobStatusUpdate();
        }
        else{
            // Already PERSONALIZED or NON_PERSONALIZED: the caller is told ok without any network
            // call.
            oreAdMobCallBack.ok();
            oreAdMobCallBack = null;
        }
    }

    /**
     * Expects oreAdMobCallBack to be set by adMobInit, and reports the form's outcome through it;
     * if a form already exists, the call fails with "consent form.".
     */
    protected void _adMobStatusUpdate(){
        if(adMobConsentForm != null){
            oreAdMobCallBack.error("consent form.");
            oreAdMobCallBack = null;
            return;
        }

        URL privacyUrl = null;
        try {
            // If the privacy policy string is not a valid URL, no form is built and the caller
            // gets an error.
            privacyUrl = new URL(OreApplicationBase.getInstance().constData.PRIVACY_POLICY_URL());
        } catch (Exception e) {
            e.printStackTrace();
            oreAdMobCallBack.error("privacy policy URL.");
            oreAdMobCallBack = null;
            return;
        }
        // The form loads asynchronously, and onConsentFormLoaded shows it once it is ready.
        adMobConsentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        adMobConsentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.
                        adMobConsentStatus = consentStatus;

                        // consent
                        if((consentStatus == ConsentStatus.PERSONALIZED) || (consentStatus == ConsentStatus.NON_PERSONALIZED)){
                            // Ads are initialized only when the user picked one of the two ad
                            // modes; UNKNOWN is reported as "revoke" and is stored, so the next
                            // adMobInit shows the form again.
                            MobileAds.initialize(self);
                            oreAdMobCallBack.ok();
                        }
                        else{
                            oreAdMobCallBack.error("revoke");
                        }
                        // Clearing the form lets a later _adMobStatusUpdate build a new one.
                        adMobConsentForm = null;
                        oreAdMobCallBack = null;
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        adMobConsentForm = null;
                        oreAdMobCallBack.error("Consent form error.");
                        oreAdMobCallBack = null;
                    }})
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        adMobConsentForm.load();
    }

    /**
     * Returns false without loading while consent is unsettled; true only means a load started,
     * and its outcome arrives through rewardedAdCallback.
     */
    public boolean adMobRewardedAd(String testOrSerealId, RewardedAdCallback rewardedAdCallback) {
        AdRequest adRequest = null;
        if(adMobConsentStatus == ConsentStatus.NON_PERSONALIZED){
            Bundle extras = new Bundle();
            // The extra "npa" set to "1" tells AdMob to serve non-personalized ads.
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
        else if(adMobConsentStatus == ConsentStatus.PERSONALIZED){
            adRequest = new AdRequest.Builder().build();
        }
        else{
            return false;
        }

        // Kept in a final local so the load callback shows the ad it loaded, even after rewardedAd
        // is reassigned.
        final RewardedAd loading = new RewardedAd(this, testOrSerealId);
        rewardedAd = loading;
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // The ad is shown as soon as it loads; a later call's ad does not take its place.
                loading.show(self, rewardedAdCallback);
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // A load failure reaches the caller as a show failure with code 2.
                rewardedAdCallback.onRewardedAdFailedToShow(2);
            }
        };
        rewardedAd.loadAd(adRequest, adLoadCallback);
        return true;
    }

    /**
     * UI初期化
     */
    protected void initializeView(){
        // Window features must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // メインレイアウトをセット
        this.setContentView(R.layout.main_activity);

        // WebViewを取得
        mWebView = (CustomWebView)this.findViewById(R.id.webView);

        // フレームワーク初期化が終わっているか否かをチェック
        if(!this.checkFrameworkInitialization()) {
            // If the framework is not ready, mWebView is found but left uninitialized.
            return;
        }

        mWebView.initialize(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, CACHE_MENU_ID, 0, CACHE_CREAR).setIcon(android.R.drawable.ic_popup_sync);
        menu.add(0, APPLICATION_CLOSE_ID, 0, APPLICATION_CLOSE).setIcon(android.R.drawable.ic_delete);
        // Returns the superclass's result after the two items are added.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case CACHE_MENU_ID:
                mWebView.clearCacheAndReload();
                break;
            case APPLICATION_CLOSE_ID:
                this.finish();
                break;
        }
        // The superclass still receives handled items as well.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
        super.onActivityResult(inRequestCode, inResultCode, inData);

        DLog.d("Return from Title Activity! RequestCode is " + inRequestCode);

        // 支払い用のActivityから帰りました
        if(inRequestCode == 1000) {
            // Only request code 1000, the return from the payment activity, is passed on; other
            // results are only logged.
            mWebView.fromPaymentIntent(inRequestCode, inResultCode, inData);
        }
    }

    @Override
    public void onLowMemory() {
        Device.dumpMemory();
        super.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        DLog.d();
        // Ends this app's own process before super.onDestroy is reached.
        android.os.Process.killProcess(android.os.Process.myPid());

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        DLog.d();
        super.onStart();
        // The Tapjoy session is opened here and closed in onStop, so it covers the time the
        // activity is visible.
        TapjoyMager.startSession();
    }

    @Override
    protected void onResume() {
        DLog.d();
        super.onResume();

        if(mWebView != null) {
            mWebView.onResumeView();
        }
    }

    @Override
    protected void onPause() {
        DLog.d();

        if(mWebView != null) {
            mWebView.onPauseView();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        DLog.d();

        if(mWebView != null) {
            mWebView.onStopView();
        }
        TapjoyMager.endSession();

        super.onStop();
    }

    @Override
    protected void onRestart() {
        DLog.d();
        super.onRestart();
    }

    // -----------------------------------------
    // ダイアログコールバック
    // -----------------------------------------

    /**
     * ポジティブボタン
     * @param inDialogTag
     * @param inBundle
     */
    @Override
    public void onPositiveButton(String inDialogTag, Bundle inBundle) {
        // The web view handles the positive button before the superclass does; the other buttons
        // call the superclass first.
        mWebView.onPositiveButton(inDialogTag, inBundle);
        super.onPositiveButton(inDialogTag, inBundle);
    }

    /**
     * 中立ボタン（アップデートボタンなど）
     *
     * @param inDialogTag
     * @param inBundle
     */
    @Override
    public void onNeutralButton(String inDialogTag, Bundle inBundle) {
        super.onNeutralButton(inDialogTag, inBundle);
        mWebView.onNeutralButton(inDialogTag, inBundle);
    }

    /**
     * ネガティブボタン
     * @param inDialogTag
     * @param inBundle
     */
    @Override
    public void onNegativeButton(String inDialogTag, Bundle inBundle) {
        super.onNegativeButton(inDialogTag, inBundle);
        mWebView.onNegativeButton(inDialogTag, inBundle);
    }

    /**
     * ダイアログキャンセルボタン
     * @param inDialogTag
     * @param inBundle
     */
    @Override
    public void onCancel(String inDialogTag, Bundle inBundle) {
        super.onCancel(inDialogTag, inBundle);
        mWebView.onCancel(inDialogTag, inBundle);
    }

    //////////////////////////////////////////////
    // Twiter
    //////////////////////////////////////////////

    public boolean tweet( String inMessage, byte[] inImage, TwitterManager.TwitterCallBack inCallBack ) {
        // Each tweet overload passes its arguments to twitterManager and returns its result.
        return twitterManager.tweet(inMessage, inImage, inCallBack);
    }

    public boolean tweet( String inMessage, String inSDCardImageFullPath, TwitterManager.TwitterCallBack inCallBack ) {
        return twitterManager.tweet(inMessage, inSDCardImageFullPath, inCallBack);
    }

    public boolean tweet( String inMessage, TwitterManager.TwitterCallBack inCallBack ) {
        return twitterManager.tweet(inMessage, inCallBack);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // twitterManager receives each intent delivered to this running activity.
        twitterManager.onNewIntent(intent);
    }
}
