package com.minelor.spartanwar.utils.common;

import android.os.Process;
import android.widget.TextView;

import com.minelor.spartanwar.GameActivity;

/**
 * Calls between the activity and the engine that belong to no other bridge.
 */
public class CommonUtils {

	public static void init() {
		initJNI();
	}

	public static void purge() {
		CommonUtils.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				releaseJNI();
			}
		});
	}

	/**
	 * Runs the task on the GL thread, where the engine lives.
	 */
	public static void runOnGLThread(Runnable task) {
		GameActivity.gameActivity.mGLView.queueEvent(task);
	}

	/**
	 * A dialog title view showing the given text.
	 */
	public static TextView getCustomTitle(int textResId) {
		TextView title = new TextView(GameActivity.gameActivity);
		title.setText(textResId);
		int padding = (int) (16 * GameActivity.gameActivity.getResources().getDisplayMetrics().density);
		title.setPadding(padding, padding, padding, padding);
		title.setTextSize(20);
		return title;
	}

	public static void killSelf() {
		Process.killProcess(Process.myPid());
	}

	/**
	 * @return true when the engine consumed the back key.
	 */
	public static native boolean onBackPressed();

	public static native void onLuaResume();

	public static native void onLuaPause();

	private static native void initJNI();

	private static native void releaseJNI();
}
