/*
 * Title screen. On create it either requests storage permission or sets up the framework at once,
 * then lays out the title images taken from ConstData and hides the splash after a delay. The
 * start button runs the base-class initialization check and, if that passes, opens WebViewActivity
 * and finishes this screen. The back key is swallowed, and the options menu offers a close item.
 */
package jp.co.evrevan.utility.ore_library;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import jp.co.evrevan.framework.MobaFrameworkLib;
import jp.co.evrevan.utility.R;
import jp.co.evrevan.utility.log.DLog;
import jp.co.evrevan.utility.ore_library.google.TapjoyMager;

public class MainActivity extends InitializationCheckFragmentActivity {
	/**
	 * In milliseconds: the splash is hidden 3 seconds after onCreate posts the task.
	 */
	private final static long SPLASH_DELAY = 3000;  // スプラッシュの遅延時間

	private final static int REQUEST_EXTERNAL_STORAGE = 1;
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the write permission is checked, but both are requested. If it is already granted,
		// setup runs now; otherwise it waits for onRequestPermissionsResult.
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(
					this,
					PERMISSIONS_STORAGE,
					REQUEST_EXTERNAL_STORAGE
			);
		} else {
			MobaFrameworkLibInstance();
		}

	    DLog.d();

	    final ConstData constData = OreApplicationBase.instance(getApplicationContext()).constData;

	    // Android requires requestWindowFeature to be called before setContentView adds content.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.title);

	    final ImageView titleBackground = (ImageView)findViewById(R.id.titleBackground);
	    final ImageView startButton = (ImageView)findViewById(R.id.startButton);
	    final ImageView splash = (ImageView)findViewById(R.id.splash);

	    titleBackground.setImageResource(constData.R_drawable_startimg());
	    startButton.setImageResource(constData.R_drawable_pressed_image());
	    splash.setImageResource(constData.R_drawable_default2x());

	    startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startWebViewActivity();
			}
	    });

		// The task is posted on the splash view and runs on the UI thread after the delay.
		splash.postDelayed(new Runnable() {
			@Override
			public void run() {
				splash.setVisibility(View.GONE);
			}
		}, SPLASH_DELAY);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if (requestCode == REQUEST_EXTERNAL_STORAGE) {
			// grantResults[0] is the answer for PERMISSIONS_STORAGE[0], the read permission. An
			// empty result array, as when the request is cancelled, skips setup.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// 許可された時の処理
				MobaFrameworkLibInstance();
			}
		}
	}

	/**
	 * The order matters: create the framework instance, stop if the application's initialization
	 * failed, load the JSON settings, then set up the SDK unless isKindele() is true. The callers
	 * shown ignore the returned value.
	 */
	protected boolean MobaFrameworkLibInstance() {

		// MobaFrameworkLibの初期化。
		MobaFrameworkLib.getInstance(getApplicationContext());

		if(!OreApplicationBase.getInstance().isSuccessInitialization()) {
			return false;
		}

		// jsonの受信と設定
		OreApplicationBase.getInstance().setupJsonData();

		final ConstData constData = OreApplicationBase.instance(getApplicationContext()).constData;
		if(!constData.isKindele()) {
			// TapjoySDKの設定
			TapjoyMager.init(getApplicationContext(), constData);
		}

		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus) {
			ImageView titleBackground = (ImageView)findViewById(R.id.titleBackground);
			ImageView startButton = (ImageView)findViewById(R.id.startButton);
			int vh = findViewById(R.id.titleView).getHeight();
			int bw = titleBackground.getWidth();
			int bh = titleBackground.getHeight();
			int ibw = startButton.getWidth();
			// Width is 0 before layout, and the guard also prevents dividing by zero in bbh.
			if(ibw > 0) {
				int ibh = startButton.getHeight();

				// Example: bw=1000 and a 500x100 button give bbw=800 and bbh=800*100/500=160. With
				// vh=1800 and bh=1400, offset=200, so the bottom padding is 360. Multiplying
				// before dividing keeps integer precision.
				int bbw = (int)(bw*0.8);
				int bbh = bbw * ibh/ibw;

				startButton.getLayoutParams().width = bbw;
				startButton.getLayoutParams().height = bbh;

				int offset = (vh-bh)/2;

				RelativeLayout layout = (RelativeLayout)findViewById(R.id.startButtonLayout);
				layout.setPadding(0, 0, 0, bbh + offset);
			}
		}

		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Returning true consumes the back key, so the title screen cannot be left with it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//キー操作を無効にするためにtrueを返す
			return true;
		}

	    //キーコードがKEYCODE_BACK以外の場合
	    return super.onKeyDown(keyCode, event);
	}

	protected void startWebViewActivity() {

		// On failure the check has already shown its alert.
		if(!checkFrameworkInitialization()) return;

		final Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
		startActivity(intent);
		// Finishing removes the title screen from the back stack.
		finish();
	}

	@Override
	protected void onDestroy() {
	    DLog.d();
	    super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
	    super.onStop();
	}

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
		// Adds the close item, id 3, in group 0 and order 0.
		menu.add(0, APPLICATION_CLOSE_ID, 0, APPLICATION_CLOSE).setIcon(android.R.drawable.ic_delete);

	   	 return super.onCreateOptionsMenu(menu);
    }

	@Override
   	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();

		// Finishes this activity, then still passes the item on to super.
		if(itemId == APPLICATION_CLOSE_ID) {
            finish();
		}

		return super.onOptionsItemSelected(item);
   	}

	private static final String APPLICATION_CLOSE = "アプリを終了する";
	private static final int APPLICATION_CLOSE_ID = 3;
}
