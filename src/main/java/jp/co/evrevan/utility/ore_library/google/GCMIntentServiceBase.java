package jp.co.evrevan.utility.ore_library.google;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import jp.co.evrevan.utility.log.DLog;

/**
 * Shows a delivered push message (com.google.android.c2dm.intent.RECEIVE, text in the extra
 * "message") as a notification that opens the app.
 */
public abstract class GCMIntentServiceBase extends IntentService {
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String EXTRA_MESSAGE = "message";
	private static final String CHANNEL_ID = "push";

	/** The sender ID the app registers with the push service. */
	protected final String senderId;

	public GCMIntentServiceBase(String senderId) {
		super("GCMIntentService");
		this.senderId = senderId;
	}

	protected abstract int R_drawable_ic_status();
	protected abstract int NOTIFICATION_ID_FOR_IMAGE_DOWNLOAD();

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
			return;
		}
		String message = intent.getStringExtra(EXTRA_MESSAGE);
		DLog.d("push message: " + message);
		if (message == null) {
			return;
		}

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
		}
		Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R_drawable_ic_status())
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
				.setContentText(message)
				.setTicker(message)
				.setAutoCancel(true);
		if (open != null) {
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
		}
		manager.notify(NOTIFICATION_ID_FOR_IMAGE_DOWNLOAD(), builder.build());
	}
}
