/*
 * Static device helpers. display reads the default Display from the window manager system service.
 * dumpMemory writes native and VM heap figures to the debug log. getDisplaySize reads the screen
 * size in pixels from an Activity's window manager. The methods share no state and can be called
 * in any order.
 */
package jp.co.evrevan.utility.device;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Debug;
import android.view.Display;
import android.view.WindowManager;

import jp.co.evrevan.utility.log.DLog;

/**
 * デバイスに関するユーティリティクラス
 */
public class Device {
    /**
     * Display の取得
     *
     * @param context Context
     * @return Display
     */
    @SuppressWarnings("deprecation")
    public static Display display(Context context){
        WindowManager windowManager =
                (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }

	/**
	 * メモリの状態を出力する
	 */
	public static void dumpMemory() {
		DLog.d("===================");
		DLog.d("native heap size is " + Debug.getNativeHeapSize() / 1024 + "KB");
		DLog.d("native allocated heap size is " + Debug.getNativeHeapAllocatedSize() / 1024 + "KB");
		DLog.d("dalvik heap size is " + Runtime.getRuntime().totalMemory() / 1024 + "KB");
		// Each figure is in bytes, and integer division by 1024 truncates it to whole KB.
		// Allocated VM heap is total minus free: 8388608 total and 2097152 free gives 6291456 /
		// 1024 = 6144KB.
		DLog.d("dalvik allocated heap size is " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 + "KB");
		DLog.d("===================");
	}
	/**
	 * 画面解像度を取得する
	 *
	 * @param activity Activity
	 * @return 画面サイズ(取得に失敗した場合は null)
	 */
	public static Point getDisplaySize(Activity activity){
		Point displaySize = new Point();
		try {
			activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
		} catch (Exception e) {
			// Any exception during the lookup is swallowed and reported as null, so callers must
			// null-check the result.
			return null;
		}
		return displaySize;
	}
}
