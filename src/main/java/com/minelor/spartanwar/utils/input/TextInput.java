/*
 * Registers the engine's native text input side; init runs on the caller's thread, purge releases
 * it on the GL thread.
 */
package com.minelor.spartanwar.utils.input;

import com.minelor.spartanwar.utils.common.CommonUtils;

/**
 * Bridge between the engine and its text input.
 */
public class TextInput {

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

	private static native void initJNI();

	private static native void releaseJNI();
}
