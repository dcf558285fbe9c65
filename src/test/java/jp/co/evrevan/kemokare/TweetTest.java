package jp.co.evrevan.kemokare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.evrevan.utility.ore_library.WebViewActivity;

/** Tweet with OAuth in the browser, the edit dialog and its 140 rule. */
public class TweetTest extends BehindCheck {
    private static final String S = Host.SERVER;

    @Test
    public void tweetAfterAuthorizationInTheBrowser() throws Exception {
        WebViewActivity game = startGame();
        // The link's query carries the message, an image URL on the same server and the page to
        // load after success. tapLink must return true for it.
        assertTrue(tapLink(game, S + "/page/tweet?tweet_message=Hello&tweet_image=" + S + "/image.png&tweet_success=" + S + "/page/tweeted"));
        Intent browser = null;
        // Polls up to 60 times at 50 ms steps (about 3 s) for the started browser intent. If none
        // comes, browser stays null and the next line throws a NullPointerException.
        for (int i = 0; i < 60 && browser == null; i++) {
            Host.waitFor(50);
            browser = shadowOf(game).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // the user allows the app in the browser, which goes back to the app's callback URI
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        String callback = page.getHeaderField("Location");
        assertTrue(callback, callback.startsWith("kemokare://twitter?"));
        // Taken before the callback so that waitForEditDialog skips whatever dialog was already
        // the latest.
        Dialog edit = ShadowDialog.getLatestDialog();
        gameController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));

        edit = waitForEditDialog(edit);
        List<View> views = views(edit.getWindow().getDecorView());
        EditText text = first(views, EditText.class);
        assertEquals("Hello", text.getText().toString());
        assertNotNull("image from the link", first(views, ImageView.class).getDrawable());
        TextView count = counter(views);
        // The counter reads length, a slash, 140 and a trailing space. "Hello" has 5 characters,
        // which gives "5/140 ".
        assertEquals("5/140 ", count.getText().toString());

        // 141 characters is one over the limit. The counter turns red, and Tweet only shows a
        // toast and leaves the dialog open. An empty text likewise keeps the dialog open.
        text.setText(new String(new char[141]).replace('\0', 'a'));
        assertEquals(Color.RED, count.getCurrentTextColor());
        button(views, "Tweet").performClick();
        assertEquals("文字数を確認してください。", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isShowing());
        text.setText("");
        button(views, "Tweet").performClick();
        assertTrue(edit.isShowing());

        // Exactly 140 characters is allowed: the counter is black and Tweet goes through.
        text.setText(new String(new char[140]).replace('\0', 'b'));
        assertEquals(Color.BLACK, count.getCurrentTextColor());
        button(views, "Tweet").performClick();
        AlertDialog done = null;
        // Waits up to about 3 s for a shown alert, whose message repeats the tweeted text.
        for (int i = 0; i < 60 && (done == null || !done.isShowing()); i++) {
            Host.waitFor(50);
            done = Host.latestAlert();
        }
        assertEquals("ツイートしました。 / " + text.getText(), Host.describe(done));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForPage(game, S + "/page/tweeted");

        // logged in now: the next tweet goes straight to the dialog, without the last one's image
        game.tweet("Again", null);
        edit = waitForEditDialog(edit);
        assertNull(first(views(edit.getWindow().getDecorView()), ImageView.class));
        button(views(edit.getWindow().getDecorView()), "Cancel").performClick();
        // a cancelled image tweet leaves its image out of the next tweet
        byte[] png;
        // The same image is fetched as bytes so the byte-array form of tweet can be called
        // directly.
        try (InputStream in = new URL(S + "/image.png").openStream()) {
            png = in.readAllBytes();
        }
        game.tweet("Picture", png, null);
        edit = waitForEditDialog(edit);
        assertNotNull(first(views(edit.getWindow().getDecorView()), ImageView.class));
        button(views(edit.getWindow().getDecorView()), "Cancel").performClick();
        Host.waitFor(50);
        game.tweet("Text", null);
        edit = waitForEditDialog(edit);
        assertNull(first(views(edit.getWindow().getDecorView()), ImageView.class));
        // logout forgets the login
        button(views(edit.getWindow().getDecorView()), "Logout").performClick();
        game.tweet("Third", null);
        Host.waitFor(500);
        // After Logout, a tweet starts the browser authorization again instead of opening the edit
        // dialog.
        assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());
    }

    /**
     * Checks every 50 ms, up to 60 times, for the latest dialog that is showing, is not before and
     * is not an AlertDialog, so a done or error alert is never taken for the editor. Throws if
     * none appears.
     */
    private static Dialog waitForEditDialog(Dialog before) {
        for (int i = 0; i < 60; i++) {
            Host.waitFor(50);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d != before && d.isShowing() && !(d instanceof AlertDialog)) return d;
        }
        throw new AssertionError("no edit dialog");
    }

    /**
     * Collects the root and all its descendants depth first, each parent before its children.
     */
    private static List<View> views(View root) {
        List<View> all = new ArrayList<View>();
        all.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return all;
    }

    /**
     * Returns the first view of the type in list order, or null when there is none. The asserts
     * use null to show that the image view is absent.
     */
    private static <T> T first(List<View> views, Class<T> type) {
        for (View v : views) if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    private static TextView counter(List<View> views) {
        // Found by its text ending in "/140 ", not by id. It returns null once the counter text no
        // longer ends that way.
        for (View v : views) if (v instanceof TextView && ((TextView) v).getText().toString().endsWith("/140 ")) return (TextView) v;
        return null;
    }

    /**
     * Matches the exact label. Unlike first and counter, it throws when nothing matches, naming
     * the label.
     */
    private static Button button(List<View> views, String label) {
        for (View v : views) if (v instanceof Button && label.equals(((Button) v).getText().toString())) return (Button) v;
        throw new AssertionError("no button " + label);
    }
}
