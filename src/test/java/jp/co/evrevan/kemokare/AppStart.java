/*
 * Runs the app's start as a printed walkthrough rather than a test of fixed results; apart from
 * the ones it needs to click or read, nothing is asserted. It starts the server and prepares the
 * host with an unpaid store, then builds whatever activity the manifest names as launcher. It
 * waits out the splash and taps start. The tap either starts another activity, which is then built
 * and its web view's last URL printed, or leaves only a dialog, whose positive button is pressed.
 * Screenshots are taken at each stage, and the server is stopped after the test.
 */
package jp.co.evrevan.kemokare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.StoreBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The app's start with Robolectric as the host: `mvn -B test -Dtest=AppStart`. It does what a
 * device and a user do (see Host), launches the manifest's launcher activity, grants the storage
 * permission, lets the splash pass, taps start and opens whatever the app starts next, printing
 * each dialog and each URL the web view loads and saving each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Kept in a field so stopServer can stop it after the test, even when the test fails.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        // The null check covers a test that fails before the server was assigned.
        if (server != null) server.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The access key comes from the standin.accessKey system property; no public key is
        // passed, where BehindCheck passes PaidStore.PUBLIC_KEY.
        server = Host.startServer(System.getProperty("standin.accessKey", ""), null);
        Host.prepare(app, new StoreBillingService.UnpaidStore(app));
        System.out.println("application: " + app.getClass().getName());

        // The launcher class is read from the package manager, so this works whichever activity
        // the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println("launcher: " + screen.getClass().getName());
        // The title screen's storage permission request is granted here, as a user would grant it.
        Host.grantRequestedPermissions(app, screen);
        Host.waitFor(300);
        View splash = screen.findViewById(jp.co.evrevan.utility.R.id.splash);
        Host.screenshot(screen.getWindow().getDecorView(), "01-title-splash");
        System.out.println("splash shown: " + (splash.getVisibility() == View.VISIBLE));
        // 3100 ms brings the total past 3 s from the splash check, so the next line shows whether
        // it has hidden.
        Host.waitFor(3100);
        System.out.println("splash after 3 s: " + (splash.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        Host.screenshot(screen.getWindow().getDecorView(), "02-title");

        System.out.println("tap start");
        screen.findViewById(jp.co.evrevan.utility.R.id.startButton).performClick();
        Host.waitFor(300);
        AlertDialog dialog = Host.latestAlert();
        System.out.println("dialog: " + Host.describe(dialog));
        // latestAlert may be null or already dismissed, so the screenshot is only taken of a
        // dialog still showing.
        if (dialog != null && dialog.isShowing()) {
            Host.screenshot(dialog.getWindow().getDecorView(), "03-dialog");
        }

        // Either a next activity was started by the tap, or, failing that, only the dialog is left
        // to answer.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            Activity game = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            System.out.println("next screen: " + game.getClass().getName());
            // Gives the game screen time to make its first load before the last loaded URL is
            // read.
            Host.waitFor(3000);
            WebView web = game.findViewById(jp.co.evrevan.utility.R.id.webView);
            System.out.println("web view loaded: " + shadowOf(web).getLastLoadedUrl());
            Host.screenshot(game.getWindow().getDecorView(), "04-game");
        } else if (dialog != null) {
            System.out.println("press " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.waitFor(100);
            // Reports whether the positive button made the title screen finish.
            System.out.println("title screen finishing: " + screen.isFinishing());
        }
    }
}
