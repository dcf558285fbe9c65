package jp.co.evrevan.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.evrevan.framework.payment.FWProductInfo;
import jp.co.evrevan.framework.payment.ICallbackRequestProductInfo;
import jp.co.evrevan.kemokare.BehindCheck;
import jp.co.evrevan.kemokare.Host;
import jp.co.evrevan.kemokare.PaidStore;

/** The framework's calls for other code, behind the signature check. */
public class FrameworkTest extends BehindCheck {

    private MobaFrameworkLib lib() {
        return MobaFrameworkLib.getInstance(app);
    }

    @Test
    public void uuidIsKeptOnExternalStorageAndReissuedOnReset() throws Exception {
        String uuid = lib().getUUID();
        assertEquals(36, uuid.length());
        assertEquals(uuid, TestFramework.create(app).getUUID());
        File kept = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/uuid");
        assertEquals(uuid, new String(Files.readAllBytes(kept.toPath()), "UTF-8"));

        String shared = lib().getFrameworkConnection().getSharedUUID();
        assertEquals(shared, TestFramework.create(app).getFrameworkConnection().getSharedUUID());
        File sealed = new File(Environment.getExternalStorageDirectory(), "evrevan/jp.co.evrevan");
        assertFalse(new String(Files.readAllBytes(sealed.toPath()), "ISO-8859-1").contains(shared));

        String reset = lib().resetUUID();
        assertNotEquals(uuid, reset);
        assertEquals(reset, TestFramework.create(app).getUUID());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("", lib().getUUID());
        assertEquals("", lib().resetUUID());
    }

    @Test
    public void baseHostComesFromTheLoginHost() throws Exception {
        assertEquals(null, lib().getBaseHostPath());
        assertTrue(lib().setupBaseHostPath());
        assertEquals(Host.SERVER, lib().getBaseHostPath());

        MobaFrameworkLib other = TestFramework.create(app);
        assertTrue(other.setupBaseHostPathFromLoginHost());
        assertEquals("the login host serves the API too", 2, other.pullItemListFromServer("coin").size());
        other = TestFramework.create(app);
        try {
            new FrameworkConnection(other, new FrameworkConnection.Config()).setupBaseHostPath();
            fail();
        } catch (MobaFrameworkException e) {
            assertEquals("2", e.getMessage());
        }
        FrameworkConnection missing = new FrameworkConnection(other, new FrameworkConnection.Config());
        missing.setLoginHostPath(Host.SERVER + "/missing");
        try {
            missing.requestGet("payment", "itemlist", new HashMap<String, Object>(), null);
            fail();
        } catch (MobaFrameworkException e) {
            assertEquals("1", e.getMessage());
        }
        server.stop();
        FrameworkConnection down = new FrameworkConnection(other, new FrameworkConnection.Config());
        down.setLoginHostPath(Host.SERVER + "/login");
        try {
            down.setupBaseHostPath();
            fail();
        } catch (MobaFrameworkException e) {
            assertEquals("1", e.getMessage());
        } finally {
            server = Host.startServer(TestFramework.ACCESS_KEY, PaidStore.PUBLIC_KEY);
        }
    }

    @Test
    public void accessHeadersGoOnlyToRegisteredSites() throws Exception {
        lib().setupBaseHostPath();
        lib().addFrameworkSite("http://localhost:18081/site");
        WebView view = new WebView(app);
        String[][] cases = {
                {Host.SERVER + "/page/a", "1"}, {"http://localhost:18081/site", "1"}, {"http://localhost:18081/site/x", "1"},
                {"http://localhost:18081/site?q=1", "1"}, {"http://localhost:18081/site#f", "1"},
                {"http://localhost:18081/sitex", null}, {"http://localhost:1808/page", null}, {"http://other/page", null}};
        for (String[] c : cases) {
            lib().loadWebView(view, c[0]);
            assertEquals(c[0], c[1], Shadows.shadowOf(view).getLastAdditionalHttpHeaders().get("X-Evrevan"));
        }
    }

    @Test
    public void requestsReachTheServerSyncAndWithAListener() throws Exception {
        byte[] config = lib().requestGet(Host.SERVER + "/config.json", null, null);
        assertEquals(Host.SERVER + "/page/start", new JSONObject(new String(config, "UTF-8")).getString("startUrl"));
        Map<String, Object> form = new HashMap<String, Object>();
        form.put("type", "coin");
        MobaFrameworkData posted = new MobaFrameworkData(lib().requestPost("payment", "itemlist", form, null));
        assertTrue(posted.isEnable);
        assertTrue(posted.returnDataJson.getJSONObject("list").has("coin100"));
        form.put("type", "ticket");
        MobaFrameworkData multi = new MobaFrameworkData(lib().requestMultiPost("payment", "itemlist", form, null));
        assertTrue("multipart form reaches the server", multi.returnDataJson.getJSONObject("list").has("ticket1"));

        AtomicReference<byte[]> told = new AtomicReference<byte[]>();
        lib().requestGetCallback(Host.SERVER + "/login", null, null, new jp.co.evrevan.framework.net.IFWHttpRequestListener() {
            public void onResponse(byte[] data, jp.co.evrevan.framework.net.FWHttpResponse response) { told.set(data); }
            public void onError(jp.co.evrevan.framework.net.FWHttpException e, jp.co.evrevan.framework.net.FWHttpResponse r) { }
        });
        assertTrue(new String(told.get(), "UTF-8").contains("errorcode"));
        jp.co.evrevan.framework.net.FWHttpResponse res = new jp.co.evrevan.framework.net.FWHttpResponse();
        assertNull(lib().requestGet(Host.SERVER + "/nothing", null, res));
        assertEquals(404, res.getStatusCode());
    }

    @Test
    public void accountLinkKeepsAKeywordForThisUuid() throws Exception {
        String uuid = lib().getUUID();
        assertTrue(lib().authnationKeywordByUUID("player1", "pass1", false).isEnable);
        lib().resetUUID();
        assertFalse("taken keyword", lib().authnationKeywordByUUID("player1", "pass2", false).isEnable);
        assertFalse("wrong password", lib().authnationUUIDByKeyword("player1", "nope").isEnable);
        MobaFrameworkData back = lib().authnationUUIDByKeyword("player1", "pass1");
        assertTrue(back.isEnable);
        assertEquals(uuid, back.returnDataJson.getString("uuid"));
        assertTrue("forced", lib().authnationKeywordByUUID("player1", "pass2", true).isEnable);
        assertEquals(lib().getUUID(), lib().authnationUUIDByKeyword("player1", "pass2").returnDataJson.getString("uuid"));
    }

    @Test
    public void itemListFromTheServerAndProductInfoFromTheStore() throws Exception {
        Map<String, FWProductInfo> items = lib().pullItemListFromServer("coin");
        assertEquals(2, items.size());
        assertEquals("jp.co.evrevan.kemokare.coin.500", items.get("coin500").productId);
        assertNull(lib().pullItemListFromServer("nothing"));
        FWProductInfo noId = new FWProductInfo();
        items.put("free", noId);

        AtomicReference<Map<String, FWProductInfo>> info = new AtomicReference<Map<String, FWProductInfo>>();
        ArrayList<FWProductInfo> notId = new ArrayList<FWProductInfo>();
        lib().requestProductInfo(items, new ICallbackRequestProductInfo() {
            public void onProductRequestInfo(Map<String, FWProductInfo> map) { info.set(map); }
            public void onProductRequestNotId(ArrayList<FWProductInfo> list) { notId.addAll(list); }
            public void onProductRequestInvalid(ArrayList<FWProductInfo> list) { fail(); }
            public void onProductRequestException(MobaFrameworkException ex) { fail(ex.getMessage()); }
        });
        Host.waitFor(100);
        assertEquals("¥500", info.get().get("coin500").price);
        assertNull(items.get("coin500").price);
        assertEquals(1, notId.size());
        assertTrue(lib().canBillingGooglePlay());
    }

    @Test
    public void billingServiceIsBoundOnceForWaitingCallsAndReleased() throws Exception {
        assertTrue("a type with nothing on sale", lib().pullItemListFromServer("limited").isEmpty());
        Map<String, FWProductInfo> items = lib().pullItemListFromServer("coin");
        List<String> told = new ArrayList<String>();
        for (String caller : new String[]{"first", "second"}) {
            lib().requestProductInfo(items, new ICallbackRequestProductInfo() {
                public void onProductRequestInfo(Map<String, FWProductInfo> map) { told.add(caller); }
                public void onProductRequestNotId(ArrayList<FWProductInfo> list) { fail(); }
                public void onProductRequestInvalid(ArrayList<FWProductInfo> list) { fail(); }
                public void onProductRequestException(MobaFrameworkException ex) { fail(ex.getMessage()); }
            });
        }
        Host.waitFor(100);
        assertEquals("[first, second]", told.toString());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        lib().unbindGoogleService(null);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        // a device without the store's billing service: nothing is bound, so nothing is unbound
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), "com.android.vending");
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        MobaFrameworkLib bare = TestFramework.create(app);
        bare.bindGoogleService(null);
        bare.unbindGoogleService(null);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void configTravelsThroughAParcelAndRunUiThreadPosts() throws Exception {
        lib().setupBaseHostPath();
        Parcel parcel = Parcel.obtain();
        lib().getConfig().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MobaFrameworkLib copy = new MobaFrameworkLib(app, MobaFrameworkLib.Config.CREATOR.createFromParcel(parcel));
        assertEquals(Host.SERVER, copy.getBaseHostPath());
        assertEquals(lib().getUUID(), copy.getUUID());
        assertEquals(lib().getExternalStoragePath(), copy.getExternalStoragePath());

        StringBuilder ran = new StringBuilder();
        lib().runUIThread(new Handler(Looper.getMainLooper()), () -> ran.append("main;"));
        Thread worker = new Thread(() -> lib().runUIThread(new Handler(Looper.getMainLooper()), () -> ran.append("posted;")));
        worker.start();
        worker.join();
        assertEquals("main;", ran.toString());
        Host.waitFor(50);
        assertEquals("main;posted;", ran.toString());
    }

    @Test
    public void responseFormatAndCrypto() throws Exception {
        MobaFrameworkData ok = new MobaFrameworkData("{\"result\":\"1\",\"data\":{\"a\":1}}".getBytes());
        assertTrue(ok.isEnable);
        assertEquals(1, ok.returnDataJson.getInt("a"));
        assertEquals(0, ok.returnSysDataJson.length());
        assertFalse(new MobaFrameworkData("{\"result\":\"0\",\"errorcode\":3}".getBytes()).isEnable);
        assertFalse(new MobaFrameworkData("{\"data\":{}}".getBytes()).isEnable);
        MobaFrameworkData broken = new MobaFrameworkData("<html>".getBytes());
        assertFalse(broken.isEnable);
        assertEquals(0, broken.returnDataJson.length());
        assertFalse(new MobaFrameworkData(null).isEnable);

        byte[] iv = CryptoAES.generateIV();
        byte[] sealed = CryptoAES.encryptoData("secret".getBytes(), TestFramework.ACCESS_KEY, iv);
        assertArrayEquals("secret".getBytes(), CryptoAES.decryptoData(sealed, TestFramework.ACCESS_KEY.getBytes(), iv));
        assertNull(CryptoAES.decryptoData(sealed, TestFramework.SHARED_KEY.getBytes(), iv));
        assertNull(CryptoAES.encryptoData("x".getBytes(), "short", iv));
    }
}
