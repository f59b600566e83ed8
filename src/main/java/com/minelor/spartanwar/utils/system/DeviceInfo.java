package com.minelor.spartanwar.utils.system;

import android.provider.Settings;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.common.CommonUtils;

import java.util.Locale;

/**
 * Facts about the device that the engine and the push server ask for.
 */
public class DeviceInfo {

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

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getCountry() {
		return Locale.getDefault().getCountry();
	}

	/**
	 * The device's Android id, which stays the same for this app across launches.
	 */
	public static String getUdid() {
		return Settings.Secure.getString(GameActivity.gameActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getPackageName() {
		return GameActivity.gameActivity.getPackageName();
	}

	private static native void initJNI();

	private static native void releaseJNI();
}
