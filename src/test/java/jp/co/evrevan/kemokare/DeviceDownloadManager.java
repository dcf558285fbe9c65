package jp.co.evrevan.kemokare;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * The host's download manager as a device reports a finished download (Robolectric's own answers
 * no COLUMN_REASON): the file the test downloaded for the request, with its status and its
 * encoded uri.
 */
@Implements(DownloadManager.class)
public class DeviceDownloadManager extends ShadowDownloadManager {
    static File finishedFile;
    static int finishedStatus = DownloadManager.STATUS_SUCCESSFUL;

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                DownloadManager.COLUMN_LOCAL_URI});
        if (finishedFile != null) {
            cursor.addRow(new Object[]{finishedStatus, 0, Uri.fromFile(finishedFile).toString()});
        }
        return cursor;
    }

    /** Removing an entry deletes its file too. */
    @Implementation
    @Override
    protected int remove(long... ids) {
        if (finishedFile != null) {
            finishedFile.delete();
        }
        return super.remove(ids);
    }
}
