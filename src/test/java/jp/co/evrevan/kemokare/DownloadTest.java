/*
 * Tests saving an image from the game page: a long press on an image, a confirmation dialog, a
 * DownloadManager request, then the completion broadcast. Robolectric does not run downloads, so
 * the test fetches the file itself using the request's URI and headers and writes it to the
 * request's destination. It then reports the download as finished through DeviceDownloadManager,
 * whose static finishedFile the finish helper sets and clears around each broadcast. The app is
 * expected to move an image to Downloads/kemokare/ with a .png name, start FileSaveService for a
 * media scan and notification, and leave files that are not images where they are.
 */
package jp.co.evrevan.kemokare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Pair;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import jp.co.evrevan.utility.ore_library.CustomWebView;
import jp.co.evrevan.utility.ore_library.FileSaveService;
import jp.co.evrevan.utility.ore_library.WebViewActivity;

/** Long press on an image, download with the access headers, rename by type. */
@Config(shadows = DeviceDownloadManager.class)
public class DownloadTest extends BehindCheck {

    @Test
    public void savedImageEndsInDownloadsWithItsType() throws Exception {
        WebViewActivity game = startGame();
        CustomWebView web = web(game);
        // an image embedded in the page is not offered: the download manager fetches only http(s)
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "data:image/png;base64,iVBORw0KGgo="));
        web.createContextMenu(new ContextMenuBuilder(game));
        Host.waitFor(50);
        assertNull(Host.latestAlert());
        // An image served over http from the server must bring up the save confirmation.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, Host.SERVER + "/image.png"));
        web.createContextMenu(new ContextMenuBuilder(game));
        Host.waitFor(50);
        AlertDialog ask = Host.latestAlert();
        assertEquals("画像を保存しますか？", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(50);

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = Shadow.extract(dm);
        // Exactly one request must have been enqueued by the positive button.
        assertEquals(1, shadowDm.getRequestCount());
        // Takes whichever of id 0 or 1 holds the request, since the shadow's first id may be
        // either.
        long id = shadowDm.getRequest(0) != null ? 0 : 1;
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowDm.getRequest(id));
        // the device downloads it with the request's headers
        HttpURLConnection conn = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        boolean framework = false;
        for (Pair<String, String> h : request.getRequestHeaders()) {
            conn.setRequestProperty(h.first, h.second);
            // Set once any X-Evrevan-header with a non-empty value is seen; |= keeps it true for
            // the rest of the loop.
            framework |= h.first.equals("X-Evrevan-header") && !h.second.isEmpty();
        }
        assertTrue(framework);
        File file = new File(request.getDestination().getPath());
        // The destination's directory may not exist yet in the test's storage, so it is created
        // before writing.
        file.getParentFile().mkdirs();
        byte[] png;
        try (InputStream in = conn.getInputStream()) {
            png = in.readAllBytes();
        }
        Files.write(file.toPath(), png);

        // The app must move the file, not copy it: the original is gone and the saved bytes are
        // the fetched ones.
        File saved = finish(file, id);
        assertFalse(file.exists());
        assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
        Intent scan = shadowOf(app).getNextStartedService();
        while (scan.getComponent() == null) scan = shadowOf(app).getNextStartedService();
        assertEquals(FileSaveService.class.getName(), scan.getComponent().getClassName());
        assertEquals(saved.getPath(), scan.getData().getPath());
        // The service is run by hand; it must hand the saved path to the media scanner and post
        // notification 1000.
        Robolectric.buildIntentService(FileSaveService.class, scan).create().handleIntent();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("ダウンロードが完了しました。", shadowOf(shadowOf(nm).getNotification(1000)).getContentText());
    }

    @Test
    public void unknownTypeStaysWhereItIsAndEncodedNamesAreRead() throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        // The name has no extension and the content is plain text, so the app must leave the file
        // in place and make no kemokare copy.
        File text = new File(dir, "image20261217");
        Files.write(text.toPath(), "not an image".getBytes());
        finish(text, 7);
        assertTrue(text.exists());
        assertFalse(new File(dir, "kemokare/image20261217").exists());

        // Uri.fromFile encodes the space, so the app must decode the local uri to find the file;
        // with real PNG content it must be moved, e.g. to Downloads/kemokare/image 1.png.
        File spaced = new File(dir, "image 1");
        Files.copy(Paths.get("stubs/server/image.png"), spaced.toPath());
        assertTrue(finish(spaced, 8).exists());
        assertFalse(spaced.exists());
    }

    /** The download manager reports the file as finished; returns where the app put it. */
    private File finish(File file, long id) {
        // While this is set, DeviceDownloadManager's query returns one row for it with
        // finishedStatus; clearing it afterwards leaves later queries empty.
        DeviceDownloadManager.finishedFile = file;
        // Sent only to the app's own package, carrying the id whose completion is reported.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Host.waitFor(100);
        DeviceDownloadManager.finishedFile = null;
        // This is the path the app is expected to use, not one read back from it: the file's name
        // plus .png under Downloads/kemokare, which callers check for existence.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "kemokare/" + file.getName() + ".png");
    }
}
