package jp.co.evrevan.kemokare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;

import com.android.vending.billing.StoreBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import jp.co.evrevan.framework.TestFramework;
import jp.co.evrevan.utility.R;
import jp.co.evrevan.utility.ore_library.CustomWebView;
import jp.co.evrevan.utility.ore_library.MainActivity;
import jp.co.evrevan.utility.ore_library.WebViewActivity;
import standin.StandInServer;

/**
 * Base of the tests that begin behind the signature check: the stand-in server on localhost, the
 * host prepared as on a device, and the app started from its launcher up to the game screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BehindCheckApplication.class)
public abstract class BehindCheck {
    protected Application app;
    protected StandInServer server;
    protected ActivityController<WebViewActivity> gameController;
    /** The headers the start page was requested with. */
    protected Map<String, String> startHeaders;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Host.startServer(TestFramework.ACCESS_KEY, PaidStore.PUBLIC_KEY);
        Host.prepare(app, billingService());
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** The store's billing service on this device; null for a device without one. */
    protected IBinder billingService() {
        return new StoreBillingService.UnpaidStore(app);
    }

    /** Launcher, storage permission, start button, then the game screen with its start page. */
    protected WebViewActivity startGame() {
        MainActivity title = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.grantRequestedPermissions(app, title);
        Host.waitFor(300);
        title.findViewById(R.id.startButton).performClick();
        Intent next = shadowOf(title).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        gameController = Robolectric.buildActivity(WebViewActivity.class, next).setup();
        WebViewActivity game = gameController.get();
        startHeaders = waitForPage(game, Host.SERVER + "/page/start");
        return game;
    }

    protected static CustomWebView web(Activity game) {
        return game.findViewById(R.id.webView);
    }

    protected static String lastUrl(Activity game) {
        return shadowOf(web(game)).getLastLoadedUrl();
    }

    /**
     * Waits until the web view was told to load url, then reports the page as loaded.
     * @return the headers the page was requested with
     */
    protected static Map<String, String> waitForPage(Activity game, String url) {
        CustomWebView web = web(game);
        for (int i = 0; i < 100 && !url.equals(shadowOf(web).getLastLoadedUrl()); i++) {
            Host.waitFor(50);
        }
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        Host.waitFor(50);
        return headers;
    }

    /** A link tapped on the page: the app's client decides, else the web view loads it. */
    protected static boolean tapLink(Activity game, String url) {
        CustomWebView web = web(game);
        boolean taken = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        Host.waitFor(100);
        return taken;
    }
}
