/*
 * Tests in-app coin purchases against the billing service that Host.prepare binds. By default that
 * is the inherited unpaid store. A test may instead set paidStore and call startHostAgain before
 * startGame, so the bind returns the PaidStore. A buy_coin link issues an intent-sender request
 * with code 1000, which the tests answer through callOnActivityResult with the store's result
 * intent. They then wait for the success or cancel page or for an alert. PaidStore's data list
 * holds what the store still owns, so an empty list means the purchase was consumed.
 */
package jp.co.evrevan.kemokare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.StorePurchaseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import jp.co.evrevan.utility.ore_library.WebViewActivity;

/** Coin purchase and the restore at start. */
public class PaymentTest extends BehindCheck {
    private static final String S = Host.SERVER;
    private static final String COIN = "jp.co.evrevan.kemokare.coin.100";
    /**
     * Buy link for the 100-coin product; product_id names the sku the store is asked for.
     */
    private static final String BUY = S + "/page/buy?buy_coin=1&product_id=" + COIN;

    /**
     * Null unless a test installs a paid store; billingService reads it when the host is prepared.
     */
    private PaidStore paidStore;

    @Override
    protected IBinder billingService() {
        // Falls back to the inherited service when no paid store is set.
        return paidStore != null ? paidStore : super.billingService();
    }

    @Test
    public void unpaidPurchaseScreenLeadsToTheCancelUrl() {
        WebViewActivity game = startGame();
        assertNull("nothing to restore while unpaid", Host.latestAlert());
        assertTrue(tapLink(game, BUY));
        // The buy link starts the store's purchase intent sender with request code 1000.
        ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
        assertEquals(1000, request.requestCode);

        // send() launches the unpaid store's purchase screen as an activity started from the app.
        request.send();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(StorePurchaseActivity.class.getName(), screen.getComponent().getClassName());
        Activity store = Robolectric.buildActivity(StorePurchaseActivity.class, screen).setup().get();
        ((android.view.ViewGroup) ((android.view.ViewGroup) store.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        assertTrue(store.isFinishing());
        // The store's own result, fed back under code 1000, leads to the cancel page.
        shadowOf(game).callOnActivityResult(1000, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        waitForPage(game, S + "/page/payment/cancel");

        // a cancel without the store's answer is reported as not permitted
        assertTrue(tapLink(game, BUY));
        shadowOf(game).callOnActivityResult(1000, Activity.RESULT_CANCELED, null);
        // 300 ms lets the result handling show its alert.
        Host.waitFor(300);
        assertEquals("エラー / 購入が許可されていない端末です。", Host.describe(Host.latestAlert()));
    }

    @Test
    public void noBillingServiceIsNotPermitted() {
        // Removing the bind target leaves no billing service, so the buy link shows the error and
        // no purchase request is made.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Host.BILLING_BIND).setPackage("com.android.vending"), "com.android.vending");
        WebViewActivity game = startGame();
        assertTrue(tapLink(game, BUY));
        assertEquals("エラー / 購入が許可されていない端末です。", Host.describe(Host.latestAlert()));
        assertNull(shadowOf(game).getLastIntentSenderRequest());
    }

    @Test
    public void paidPurchaseIsPostedConsumedAndReported() {
        // The paid store must exist before startHostAgain so that the re-registered bind returns
        // it.
        paidStore = new PaidStore(app);
        startHostAgain();
        WebViewActivity game = startGame();
        assertTrue(tapLink(game, BUY));
        assertEquals(1000, shadowOf(game).getLastIntentSenderRequest().requestCode);
        // pay builds the signed result for order GPA.0001, whose orderId comes back as payment_id
        // on the success page.
        shadowOf(game).callOnActivityResult(1000, Activity.RESULT_OK, paidStore.pay(COIN));
        waitForPage(game, S + "/page/payment/success?payment_id=GPA.0001");
        assertTrue("consumed", paidStore.data.isEmpty());

        // a purchase whose signature does not verify: the server refuses it, and the user is asked to reflect it
        Intent forged = paidStore.pay(COIN).putExtra("INAPP_DATA_SIGNATURE", PaidStore.sign("{}"));
        // Only the signature is swapped for one over "{}", so the purchase data no longer
        // verifies.
        shadowOf(game).callOnActivityResult(1000, Activity.RESULT_OK, forged);
        Host.waitFor(500);
        assertEquals("エラー / 購入したコインが正しくゲームに反映されませんでした。通信を確認の上、反映を行なって下さい。",
                Host.describe(Host.latestAlert()));
    }

    @Test
    public void nonConsumableItemIsKeptAndNotRestoredAgain() {
        paidStore = new PaidStore(app);
        startHostAgain();
        WebViewActivity game = startGame();
        // A sku other than the coin, which the store keeps owned after a successful purchase.
        String ticket = "jp.co.evrevan.kemokare.ticket.1";
        assertTrue(tapLink(game, S + "/page/buy?buy_coin=1&product_id=" + ticket));
        shadowOf(game).callOnActivityResult(1000, Activity.RESULT_OK, paidStore.pay(ticket));
        waitForPage(game, S + "/page/payment/success?payment_id=GPA.0001");
        assertEquals("still owned", 1, paidStore.data.size());
        game.finish();
        startGame();
        // A second start with the ticket still owned shows no restore prompt.
        assertNull("a finished purchase is not counted for restore", Host.latestAlert());
    }

    @Test
    public void ownedPurchasesAreRestoredAtStart() {
        paidStore = new PaidStore(app);
        // Each consume takes 300 ms, so an empty list when the result alert appears shows both
        // were consumed before it.
        paidStore.consumeMillis = 300;
        // Two coins are owned before the game starts, which brings up the restore prompt.
        paidStore.pay(COIN);
        paidStore.pay(COIN);
        startHostAgain();
        WebViewActivity game = startGame();
        Host.waitFor(300);
        AlertDialog ask = Host.latestAlert();
        assertEquals("購入済みのコイン / 通信エラーでゲームに反映されていない購入済みコインがあります。通信を確認の上、反映を行なって下さい。",
                Host.describe(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog result = nextAlert(ask);
        assertTrue("both posted and consumed in one run, before the result", paidStore.data.isEmpty());
        assertEquals("反映の完了 / 前回購入したコインの、ゲームへの反映が正常に完了しました。引き続きアプリをお楽しみ下さい。",
                Host.describe(result));

        // buying what is still owned asks to reflect it first; the server takes the first purchase
        // and refuses the second (its signature does not verify): the result says the reflect failed
        paidStore.pay(COIN);
        paidStore.pay(COIN);
        paidStore.signatures.set(1, PaidStore.sign("{}"));
        assertTrue(tapLink(game, BUY));
        AlertDialog owned = Host.latestAlert();
        assertEquals("エラー / 前回購入したコインがまだゲームに反映されていません。通信を確認の上、反映を行なって下さい。",
                Host.describe(owned));
        owned.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("エラー / 購入したコインの、ゲームへの反映に失敗しました。再度通信を確認の上、反映を行なって下さい。",
                Host.describe(nextAlert(owned)));
        // The refused purchase is never consumed, so exactly one entry is left.
        assertEquals("the refused one is still owned", 1, paidStore.data.size());
    }

    /** The first alert shown after before. */
    private static AlertDialog nextAlert(AlertDialog before) {
        // Polls up to 100 times at 50 ms, about 5 s of looper time, for a different alert that is
        // showing; returns null if none appears.
        for (int i = 0; i < 100; i++) {
            Host.waitFor(50);
            AlertDialog now = Host.latestAlert();
            if (now != before && now.isShowing()) return now;
        }
        return null;
    }

    /**
     * Re-registers the host pieces so that the service billingService now returns is the one
     * bound.
     */
    private void startHostAgain() {
        Host.prepare(app, billingService());
    }
}
