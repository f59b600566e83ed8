/*
 * Checks the DataUtils settings and language codes, then external storage size, free space, size
 * formatting and deleting the game folders. initGameSettings keeps values already saved, and the
 * language code follows the device locale only while none is saved. The storage test registers
 * disk statistics for the folder that Game.storage mounts and then works through the DataUtils
 * calls in turn. Both tests change the default locale, so it is put back after each one.
 */
package com.minelor.spartanwar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;

import com.minelor.spartanwar.utils.common.LocaleUitls;
import com.minelor.spartanwar.utils.data.DataUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Locale;

/**
 * Settings, the game's language, storage size and space, and deleting the game data.
 */
@RunWith(RobolectricTestRunner.class)
public class DataUtilsTest {
	/**
	 * Captured when the instance is built, before any test changes it.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void defaultsAreWrittenUntilTheDataIsUnzippedAndTheLanguageFallsBackToTheDevices() {
		Locale.setDefault(Locale.TRADITIONAL_CHINESE);
		Game.start();
		SharedPreferences settings = DataUtils.getSharedPreferences();
		assertTrue(settings.getBoolean("BUILD", false) && settings.getBoolean("COMBAT", false));
		assertEquals("zh-Hant", DataUtils.getGameSetLanguageCode());

		DataUtils.saveStringValue(DataUtils.KEY_GAME_SET_LANGUAGE, "fr");
		DataUtils.saveBooleanValue("BUILD", false);
		DataUtils.saveIntValue("LEVEL", 3);
		// Running it again keeps the saved language, the false flag and the int rather than
		// writing defaults over them.
		DataUtils.initGameSettings();
		assertEquals("fr", DataUtils.getGameSetLanguageCode());
		assertFalse(settings.getBoolean("BUILD", true));
		assertEquals(3, settings.getInt("LEVEL", 0));

		// With the saved language removed, the code follows the device locale again.
		settings.edit().remove(DataUtils.KEY_GAME_SET_LANGUAGE).commit();
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		assertEquals("zh-Hans", DataUtils.getGameSetLanguageCode());
		// The script decides, not the region: zh-Hant-CN still gives zh-Hant.
		Locale.setDefault(Locale.forLanguageTag("zh-Hant-CN"));
		assertEquals("zh-Hant", DataUtils.getDeviceLanguage());
		Locale.setDefault(Locale.GERMANY);
		assertEquals("de", DataUtils.getDeviceLanguage());
		// Java's legacy codes iw, in and ji map to he, id and yi.
		for (String[] legacy : new String[][] {{"iw", "he"}, {"in", "id"}, {"ji", "yi"}}) {
			assertEquals(legacy[1], LocaleUitls.getIOSLanguageCodeFromJava(legacy[0]));
		}
	}

	@Test
	public void storageSizeSpaceAndDeletingTheData() throws Exception {
		Game.storage(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		// 100 * 1024 * 1024 / 4096 = 25600 blocks.
		int needed = 100 * 1024 * 1024 / 4096; // blocks of Robolectric's 4096 bytes
		// Total 51200 blocks, free 25600, available 25599, so the available space falls one block
		// under 100 MB.
		ShadowStatFs.registerStats(storage, 2 * needed, needed, needed - 1);
		// The result is {total, available}: 51200 * 4096 = 209715200 and 25599 * 4096 = 104853504.
		assertArrayEquals(new long[] {2L * needed * 4096, (needed - 1) * 4096L}, DataUtils.getSDCardSize());
		assertFalse(DataUtils.isStorageSpaceEnough());
		// 4096 bytes fits in the 104853504 available bytes, so a smaller need passes.
		assertTrue(DataUtils.isStorageSpaceEnough(4096));

		Locale.setDefault(Locale.US);
		// Sizes use powers of 1024: 1250000 / 1048576 ≈ 1.19MB and 950 / 1024 ≈ 0.93KB, and
		// anything under 1024 stays in B; the US locale fixes the decimal point.
		assertEquals("1.19MB", DataUtils.formatSize(1_250_000));
		assertEquals("0.93KB", DataUtils.formatSize(950));
		assertEquals("500B", DataUtils.formatSize(500));
		assertEquals("5.0MB", DataUtils.formatSize(5 * 1024 * 1024, true));

		File data = new File(storage, "minelor/galaxy_empire/AppOriginalData/Android/data");
		File saves = new File(storage, "minelor/galaxy_empire/Documents");
		assertTrue(data.mkdirs() && saves.mkdirs() && new File(saves, "save.dat").createNewFile());
		// false removes only the AppOriginalData tree and leaves Documents; true also removes
		// Documents.
		DataUtils.deleteExistingAssetFile(false);
		assertFalse(data.getParentFile().exists());
		assertTrue(new File(saves, "save.dat").exists());
		DataUtils.deleteExistingAssetFile(true);
		assertFalse(saves.exists());

		Game.storage(Environment.MEDIA_UNMOUNTED);
		// Unmounted storage reports 0 for both values.
		assertArrayEquals(new long[] {0, 0}, DataUtils.getSDCardSize());
	}
}
