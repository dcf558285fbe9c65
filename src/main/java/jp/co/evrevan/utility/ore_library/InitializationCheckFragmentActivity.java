/*
 * Activity base that checks whether startup can go on. checkFrameworkInitialization first tests
 * whether the application's initialization succeeded, then whether the framework UUID is empty.
 * Each failing check shows its own alert, and only the first failure is reported. Pressing the
 * positive button on either alert finishes the activity and kills the process. The other dialog
 * callbacks do nothing.
 */
package jp.co.evrevan.utility.ore_library;

import android.os.Bundle;
import android.os.Process;

import jp.co.evrevan.framework.MobaFrameworkLib;
import jp.co.evrevan.framework.payment.StartBillingActivity;
import jp.co.evrevan.utility.dialog.SimpleAlertDialog;

public class InitializationCheckFragmentActivity extends
StartBillingActivity implements SimpleAlertDialog.SimpleAlertDialogCallback {
	private static final String TITLE_FOR_NO_UUID = "初期化エラー";
	private static final String MESSAGE_FOR_NO_UUID = "データの保存に失敗します。SDカードのマウントをご確認下さい。";
	private static final String OK_BUTTON_FOR_NO_UUID = "アプリを終了する";
	private static final String TAG_FOR_NO_UUID =  "FrameworkInitializationCheckFragmentActivity.tagForNoUuid";

	private static final String TITLE_FOR_INCORRECT_APP = "初期化エラー";
	private static final String MESSAGE_FOR_INCORRECT_APP = "アプリが正しくありません。";
	private static final String OK_BUTTON_FOR_INCORRECT_APP = "アプリを終了する";
	private static final String TAG_FOR_INCORRECT_APP =  "FrameworkInitializationCheckFragmentActivity.tagForIncorrectApp";

	/**
	 * Returns false as soon as an alert is shown, so the caller must stop what it was starting.
	 * Returns true only when both checks pass.
	 */
	protected boolean checkFrameworkInitialization() {
		if(!OreApplicationBase.instance(this).isSuccessInitialization()) {
			SimpleAlertDialog.showAlert(this, TAG_FOR_INCORRECT_APP, TITLE_FOR_INCORRECT_APP, MESSAGE_FOR_INCORRECT_APP, OK_BUTTON_FOR_INCORRECT_APP, null);
			return false;
		}

		if(MobaFrameworkLib.getInstance(this).getUUID().equals("")) {
			SimpleAlertDialog.showAlert(this, TAG_FOR_NO_UUID, TITLE_FOR_NO_UUID, MESSAGE_FOR_NO_UUID, OK_BUTTON_FOR_NO_UUID, null);
			return false;
		}

		return true;
	}

	@Override
	public void onPositiveButton(final String tag, final Bundle userData) {
		// The tag tells these two alerts apart from any other dialog that uses this callback.
		// Other tags are ignored here.
		if(tag.equals(TAG_FOR_NO_UUID) || tag.equals(TAG_FOR_INCORRECT_APP)) {
			finish();

			// Killing its own process ends the whole app, not just this screen.
			Process.killProcess(Process.myPid());
		}
	}

	@Override
	public void onNegativeButton(final String tag, final Bundle userData) {
	}

	@Override
	public void onNeutralButton(final String tag, final Bundle userData) {
	}

	@Override
	public void onCancel(final String tag, final Bundle userData) {
	}
}
