package com.minelor.spartanwar.utils.audio;

import com.minelor.spartanwar.utils.common.CommonUtils;

/**
 * Bridge to the engine's audio playback, which pauses and resumes with the activity.
 */
public class AudioEngine {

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

	public static native void pause();

	public static native void resume();

	private static native void initJNI();

	private static native void releaseJNI();
}
