/*
 * IntentService that handles ACTION_MEDIA_SCANNER_SCAN_FILE intents on its worker thread by
 * passing the single path from the intent's data URI to MediaScannerConnection.scanFile. Intents
 * with other actions are ignored.
 */
package jp.co.evrevan.utility.ore_library;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaScannerConnection;

public class FileSaveService extends IntentService {

	public FileSaveService(String name) {
		super(name);
	}

	/**
	 * Android creates services through a public no-argument constructor.
	 */
	public FileSaveService() {
		this("FileSaveService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)) {
			String path = intent.getData().getPath();
			String paths[] = new String[1]; // スキャン対象のパスの配列。
			paths[0] = path;
			MediaScannerConnection.scanFile(getApplicationContext(), paths, null, null);

		}
	}
}
