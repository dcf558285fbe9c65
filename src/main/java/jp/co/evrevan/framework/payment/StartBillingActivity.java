package jp.co.evrevan.framework.payment;

import androidx.fragment.app.FragmentActivity;

/**
 * Activity that can start a purchase screen; it tells the billing code whether it is paused or
 * already destroyed.
 */
public class StartBillingActivity extends FragmentActivity {
	private boolean mPaused = false;
	private boolean mDestroyed = false;

	public boolean paused() {
		return mPaused;
	}

	public boolean destroyed() {
		return mDestroyed;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
	}

	@Override
	protected void onPause() {
		mPaused = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mDestroyed = true;
		super.onDestroy();
	}
}
