/*
 * Reacts to DownloadManager's completion broadcast by looking up the finished download by id. For
 * a successful download it reads the first 8 bytes of the file and uses ImageType to choose an
 * extension, testing GIF, then JPEG, then PNG. It then moves the file into a subclass-named folder
 * under the public Downloads directory with that extension added. After the move it asks
 * FileSaveService to media-scan the new file and posts a notification. Subclasses supply the icon,
 * the notification id and the folder name.
 */
package jp.co.evrevan.utility.ore_library;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;

import jp.co.evrevan.utility.image.ImageType;
import jp.co.evrevan.utility.log.DLog;

/**
 * ダウンロード完了を受け取る
 *
 */
public abstract class DownloadReceiverBase extends BroadcastReceiver {
	private final static String TITLE = "画像ダウンロード";
	private final static String MESSAGE = "ダウンロードが完了しました。";
	private final static String TICKER = "画像のダウンロードが完了しました。";

	@Override
	public void onReceive(Context context, Intent intent) {
		DLog.d("download receiver: onReceive");
		
		// Other broadcast actions fall through and nothing happens.
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
			// check downloaded items.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(id);
			DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE); 
			Cursor cursor = downloadManager.query(query);
			// An id with no matching row leaves the cursor empty, so the method closes it and
			// returns without removing anything.
			if (!cursor.moveToFirst()) {
				cursor.close();
				return;
			}
			
			int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			DLog.d("downloaded image: reason is " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)) +
					" and status is " + downloadStatus);

			// Removing the entry deletes its file too, so a finished download is removed only
			// once the file was moved.
			boolean removable = downloadStatus != DownloadManager.STATUS_SUCCESSFUL;
			if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
				// the decoded path of the local "file://" uri
				String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				// Parses the local URI string and keeps only its path part for java.io file
				// access.
				String path = Uri.parse(uri).getPath();
				DLog.d("downloaded file name is " + path);
				
				// check downloaed file's image type.
				String extension = "";
				try {
					FileInputStream fin = new FileInputStream(path);
					// The buffer is always 8 bytes, so ImageType's length check passes. If the
					// file is shorter or read returns fewer bytes, the unread slots stay 0, and 0
					// matches none of the first signature bytes checked.
					byte[] buffer = new byte[8];
					fin.read(buffer, 0, 8);
					
					// Example: a header starting 0xFF 0xD8 fails the GIF test and passes the JPEG
					// test, giving ".jpg". If no test matches, the extension stays "", so the file
					// is not moved.
					if (ImageType.isGif(buffer)) {
						extension = ".gif";
					} else if (ImageType.isJpg(buffer)) {
						extension = ".jpg";
					} else if (ImageType.isPng(buffer)) {
						extension = ".png";
					} else {
						extension = "";
					}
					
					fin.close();
				} catch (Exception e) {
					// Any failure here, such as a missing file, leaves the extension "". The file
					// then stays in place and its entry is kept, because a successful download is
					// removed only after a move.
					e.printStackTrace();
				}
				
				if (!extension.equals("")) {
					// add appropriate extension name to downloaded file name.
					File from = new File(path);
					// The target folder is the public Downloads directory plus DirectoryName(),
					// for example Downloads/<DirectoryName()>.
					String toDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
					File toPath = new File(toDir + File.separator + DirectoryName());
					if (!toPath.exists()) {
						// If the folder cannot be created, the renameTo below fails and the else
						// branch only logs the failure.
						toPath.mkdirs();
					}
					// The file keeps its downloaded name with the extension appended, for example
					// "abc" becomes "abc.png".
					File to = new File(toPath, from.getName() + extension);
					if (from.renameTo(to)) {
						removable = true;
						DLog.d("Downloaded image was renamed. Name is " + to.getPath());
						from.delete();
						
						// add file to media. for notify of gallery data being changed.
						// リネーム後のファイルを IntentService 経由でメディアスキャンする。
						Intent intentToScanImages = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(to), context, FileSaveService.class);
						// An explicit component intent: FileSaveService checks this action and
						// reads the path from the data URI.
						context.startService(intentToScanImages);
						
						// notify finishing download using status bar.
						notifyFinishDownload(context, "file://" + to.getPath());
					} else {
						DLog.d("download image cannot rename. Name is " + to.getPath());
					}
				}
			}
			
			// The cursor is closed before remove is called. remove runs only when removable is
			// true.
			cursor.close();
			// Runs for downloads that did not succeed, and for renamed files.
			if (removable) {
				downloadManager.remove(id);
			}
		}
	}
	
	/**
	 * Posts an auto-cancelling notification with default sound, vibration and lights. Because it
	 * uses the subclass's fixed id, a later download replaces the earlier notification instead of
	 * adding another.
	 */
	private void notifyFinishDownload(final Context context, final String path) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setTicker(TICKER)
		.setContentTitle(TITLE)
		.setContentText(MESSAGE)
		.setSmallIcon(R_drawable_ic_status())
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(true)
		.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID_FOR_IMAGE_DOWNLOAD(), builder.build());		
	}
	
	/**
	 * Hooks the subclass fills in: the status-bar icon resource, the notification id and the
	 * folder name under Downloads.
	 */
	protected abstract int R_drawable_ic_status();
	protected abstract int NOTIFICATION_ID_FOR_IMAGE_DOWNLOAD();
	protected abstract String DirectoryName();
}
