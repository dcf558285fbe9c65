/*
 * Shows an AlertDialog on the UI thread from any thread. showDialog packs the texts and listeners
 * into a LibDialog Runnable and hands it to Activity.runOnUiThread or View.post, and run builds
 * and shows the dialog.
 */
package jp.co.lanrotec.sunsoft.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class LibDialog implements Runnable {

	private Context context;
	private String title;
	private String message;
	private DialogInterface.OnClickListener onClick;
	private DialogInterface.OnCancelListener onCancel;
	private String positive;
	private String neutral;
	private String negative;

	/**
	 * Only the showDialog methods create instances, so each one is queued for a single run.
	 */
	private LibDialog(Context context, String title, String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel, String positive, String neutral, String negative) {
		this.context = context;
		this.title = title;
		this.message = message;
		this.onClick = onClick;
		this.onCancel = onCancel;
		this.positive = positive;
		this.neutral = neutral;
		this.negative = negative;
	}

	public static final void showDialog(final Activity activity, final String title, final String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel, String positive, String neutral, String negative) {
		activity.runOnUiThread(new LibDialog(activity, title, message, onClick, onCancel, positive, neutral, negative));
	}

	public static final void showDialog(View view, String title, String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel, String positive, String neutral, String negative) {
		view.post(new LibDialog(view.getContext(), title, message, onClick, onCancel, positive, neutral, negative));
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

		if (this.title != null) {
			builder.setTitle(this.title);
		}
		if (this.message != null) {
			builder.setMessage(this.message);
		}
		if (this.negative != null) {
			// All buttons share one click listener; the listener's which argument
			// (BUTTON_NEGATIVE, BUTTON_POSITIVE or BUTTON_NEUTRAL) tells them apart. A button
			// appears only when its label is non-null.
			builder.setNegativeButton(this.negative, this.onClick);
		}
		if (this.positive != null) {
			builder.setPositiveButton(this.positive, this.onClick);
		}
		if (this.neutral != null) {
			builder.setNeutralButton(this.neutral, this.onClick);
		}
		// Without a cancel listener the dialog cannot be dismissed by back or by touching outside,
		// so a button must close it.
		if (this.onCancel != null) {
			builder.setOnCancelListener(this.onCancel);
			builder.setCancelable(true);
		} else {
			builder.setCancelable(false);
		}

		AlertDialog dialog = builder.create();
		dialog.show();

		// Clears the Context once the dialog is shown so this object no longer holds the Activity;
		// a second run would pass null to the Builder.
		this.context = null;
	}

}
