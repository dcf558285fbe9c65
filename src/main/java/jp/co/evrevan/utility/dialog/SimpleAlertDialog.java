/*
 * Shows a non-cancelable alert dialog as a DialogFragment and reports button presses back to the
 * hosting activity. showAlert packs the tag, title, message and up to three button labels into the
 * argument Bundle, next to the caller's own extras. onCreateDialog reads these values back and
 * adds only the buttons whose label is non-empty; the shorter overloads pass "" for the buttons
 * they leave out. Each click or cancel is forwarded only if the current activity implements
 * SimpleAlertDialogCallback. The callback receives the tag and the whole Bundle, the caller's
 * extras included.
 */
package jp.co.evrevan.utility.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.evrevan.utility.R;

/**
 * アラートダイアログを表示するクラス
 */
public class SimpleAlertDialog extends DialogFragment {
	/**
	 * These keys share the caller's Bundle with its own entries, so they carry a class-specific
	 * prefix; the Bundle returned in callbacks also contains them.
	 */
	private static final String TAG = "SimpleAlertDialog.tag";
	/** 表示するタイトル */
	private static final String TITLE = "SimpleAlertDialog.title";
	/** 表示するメッセージ */
	private static final String MESSAGE = "SimpleAlertDialog.message";
	/** 正ボタンに表示するテキスト */
	private static final String POSITIVE_BUTTON = "SimpleAlertDialog.positiveButton";
	/** 中立ボタンに表示するテキスト */
	private static final String NEUTRAL_BUTTON = "SimpleAlertDialog.neutralButton";
	/** 負ボタンに表示するテキスト */
	private static final String NEGATIVE_BUTTON = "SimpleAlertDialog.negativeButton";

	/**
	 * １つボタンのアラートダイアログを表示する
	 *
	 * @param activity Activity
	 * @param tag ダイアログのタグ
	 * @param title タイトル
	 * @param message メッセージ
	 * @param positiveButton 正ボタン
	 * @param args ダイアログから戻ってきた時に受け取れる引数
	 */
	public static void showAlert(FragmentActivity activity, String tag,
			String title, String message, String positiveButton, Bundle args) {
		showAlert(activity, tag, title, message, positiveButton, "", "", args);
	}
	/**
	 * ２つボタンのアラートダイアログを表示する
	 *
	 * @param activity Activity
	 * @param tag ダイアログのタグ
	 * @param title タイトル
	 * @param message メッセージ
	 * @param positiveButton 正ボタン
	 * @param negativeButton 負ボタン
	 * @param args ダイアログから戻ってきた時に受け取れる引数
	 */
	public static void showAlert(FragmentActivity activity, String tag,
			String title, String message, String positiveButton, String negativeButton, Bundle args) {
		showAlert(activity, tag, title, message, positiveButton, "", negativeButton, args);
	}

	/**
	 * ３つボタンのアラートダイアログを表示する
	 *
	 * @param activity Activity
	 * @param tag ダイアログのタグ
	 * @param title タイトル
	 * @param message メッセージ
	 * @param positiveButton 正ボタン
	 * @param neutralButton 中立ボタン
	 * @param negativeButton 負ボタン
	 * @param args ダイアログから戻ってきた時に受け取れる引数
	 */
	public static void showAlert(FragmentActivity activity, String tag,
			String title, String message, String positiveButton, String neutralButton, String negativeButton, Bundle args) {
		FragmentManager manager = activity.getSupportFragmentManager();

		SimpleAlertDialog dialog = new SimpleAlertDialog();
		// A null Bundle is replaced so the keys have somewhere to go. A non-null Bundle is written
		// in place, so the caller's object gains these entries.
		if (args == null) {
			args = new Bundle();
		}
		args.putString(TAG, tag);
		args.putString(TITLE, title);
		args.putString(MESSAGE, message);
		args.putString(POSITIVE_BUTTON, positiveButton);
		args.putString(NEUTRAL_BUTTON, neutralButton);
		args.putString(NEGATIVE_BUTTON, negativeButton);
		dialog.setArguments(args);
		FragmentTransaction transaction = manager.beginTransaction();
		// Adding under the tag lets the FragmentManager find the dialog by that tag.
		// commitAllowingStateLoss lets the add go through even after the activity's state is
		// saved, but then the dialog may not survive a restore.
		transaction.add(dialog, tag);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final String tag = args.getString(TAG);
		String title = args.getString(TITLE);
		String message = args.getString(MESSAGE);
		String positiveButton = args.getString(POSITIVE_BUTTON);
		String neutralButton = args.getString(NEUTRAL_BUTTON);
		String negativeButton = args.getString(NEGATIVE_BUTTON);

		// The fragment and, below, the dialog itself are both non-cancelable, so neither back nor
		// an outside touch dismisses the alert; only a button closes it.
		setCancelable(false);

		// The anonymous listeners below capture this final reference, so every callback receives
		// the same Bundle that showAlert filled.
		final Bundle finalArgs = args;
		// The builder wraps one dialog instance created with the CustomDialog style; each setter
		// changes that instance directly.
		AlertDialogWithThemeBuilder builder =
			new AlertDialogWithThemeBuilder(getActivity(), R.style.CustomDialog)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(false);

		// An empty label means no button in that slot. A label of null would throw here, because
		// the length is read without a null check.
		if (positiveButton.length() > 0) {
			builder.setPositiveButton(positiveButton,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The activity is looked up at click time, not captured when the
							// dialog is built, so a recreated host still receives the callback. If
							// the host does not implement the callback, the click is simply not
							// reported.
							FragmentActivity activity = getActivity();
							if (activity instanceof SimpleAlertDialogCallback) {
								((SimpleAlertDialogCallback)activity).onPositiveButton(tag, finalArgs);
							}
						}
				});
		}
		if (neutralButton.length() > 0) {
			builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FragmentActivity activity = getActivity();
					if (activity instanceof SimpleAlertDialogCallback) {
						((SimpleAlertDialogCallback)activity).onNeutralButton(tag, finalArgs);
					}
				}
			});

		}
		if (negativeButton.length() > 0) {
			builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FragmentActivity activity = getActivity();
					if (activity instanceof SimpleAlertDialogCallback) {
						((SimpleAlertDialogCallback)activity).onNegativeButton(tag, finalArgs);
					}
				}
			});
		}
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancel is reported with the stored tag and arguments before the superclass handles it.
		FragmentActivity activity = getActivity();
		if (activity instanceof SimpleAlertDialogCallback) {
			Bundle args = getArguments();
			String tag = args.getString(TAG);
			((SimpleAlertDialogCallback) activity).onCancel(tag,
					args);
		}
		super.onCancel(dialog);
	}

	/**
	 * シンプルダイアログのコールバックインターフェース
	 */
	public interface SimpleAlertDialogCallback {
		/**
		 * 正ボタンが押されたことを通知する
		 *
		 * @param tag ダイアログのタグ
		 * @param args 表示時に渡したArgument
		 */
        void onPositiveButton(String tag, Bundle args);
		/**
		 * 中立ボタンが押されたことを通知する
		 *
		 * @param tag ダイアログのタグ
		 * @param args 表示時に渡したArgument
		 */
        void onNeutralButton(String tag, Bundle args);
		/**
		 * 負ボタンが押されたことを通知する
		 *
		 * @param tag ダイアログのタグ
		 * @param args 表示時に渡したArgument
		 */
        void onNegativeButton(String tag, Bundle args);
		/**
		 * キャンセルされたことを通知する
		 *
		 * @param tag ダイアログのタグ
		 * @param args 表示時に渡したArgument
		 */
        void onCancel(String tag, Bundle args);
	}

	/**
	 * AlertDialog's constructors are protected, so this subclass exists only to create a themed
	 * AlertDialog directly.
	 */
	private class AlertDialogWithTheme extends AlertDialog {
		public AlertDialogWithTheme(Context context) {
			super(context);
		}

		public AlertDialogWithTheme(Context context, int theme) {
			super(context, theme);
		}

		public AlertDialogWithTheme(Context context, boolean cancelable, OnCancelListener cancelListener) {
			super(context, cancelable, cancelListener);
		}
	}

	/**
	 * Mirrors the chained style of AlertDialog.Builder but configures an existing dialog. create
	 * returns that same instance on every call instead of building a new one.
	 */
	private class AlertDialogWithThemeBuilder {
		private AlertDialogWithTheme mDialog = null;

		public AlertDialogWithThemeBuilder(Context context, int theme) {
			mDialog = new AlertDialogWithTheme(context, theme);
		}
		public AlertDialogWithThemeBuilder setTitle(String title) {
			mDialog.setTitle(title);
			return this;
		}
		public AlertDialogWithThemeBuilder setMessage(String message) {
			mDialog.setMessage(message);
			return this;
		}
		public AlertDialogWithThemeBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			mDialog.setButton(Dialog.BUTTON_NEGATIVE, text, listener);
			return this;
		}
		public AlertDialogWithThemeBuilder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			mDialog.setButton(Dialog.BUTTON_POSITIVE, text, listener);
			return this;
		}
		public AlertDialogWithThemeBuilder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
			mDialog.setButton(Dialog.BUTTON_NEUTRAL, text, listener);
			return this;
		}
		/**
		 * One flag controls both cancel paths: cancelable and canceled-on-touch-outside always get
		 * the same value.
		 */
		public AlertDialogWithThemeBuilder setCancelable(boolean cancelable) {
			mDialog.setCancelable(cancelable);
			mDialog.setCanceledOnTouchOutside(cancelable);
			return this;
		}
		public AlertDialogWithTheme create() {
			return mDialog;
		}
	}
}
