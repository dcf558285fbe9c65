/*
 * Robolectric tests of the title screen as the app ships. Before each test a StandInServer is
 * started through Host and Host.prepare runs on the application, and after each test the server is
 * stopped. The first test follows the launcher intent to MainActivity and grants the requested
 * permissions. It then times the splash and checks that back does not finish the screen. Last, it
 * presses start, whose error dialog finishes the activity from its positive button. The second
 * test only picks a menu item.
 */
package jp.co.evrevan.kemokare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.evrevan.utility.R;
import jp.co.evrevan.utility.ore_library.MainActivity;
import standin.StandInServer;

/** The start with the app as shipped: the signature check is in force. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;
    private StandInServer server;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Kept in a field so stopHost can stop this same server after each test.
        server = Host.startServer("", null);
        Host.prepare(app, null);
    }

    @After
    public void stopHost() {
        server.stop();
    }

    @Test
    public void titleScreenThenSignatureCheckEndsTheApp() {
        assertEquals(KemokareApplication.class, app.getClass());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity title = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Index 1 of the last permission request is the storage write permission, so that request
        // asks for at least two permissions.
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(title).getLastRequestedPermission().requestedPermissions[1]);
        Host.grantRequestedPermissions(app, title);
        View splash = title.findViewById(R.id.splash);
        assertEquals(View.VISIBLE, title.findViewById(R.id.titleBackground).getVisibility());
        assertEquals(View.VISIBLE, splash.getVisibility());
        // The splash is still shown after 2800 ms and is gone 400 ms later, so it hides somewhere
        // between 2800 and 3200 ms. The waits add up, so changing one shifts the other check.
        Host.waitFor(2800);
        assertEquals(View.VISIBLE, splash.getVisibility());
        Host.waitFor(400);
        assertEquals(View.GONE, splash.getVisibility());

        // Back is consumed (true) on the title screen, yet it does not finish the activity.
        assertTrue(title.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(title.isFinishing());

        title.findViewById(R.id.startButton).performClick();
        Host.waitFor(100);
        AlertDialog dialog = Host.latestAlert();
        assertEquals("初期化エラー / アプリが正しくありません。", Host.describe(dialog));
        // No activity starts while the error dialog is up. Only its positive button, clicked next,
        // leads to finishing.
        assertNull(shadowOf(title).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(50);
        assertTrue(title.isFinishing());
    }

    @Test
    public void menuClosesTheTitleScreen() {
        MainActivity title = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This activity is built without the launch intent, and menu item id 3 alone finishes it.
        shadowOf(title).clickMenuItem(3);
        assertTrue(title.isFinishing());
    }
}
