package com.minelor.spartanwar.utils.common;

import java.util.Locale;

/**
 * Language codes as the game's data names them.
 */
public class LocaleUitls {

	/**
	 * Maps a language code of Java's Locale to the game's code: Java's legacy codes iw, in and ji
	 * become he, id and yi; Chinese becomes zh-Hant or zh-Hans by the default locale's script, else
	 * its region (TW, HK and MO write Traditional); other codes are kept.
	 */
	public static String getIOSLanguageCodeFromJava(String language) {
		switch (language) {
		case "iw":
			return "he";
		case "in":
			return "id";
		case "ji":
			return "yi";
		case "zh":
			Locale locale = Locale.getDefault();
			String script = locale.getScript();
			if (script.isEmpty()) {
				String region = locale.getCountry();
				return region.equals("TW") || region.equals("HK") || region.equals("MO") ? "zh-Hant" : "zh-Hans";
			}
			return script.equals("Hant") ? "zh-Hant" : "zh-Hans";
		default:
			return language;
		}
	}
}
