package jp.co.evrevan.kemokare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tapjoy.TJOffersActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.evrevan.utility.R;
import jp.co.evrevan.utility.ore_library.CustomWebView;
import jp.co.evrevan.utility.ore_library.MainActivity;
import jp.co.evrevan.utility.ore_library.OreApplicationBase;
import jp.co.evrevan.utility.ore_library.WebViewActivity;
import jp.co.evrevan.utility.view.DetectionKeyboardRelativeLayout;

/** The game screen, its tabs, menu, the links the app takes over, Tapjoy. */
public class GameTest extends BehindCheck {
    /**
     * Base of every page URL the tests expect the game to load as its own.
     */
    private static final String S = Host.SERVER;

    @Test
    public void startPageLoadsWithAccessHeadersAndFiveTabs() {
        WebViewActivity game = startGame();
        // startHeaders holds the headers sent with the start page: X-Evrevan must be exactly "1",
        // and X-Evrevan-header only needs to be non-empty.
        assertEquals("1", startHeaders.get("X-Evrevan"));
        assertFalse(startHeaders.get("X-Evrevan-header").isEmpty());
        LinearLayout tabs = game.findViewById(R.id.tabLayout);
        assertEquals(5, tabs.getChildCount());
        // A positive height shows the tab bar was laid out, not just inflated.
        assertTrue(tabs.getChildAt(0).getLayoutParams().height > 0);
        // pages of other sites get no access headers
        web(game).loadUrl("http://localhost:18081/page/x");
        // The 50 ms wait lets the load run on the looper before the shadow's last headers are
        // read; an empty map means no extra headers were sent.
        Host.waitFor(50);
        assertTrue(shadowOf(web(game)).getLastAdditionalHttpHeaders().isEmpty());
    }

    @Test
    public void noUuidWhenStorageCannotKeepIt() {
        // With storage removed, the start button must stop at the init error alert and open
        // nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity title = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.grantRequestedPermissions(app, title);
        title.findViewById(R.id.startButton).performClick();
        Host.waitFor(100);
        assertEquals("初期化エラー / データの保存に失敗します。SDカードのマウントをご確認下さい。", Host.describe(Host.latestAlert()));
        // Null: no activity was started after the error.
        assertNull(shadowOf(title).getNextStartedActivity());
    }

    @Test
    public void tabsFollowTheConfigRulesAndLoadTabUrls() {
        WebViewActivity game = startGame();
        View[] tab = tabs(game);
        // At start tab 1 is disabled and tabs 2 to 5 are enabled; the loop's message numbers tabs
        // from 1.
        assertFalse(tab[0].isEnabled());
        for (int i = 1; i < 5; i++) assertTrue("tab " + (i + 1), tab[i].isEnabled());
        // a press that a scrolling parent takes over ends undimmed
        ImageView three = (ImageView) tab[2];
        // ACTION_DOWN dims the pressed image to alpha 150, and ACTION_CANCEL must bring it back to
        // 255 without any click.
        three.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // waitFor(0) skips its loop and only idles the main looper once, so the posted alpha
        // change runs.
        Host.waitFor(0);
        assertEquals(150, three.getImageAlpha());
        three.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        Host.waitFor(0);
        assertEquals(255, three.getImageAlpha());

        // Clicking tab 2 loads /page/tab2 and moves the disabled state to that tab, while tabs 3
        // to 5 stay enabled.
        tab[1].performClick();
        waitForPage(game, S + "/page/tab2");
        assertFalse(tab[1].isEnabled());
        assertTrue(tab[2].isEnabled() && tab[3].isEnabled() && tab[4].isEnabled());

        tab[3].performClick();
        waitForPage(game, S + "/page/tab4");
        assertTrue(tab[1].isEnabled());
        assertFalse(tab[3].isEnabled());

        // setCanGoBack(true) makes the shadow report history; on the buy page only tab 1 is
        // enabled, and pressing it must call goBack once.
        shadowOf(web(game)).setCanGoBack(true);
        web(game).loadUrl(S + "/page/buy");
        waitForPage(game, S + "/page/buy");
        assertTrue(tab[0].isEnabled());
        for (int i = 1; i < 5; i++) assertFalse("tab " + (i + 1), tab[i].isEnabled());
        tab[0].performClick();
        assertEquals(1, shadowOf(web(game)).getGoBackInvocations());
    }

    @Test
    public void keyboardHidesTheTabBar() {
        WebViewActivity game = startGame();
        DetectionKeyboardRelativeLayout root = game.findViewById(R.id.detectionKeyboardRelativeLayout);
        View bar = game.findViewById(R.id.tabLayout);
        // w and h are the root's laid-out size; measuring it again shorter stands for the window
        // shrinking under a keyboard.
        int w = root.getWidth(), h = root.getHeight();
        // A shrink of exactly 100 px keeps the bar visible while 101 px hides it, so the threshold
        // is a drop of more than 100 px.
        measure(root, w, h - 100);
        Host.waitFor(300);
        assertEquals(View.VISIBLE, bar.getVisibility());
        measure(root, w, h - 101);
        Host.waitFor(300);
        assertEquals(View.GONE, bar.getVisibility());
        // Calling onKeyboardHidden on the web view directly brings the bar back without a new
        // measure.
        web(game).onKeyboardHidden();
        Host.waitFor(300);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void menuClearsCacheAndCloses() {
        WebViewActivity game = startGame();
        // clickMenuItem takes the item id: id 2 clears the WebView cache and id 3 finishes the
        // activity.
        shadowOf(game).clickMenuItem(2);
        Host.waitFor(100);
        assertTrue(shadowOf(web(game)).wasClearCacheCalled());
        shadowOf(game).clickMenuItem(3);
        assertTrue(game.isFinishing());
    }

    @Test
    public void linksTheAppTakesOver() {
        WebViewActivity game = startGame();
        // tapLink is true for each URL the app handles itself; each takeover is then checked by
        // consuming the next started intent.
        assertTrue(tapLink(game, S + "/page/store?open_store=jp.co.evrevan.other"));
        assertView(game, "market://details?id=jp.co.evrevan.other");
        assertTrue(tapLink(game, S + "/page/review?app_review=1"));
        // app_review opens the store page of this app's own package.
        assertView(game, "market://details?id=jp.co.evrevan.kemokare");
        // open_browser's value is the URL handed to the view intent.
        assertTrue(tapLink(game, S + "/page/browser?open_browser=" + S + "/page/outside"));
        assertView(game, S + "/page/outside");
        // mailto: links start a SENDTO intent; only the action is checked.
        assertTrue(tapLink(game, "mailto:support@localhost?subject=help"));
        Intent mail = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(tapLink(game, S + "/page/chat?open_chat=1"));
        assertView(game, S + "/page/chat");
        installChatApp();
        assertTrue(tapLink(game, S + "/page/chat?open_chat=1"));
        assertView(game, "kemokarechat://open");

        // clear_cache clears the cache yet leaves the load to the WebView, so tapLink is false.
        assertFalse(tapLink(game, S + "/page/start?clear_cache=1"));
        assertTrue(shadowOf(web(game)).wasClearCacheCalled());
        // A tab URL stays in the WebView, and no activity is started.
        assertFalse(tapLink(game, S + "/page/tab3"));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void forceUpdateAsksWithTheConfigMessage() {
        WebViewActivity game = startGame();
        // force_update asks only for a version newer than the app's: 1.0.0 and 0.9.9 show no
        // alert, 1.0.1 does and is taken over.
        assertFalse(tapLink(game, S + "/page/update?force_update=1.0.0"));
        assertFalse(tapLink(game, S + "/page/update?force_update=0.9.9"));
        assertNull(Host.latestAlert());
        assertTrue(tapLink(game, S + "/page/update?force_update=1.0.1"));
        okOpensTheStorePage(game, "バージョンアップが必要です / 新しいバージョンをストアから入手してください。");
    }

    @Test
    public void noticeUpdateWhenTheConfigNamesANewerVersion() throws Exception {
        WebViewActivity game = startGame();
        // The config is the stub file with ${server} replaced, so it differs from the stub only in
        // noticeUpdate.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/config.json")), "UTF-8")
                .replace("${server}", S));
        config.put("noticeUpdate", "1.1.0");
        // Passing the edited config to the application instance's setJsonResult brings up the
        // notice checked below.
        OreApplicationBase.instance(app).setJsonResult(config, true);
        Host.waitFor(100);
        okOpensTheStorePage(game, "お知らせ / 新しいバージョンがあります。");
    }

    /**
     * Checks the latest alert's text, presses OK and expects the store view intent for this app's
     * package.
     */
    private static void okOpensTheStorePage(WebViewActivity game, String dialogText) {
        AlertDialog dialog = Host.latestAlert();
        assertEquals(dialogText, Host.describe(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(50);
        assertView(game, "market://details?id=jp.co.evrevan.kemokare");
    }

    @Test
    public void connectionFailureRetriesTheConfigThenThePage() throws Exception {
        // With the server stopped before the title screen starts, the requests fail and the game
        // screen shows the connection alert.
        server.stop();
        MainActivity title = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.grantRequestedPermissions(app, title);
        Host.waitFor(500);
        title.findViewById(R.id.startButton).performClick();
        WebViewActivity game = Robolectric.buildActivity(WebViewActivity.class, shadowOf(title).getNextStartedActivity()).setup().get();
        Host.waitFor(500);
        AlertDialog dialog = Host.latestAlert();
        assertEquals("通信に失敗しました / 通信状態を確認してください", Host.describe(dialog));
        // The server is restarted with the test access key and the paid store's public key before
        // OK is pressed, so the retry reaches the start page.
        server = Host.startServer(jp.co.evrevan.framework.TestFramework.ACCESS_KEY, PaidStore.PUBLIC_KEY);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForPage(game, S + "/page/start");

        CustomWebView web = web(game);
        // super_loadUrl loads without any extra headers (last headers null); this is the load that
        // onReceivedError then reports.
        web.super_loadUrl(S + "/page/tab5");
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders());
        // -2 is WebViewClient's host-lookup error code.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", S + "/page/tab5");
        Host.waitFor(50);
        dialog = Host.latestAlert();
        assertEquals("通信に失敗しました / 通信状態を確認してください", Host.describe(dialog));
        // OK retries the failed URL, this time with the access headers, so X-Evrevan is "1".
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(100);
        assertEquals(S + "/page/tab5", lastUrl(game));
        assertEquals("1", shadowOf(web).getLastAdditionalHttpHeaders().get("X-Evrevan"));
    }

    @Test
    public void tapjoyLinkNoticeThenOffers() {
        WebViewActivity game = startGame();
        // The last URL loaded after start is the script that gives the page a Tapjoy link calling
        // appjs.tapjoyOffersOpen.
        assertEquals("javascript:if (typeof setTapjoyLink == 'function') {setTapjoyLink('javascript:appjs.tapjoyOffersOpen();');}",
                lastUrl(game));
        ((CustomWebView.JavaScriptInterface) shadowOf(web(game)).getJavascriptInterface("appjs")).tapjoyOffersOpen();
        // The first call shows the notice alert with a checkbox instead of opening offers.
        Host.waitFor(50);
        AlertDialog notice = Host.latestAlert();
        assertEquals("Tapjoy / 獲得したコインはすぐに反映されないことがあります。", Host.describe(notice));
        // findCheckBox walks the dialog's view tree for the checkbox.
        CheckBox dontShow = findCheckBox(notice.getWindow().getDecorView());
        dontShow.setChecked(true);
        // With the box checked, the neutral button starts the offers activity through the
        // application.
        notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.waitFor(50);
        Intent offers = shadowOf(app).getNextStartedActivity();
        assertEquals(TJOffersActivity.class.getName(), offers.getComponent().getClassName());

        ((CustomWebView.JavaScriptInterface) shadowOf(web(game)).getJavascriptInterface("appjs")).tapjoyOffersOpen();
        // The second call opens offers with no notice in between, so checking the box stops the
        // notice from coming back.
        Host.waitFor(50);
        assertEquals(TJOffersActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pageSoundPlaysTheAppsSoundsAndFollowsTheScreen() {
        // the host's part: Robolectric decodes no audio, so it is told each raw sound's length
        for (int raw : new int[]{R.raw.bgm_game, R.raw.se_tap}) {
            // Each raw resource is registered under its android.resource URI with a 60000 ms
            // length and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Every MediaPlayer created from here on is captured in order, so index 0 is the music and
        // index 1 the effect.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        WebViewActivity game = startGame();
        CustomWebView.JavaScriptSoundInterface sound =
                (CustomWebView.JavaScriptSoundInterface) shadowOf(web(game)).getJavascriptInterface("appsound");

        // play starts looping music chosen by resource name.
        sound.play("bgm_game");
        MediaPlayer tune = players.get(0);
        assertTrue(tune.isPlaying());
        assertTrue(tune.isLooping());
        // onPauseView pauses the music and onResumeView starts it again.
        web(game).onPauseView();
        assertFalse(tune.isPlaying());
        web(game).onResumeView();
        assertTrue(tune.isPlaying());

        // se creates a second player for the effect while the music keeps its own.
        sound.se("se_tap");
        assertEquals(2, players.size());
        assertTrue(players.get(1).isPlaying());
        // stop releases the music player, which leaves its shadow in END.
        sound.stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tune).getState());

        // Unknown names create no player, so the count stays at 2.
        sound.play("no_such_sound");
        sound.se("no_such_sound");
        assertEquals("an unknown name starts nothing", 2, players.size());
    }

    /**
     * Indexes 0 to 4 hold tab01 to tab05.
     */
    private static View[] tabs(WebViewActivity game) {
        return new View[]{game.findViewById(R.id.tab01), game.findViewById(R.id.tab02), game.findViewById(R.id.tab03),
                game.findViewById(R.id.tab04), game.findViewById(R.id.tab05)};
    }

    /**
     * EXACTLY specs force a measure at the given size, as a window resize would.
     */
    private static void measure(View root, int w, int h) {
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    }

    /**
     * Consumes the next started intent and checks that it is a view of uri.
     */
    private static void assertView(WebViewActivity game, String uri) {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    /**
     * Registers a launcher activity for the chat package so that a launcher query for it finds
     * one.
     */
    private void installChatApp() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("jp.co.evrevan.chat");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "jp.co.evrevan.chat";
        info.activityInfo.name = "jp.co.evrevan.chat.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    /**
     * Depth-first search; returns null when the tree holds no CheckBox.
     */
    private static CheckBox findCheckBox(View view) {
        if (view instanceof CheckBox) return (CheckBox) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CheckBox found = findCheckBox(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
