/*
 * Shows and hides a non-cancelable progress dialog identified by its fragment tag. show does
 * nothing if a fragment with that tag already exists, so repeated calls yield one dialog. hide
 * removes the fragment only if it is found. Both commit synchronously, so a hide issued right
 * after a show sees the new fragment. The dialog is built from the SimpleProgressDialog style and
 * layout resources.
 */
package jp.co.evrevan.utility.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.evrevan.utility.R;

/**
 * プログレスダイアログを表示するクラス
 */
public class SimpleProgressDialog extends DialogFragment {

	/**
	 * プログレスダイアログを表示する
	 *
	 * @param activity Activity
	 * @param tag ダイアログのタグ
	 */
	public static void show(FragmentActivity activity, String tag) {
		FragmentManager manager = activity.getSupportFragmentManager();
		// The cast assumes any fragment under this tag is a SimpleProgressDialog; another fragment
		// type under the same tag would raise ClassCastException.
		SimpleProgressDialog dialog = (SimpleProgressDialog)manager.findFragmentByTag(tag);
		if (dialog != null) {
			return;
		}
		dialog = new SimpleProgressDialog();

		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(dialog, tag);
		// Committed at once, so a hide in the same pass finds this fragment.
		transaction.commitNowAllowingStateLoss();
	}

	/**
	 * プログレスダイアログを消す
	 *
	 * @param activity Activity
	 * @param tag ダイアログのタグ
	 */
	public static void hide(FragmentActivity activity, String tag) {
		FragmentManager manager = activity.getSupportFragmentManager();
		SimpleProgressDialog dialog = (SimpleProgressDialog)manager.findFragmentByTag(tag);
		if (dialog == null) {
			return;
		}
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.remove(dialog);
		transaction.commitNowAllowingStateLoss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.SimpleProgressDialog);
        dialog.setContentView(R.layout.simple_progress_dialog);
        dialog.setCancelable(false);
		return dialog;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		// Disables outside-touch cancel, which onCreateDialog does not set, and repeats the
		// non-cancelable flag once the dialog exists.
		getDialog().setCancelable(false);
		getDialog().setCanceledOnTouchOutside(false);
		super.onActivityCreated(savedInstanceState);
    }
}
