package com.minelor.spartanwar.utils.network;

import com.minelor.spartanwar.utils.common.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Network helpers of the engine.
 */
public class NetUtils {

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
	 * Decodes form-style URL encoding: %XX escapes in UTF-8, and '+' as a space.
	 */
	public static String urlDecode(String text) throws UnsupportedEncodingException {
		return URLDecoder.decode(text, "UTF-8");
	}

	private static native void initJNI();

	private static native void releaseJNI();
}
