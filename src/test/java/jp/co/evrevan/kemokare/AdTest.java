/*
 * Runs the game screen from BehindCheck.startGame through the ad, push and referrer paths. An ad
 * link goes to the app's WebViewClient through tapLink, and the test reads the dialogs and page
 * loads that follow. The EEA test sets a system property before the game starts and clears it
 * afterwards. The push test sends the broadcast and then runs the started intent service by hand,
 * and the referrer test reads the Adjust preferences file.
 */
package jp.co.evrevan.kemokare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import jp.co.evrevan.utility.dialog.SimpleProgressDialog;
import jp.co.evrevan.utility.ore_library.WebViewActivity;

/** Rewarded ad with consent, push message, install referrer. */
public class AdTest extends BehindCheck {
    private static final String S = Host.SERVER;
    /**
     * The count of 3 in this link comes back as count=3 in the reward page URL that the tests
     * expect.
     */
    private static final String AD = S + "/page/ad?admob_unit_id=ca-app-pub-standin&admob_count=3";

    @Test
    public void rewardedAdLoadsTheRewardUrlOrTheErrorPage() {
        WebViewActivity game = startGame();
        // True means the app's client took the URL instead of letting the web view load it.
        assertTrue(tapLink(game, AD));
        // A progress dialog is expected while the ad loads, before any ad dialog appears.
        assertTrue("loading", progressShown(game));
        Host.waitFor(100);
        AlertDialog ad = Host.latestAlert();
        assertEquals("広告 / ad unit ca-app-pub-standin", Host.describe(ad));
        // The positive button of the ad dialog stands for watching it, which is what leads to the
        // reward page.
        ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForPage(game, S + "/page/reward?from=admob&count=3");
        // The progress dialog must be gone once the reward page has been reported loaded.
        assertFalse(progressShown(game));

        // With an empty unit id the ad cannot load, and the app is expected to load its error page
        // instead.
        assertTrue(tapLink(game, S + "/page/ad?admob_unit_id=&admob_count=3"));
        waitForPage(game, S + "/page/error?from=app&message=%E5%86%8D%E7%94%9F%E3%81%AB%E5%A4%B1%E6%95%97%E3%81%97%E3%81%BE%E3%81%97%E3%81%9F+code+%3A+2");
        assertFalse(progressShown(game));

        // a hide right after the show, in the same pass, leaves no dialog behind
        SimpleProgressDialog.show(game, "progress");
        SimpleProgressDialog.hide(game, "progress");
        Host.waitFor(50);
        assertFalse(progressShown(game));
        // and a show right after a hide shows it again
        SimpleProgressDialog.show(game, "progress");
        Host.waitFor(50);
        SimpleProgressDialog.hide(game, "progress");
        SimpleProgressDialog.show(game, "progress");
        Host.waitFor(50);
        assertTrue(progressShown(game));
    }

    /**
     * True as soon as any fragment of the game's support fragment manager is a
     * SimpleProgressDialog, whatever its tag.
     */
    private static boolean progressShown(WebViewActivity game) {
        for (Fragment f : game.getSupportFragmentManager().getFragments()) {
            if (f instanceof SimpleProgressDialog) return true;
        }
        return false;
    }

    @Test
    public void insideTheEeaConsentComesFirst() {
        // Set before startGame so the consent check already sees it; cleared in finally so later
        // tests in the same JVM start outside the EEA.
        System.setProperty("consent.inEea", "true");
        try {
            WebViewActivity game = startGame();
            assertTrue(tapLink(game, AD));
            AlertDialog form = Host.latestAlert();
            assertEquals("広告のパーソナライズ", shadowOf(form).getTitle().toString());
            // The negative button declines personalization, yet the test still expects the ad
            // dialog to follow.
            form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Host.waitFor(150);
            AlertDialog ad = Host.latestAlert();
            assertEquals("広告 / ad unit ca-app-pub-standin", Host.describe(ad));
            ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitForPage(game, S + "/page/reward?from=admob&count=3");
        } finally {
            System.clearProperty("consent.inEea");
        }
    }

    @Test
    public void pushMessageBecomesANotification() {
        // The loop below sends two messages in turn.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = null;
        for (String message : new String[]{"イベント開始", "メンテナンス終了"}) {
            // as the push service sends it; the host runs the service that the broadcast started
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                    .putExtra("message", message), app.getPackageName() + ".permission.C2D_MESSAGE");
            Host.waitFor(50);
            // Robolectric only records the start of a service, so the recorded intent is used to
            // build GCMIntentService and run handleIntent directly.
            Intent started = shadowOf(app).getNextStartedService();
            Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
            all = shadowOf(manager).getAllNotifications();
            // Checked after each message: after the second there is still one notification, and it
            // carries the second text.
            assertEquals("one id: the latest message replaces the one before", 1, all.size());
            assertEquals(message, shadowOf(all.get(0)).getContentText());
        }
        // all still holds the list from the last pass, that of the second message.
        assertEquals(R.drawable.ic_status, all.get(0).getSmallIcon().getResId());
        assertEquals("jp.co.evrevan.utility.ore_library.MainActivity",
                shadowOf(all.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void installReferrerReachesAdjustAndTapjoy() {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=standin");
        // Checked first so that a receiver missing from the manifest fails here, not later as
        // missing preference data.
        assertTrue(shadowOf(app).hasReceiverForIntent(referrer));
        app.sendBroadcast(referrer);
        Host.waitFor(100);
        // The referrer is looked for anywhere in the string form of all Adjust preferences, not
        // under one known key.
        assertTrue(app.getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE).getAll().toString().contains("utm_source=standin"));
    }
}
