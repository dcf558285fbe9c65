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

/** Jobs 6 and 7: coin purchase and the restore at start. */
public class PaymentTest extends BehindCheck {
    private static final String S = Host.SERVER;
    private static final String COIN = "jp.co.evrevan.kemokare.coin.100";
    private static final String BUY = S + "/page/buy?buy_coin=1&product_id=" + COIN;

    private PaidStore paidStore;

    @Override
    protected IBinder billingService() {
        return paidStore != null ? paidStore : super.billingService();
    }

    @Test
    public void unpaidPurchaseScreenLeadsToTheCancelUrl() {
        WebViewActivity game = startGame();
        assertNull("nothing to restore while unpaid", Host.latestAlert());
        assertTrue(tapLink(game, BUY));
        ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
        assertEquals(1000, request.requestCode);

        request.send();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(StorePurchaseActivity.class.getName(), screen.getComponent().getClassName());
        Activity store = Robolectric.buildActivity(StorePurchaseActivity.class, screen).setup().get();
        ((android.view.ViewGroup) ((android.view.ViewGroup) store.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        assertTrue(store.isFinishing());
        shadowOf(game).callOnActivityResult(1000, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        waitForPage(game, S + "/page/payment/cancel");

        // a cancel without the store's answer is reported as not permitted
        assertTrue(tapLink(game, BUY));
        shadowOf(game).callOnActivityResult(1000, Activity.RESULT_CANCELED, null);
        Host.waitFor(300);
        assertEquals("エラー / 購入が許可されていない端末です。", Host.describe(Host.latestAlert()));
    }

    @Test
    public void noBillingServiceIsNotPermitted() {
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Host.BILLING_BIND).setPackage("com.android.vending"), "com.android.vending");
        WebViewActivity game = startGame();
        assertTrue(tapLink(game, BUY));
        assertEquals("エラー / 購入が許可されていない端末です。", Host.describe(Host.latestAlert()));
        assertNull(shadowOf(game).getLastIntentSenderRequest());
    }

    @Test
    public void paidPurchaseIsPostedConsumedAndReported() {
        paidStore = new PaidStore(app);
        startHostAgain();
        WebViewActivity game = startGame();
        assertTrue(tapLink(game, BUY));
        assertEquals(1000, shadowOf(game).getLastIntentSenderRequest().requestCode);
        shadowOf(game).callOnActivityResult(1000, Activity.RESULT_OK, paidStore.pay(COIN));
        waitForPage(game, S + "/page/payment/success?payment_id=GPA.0001");
        assertTrue("consumed", paidStore.data.isEmpty());

        // the same purchase again: the server refuses it, and the user is asked to reflect it
        Intent again = paidStore.pay(COIN);
        paidStore.data.set(0, again.getStringExtra("INAPP_PURCHASE_DATA").replace("token-2", "token-1").replace("GPA.0002", "GPA.0001"));
        shadowOf(game).callOnActivityResult(1000, Activity.RESULT_OK, new Intent(again).putExtra("INAPP_PURCHASE_DATA", paidStore.data.get(0)));
        Host.waitFor(500);
        assertEquals("エラー / 購入したコインが正しくゲームに反映されませんでした。通信を確認の上、反映を行なって下さい。",
                Host.describe(Host.latestAlert()));
    }

    @Test
    public void nonConsumableItemIsKeptAndNotRestoredAgain() {
        paidStore = new PaidStore(app);
        startHostAgain();
        WebViewActivity game = startGame();
        String ticket = "jp.co.evrevan.kemokare.ticket.1";
        assertTrue(tapLink(game, S + "/page/buy?buy_coin=1&product_id=" + ticket));
        shadowOf(game).callOnActivityResult(1000, Activity.RESULT_OK, paidStore.pay(ticket));
        waitForPage(game, S + "/page/payment/success?payment_id=GPA.0001");
        assertEquals("still owned", 1, paidStore.data.size());
        game.finish();
        startGame();
        assertNull("a finished purchase is not counted for restore", Host.latestAlert());
    }

    @Test
    public void ownedPurchaseIsRestoredAtStart() {
        paidStore = new PaidStore(app);
        paidStore.pay(COIN);
        startHostAgain();
        WebViewActivity game = startGame();
        Host.waitFor(300);
        AlertDialog ask = Host.latestAlert();
        assertEquals("購入済みのコイン / 通信エラーでゲームに反映されていない購入済みコインがあります。通信を確認の上、反映を行なって下さい。",
                Host.describe(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 40 && !paidStore.data.isEmpty(); i++) Host.waitFor(50);
        assertTrue("posted and consumed", paidStore.data.isEmpty());
        assertEquals("反映の完了 / 前回購入したコインの、ゲームへの反映が正常に完了しました。引き続きアプリをお楽しみ下さい。",
                Host.describe(Host.latestAlert()));

        // buying what is still owned asks to reflect it first
        paidStore.pay(COIN);
        assertTrue(tapLink(game, BUY));
        assertEquals("エラー / 前回購入したコインがまだゲームに反映されていません。通信を確認の上、反映を行なって下さい。",
                Host.describe(Host.latestAlert()));
    }

    private void startHostAgain() {
        Host.prepare(app, billingService());
    }
}
