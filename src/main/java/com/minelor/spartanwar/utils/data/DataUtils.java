package com.minelor.spartanwar.utils.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.common.LocaleUitls;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The purpose of this class is to correctly process Game data.
 * These data includes:
 * 1. Read and save setting data.
 * 2. Unzip and delete game data
 *
 */
public class DataUtils {
	private static final String TAG = "DataUtils";
	private static final boolean DEBUG = false;
	// Whether the game data streams are checksummed.
	private static final boolean NEED_CHECKSUM = true;
	// Whether storage related debug output is enabled.
	private static final boolean DEBUG_STORAGE = false;
	// Whether CRC32 is used instead of Adler32 for checksums.
	private static final boolean USE_CRC32 = false;

	/**
	 * The root path of game data:
	 * /sdcard/minelor/galaxy_empire/AppOriginalData/Android
	 */
	public static final String RESOURCE_ROOT_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/minelor/galaxy_empire/AppOriginalData/Android";
	/**
	 * Expected total of extracted bytes; unzipAssetFile measures progress against this fixed
	 * figure, not against the archive's real content.
	 */
	public static final long RESOURCE_UNZIPPED_SIZE = 55513706;
	// Game stationed in the SDCard required minimum space, Unit: byte.
	private static final long GAME_NEEDED_SPACE_SIZE = 100 * 1024 * 1024;
	// Game settings related to the Key define
	public static final String KEY_HAS_UNZIP_DATA = "KEY_HAS_UNZIP_DATA";
	public static final String KEY_GAME_SET_LANGUAGE = "KEY_USER_SET_LANGUAGE";
	public static final String KEY_HAS_REMOVE_PREVIOUS_RES = "KEY_HAS_REMOVE_PREVIOUS_RES";

	private static final String ZIP_FILE_NAME = "minelor.zip";
	public static final String KEY_CURRENT_VERSION = "KEY_CURRENT_VERSION_CODE";
	
	public static final String SHARED_PREFERENCES_NAME = "spartan_war_config";
	/**
	 * Both stay null until initGameSettings runs and again after purge; the save methods and
	 * getGameSetLanguageCode need them set.
	 */
	private static SharedPreferences preferences = null;
	private static SharedPreferences.Editor editor = null;

	private static int appVersion = 0;
	private static boolean isFirstInstall = false;

	/**
	 * Every save method commits through this one shared editor, so each put is written before the
	 * method returns.
	 */
	private static void init(){	
		preferences = GameActivity.gameActivity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	public static SharedPreferences getSharedPreferences(){
		return preferences;
	}

	/**
	 * Requires initGameSettings first; before that, or after purge, editor is null.
	 */
	public static void saveBooleanValue(String key, boolean value){
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void saveIntValue(String key, int value){
		editor.putInt(key, value);
		editor.commit();
	}	
	
	public static void saveStringValue(String key, String value){
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * Initialize
	 */
	public static void initGameSettings(){
		// Must run before any other access here, because it creates preferences and editor.
		init();

		// -1 is the sentinel for "never saved", either because this is the first install or
		// because the settings were cleared.
		int versionCode = getSharedPreferences().getInt(KEY_CURRENT_VERSION, -1);
		if (versionCode == -1) {
			// maybe first install or the saved settings have been cleared
			isFirstInstall = true;
		}
		//Initialize the default settings and the game language.
		if(!preferences.getBoolean(KEY_HAS_UNZIP_DATA, false)){
			// Defaults are written only while extraction has not completed, so a language the
			// player chose afterwards is not replaced by the device language.
			editor.putBoolean("BUILD", true);
			editor.putBoolean("COMBAT", true);
			editor.putString(KEY_GAME_SET_LANGUAGE, getDeviceLanguage());
			editor.commit();
		}

	}

	//*****************The following section deals with the memory card *******************//
	/**
	 * whether to storage card loading
	 * @return	condition of the storage (load well back true, whereas false)
	 */
	public static boolean isStorageMounted(){
		// Judging the phone whether mounted SDCard
		return Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED) == 0? true : false; 
	}

	/**
	 * whether the capacity of SDCard can install storage space of game (100M)
	 * @param extraSize size that does not need to be available any more, Unit: byte.
	 * @return storing game space whether enough
	 */
	public static boolean isStorageSpaceEnough(long extraSize) {
		//The available capacity of SDCard read
		long sdcardSize = getSDCardSize()[1];
		//Determines whether the available capacity of SDCard now more than or equal to game requires capacity.
		//If read SDCard capacity short of game requires capacity is assured false
		
		long needSize = GAME_NEEDED_SPACE_SIZE - extraSize;
		// extraSize lowers the required amount, e.g. extraSize of 30 MB means 70 MB free is
		// enough. An unmounted card reports 0 free, so this is false unless extraSize is at least
		// 100 MB.
		return sdcardSize >= needSize ? true : false;
	}
	
	public static boolean isStorageSpaceEnough(){
		return isStorageSpaceEnough(0);
	}

	/**
	 * read SDCard capacity total capacity and left over capacity
	 * @return array of total softcard capacity and left over capacity
	 */
	public static long[] getSDCardSize(){
		//Preservation SDCard capacity total information array
		long sdcardSize[] = {0, 0};
		//Can the first step readout SDCard
		if(isStorageMounted()){
			//Second step read SDCard path
			File sdcardDir = Environment.getExternalStorageDirectory();
			//Take third steps to read the total capacity condition of SDCard
			StatFs statFs = new StatFs(sdcardDir.getPath());
			// The int block counts are widened to long before multiplying. Otherwise 4096-byte
			// blocks times 1,000,000 blocks (about 4.1e9) would overflow int.
			int blockSize = statFs.getBlockSize();    //Fourth step reads SDCard of blockSize
			int blockCount = statFs.getBlockCount();  //Fourth step reads SDCard total block count
			int availableBlocks = statFs.getAvailableBlocks();    //Fourth step reads SDCard available block count

			sdcardSize[0] = (long)blockSize * blockCount;
			sdcardSize[1] = (long)blockSize * availableBlocks;
		}
		return sdcardSize;
	}


	/**
	 * Storage calculation capacity of statistical expression (general statistical memory amount, memory space amount and so on).
	 * Values above 900 of a unit are converted into the next unit (1024 scale),
	 * for example, 1,250,000 is converted into 1.19MB.
	 * @param size original value measure
	 * @return	statistical value of expression character string
	 */
	public static String formatSize(long size) {
		return formatSize(size, false);
	}

	/**
	 * Storage calculation capacity of statistical expression
	 * @param size original value measure
	 * @param ignore900kb whether to use fewer decimal digits for values from 1 to 100
	 * @return	statistical value of expression character string
	 */
	public static String formatSize(long size, boolean ignore900kb) {
		// Each step divides by 1024 once the value passes 900. For example, 1,250,000 becomes
		// 1220.7 KB and then 1.19 MB, and 950 bytes becomes 0.93KB.
		String suffix = "B";
		float fSize = size;
		if (fSize > 900) {
			suffix = "KB";
			fSize /= 1024;
		}
		if (fSize > 900) {
			suffix = "MB";
			fSize /= 1024;
		}
		if (fSize > 900) {
			suffix = "GB";
			fSize /= 1024;
		}
		if (fSize > 900) {
			suffix = "TB";
			fSize /= 1024;
		}
		if (fSize > 900) {
			suffix = "PB";
			fSize /= 1024;
		}

		// Because of the 900 threshold the value can end up below 1, for example 0.93.
		// String.format uses the default locale, so the decimal separator follows the device.
		String resultBuffer;
		if (fSize < 1) {
			resultBuffer = String.format("%.2f", fSize);
		} else if (fSize < 10) {
			if (ignore900kb) {
				resultBuffer = String.format("%.1f", fSize);
			} else {
				resultBuffer = String.format("%.2f", fSize);
			}
		}else if (fSize < 100) {
			if (ignore900kb) {
				resultBuffer = String.format("%.0f", fSize);
			} else {
				resultBuffer = String.format("%.2f", fSize);
			}
		} else {
			resultBuffer = String.format("%.0f", fSize);
		}
		return (resultBuffer + suffix);
	}

	//*****************The above paragraph deals with the memory card *******************//

	//**********************The following section handles the data unzip***************************//
	/**
	 * Is it  the first the install APK the .
	 * @return  True if is the first time to install the APP, otherwise False.
	 */
	public static boolean isFirstInstall() {
		return isFirstInstall;
	}

	/**
	 * Is it the APP version expired, it is determined by comparing the saved version code with the version code of the installed APP package.
	 * @return True if the installed APP version is expired, otherwise False.
	 */
	public static boolean isAppVersionExpired() {
		// As a side effect this sets appVersion, which unzipGameData stores after a successful
		// extraction. Call this first, or the stored version stays at its previous value (0 at
		// start).
		boolean isChanged = false;
		PackageManager manager = GameActivity.gameActivity.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(GameActivity.gameActivity.getPackageName(), 0);
			appVersion = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			DebugUtil.LogException(TAG, e);
		}

		// A missing key reads as -1, so any installed version code of 0 or more counts as expired.
		int versionCode = getSharedPreferences().getInt(KEY_CURRENT_VERSION, -1);
		if (versionCode < appVersion) {
			isChanged = true;
		}
		
		return isChanged;
	}

	/**
	 * Unzip the game resource in a background thread.
	 */
	public static void unzipGameData() {
		
		// The flag is cleared before work starts, so an extraction that is interrupted or fails
		// leaves it false and is redone.
		DataUtils.saveBooleanValue(KEY_HAS_UNZIP_DATA, false);
		new Thread(){
			public void run(){
				try {		
					// Notify the start of extraction, then remove existing resources
					GameActivity.gameHandler.sendEmptyMessage(GameActivity.MSG_UNZIP_DATA_SHOW_LOADING_DIALOG);
					deleteExistingAssetFile(false);
					unzipAssetFile(GameActivity.gameActivity, ZIP_FILE_NAME, Environment.getExternalStorageDirectory().getAbsolutePath(), true);
				} catch (Exception e) {
					DebugUtil.LogException(TAG, e);
					// Notify that the extraction failed
					GameActivity.gameHandler.sendEmptyMessage(GameActivity.MSG_UNZIP_DATA_FAILED);
					return;
				}
				// The flag and the version are saved only after every entry has been written.
				DataUtils.saveBooleanValue(KEY_HAS_UNZIP_DATA, true);
				DataUtils.saveIntValue(KEY_CURRENT_VERSION, appVersion);
				// Notify that the extraction finished
				GameActivity.gameHandler.sendEmptyMessage(GameActivity.MSG_UNZIP_DATA_SUCCEEDED);
			}
		}.start();
	}

	/**
	 * Deletes the extracted game resources, and optionally the saved game data.
	 * @param certain need delete game data
	 */
	public static void deleteExistingAssetFile(boolean certain) {
		String directory = Environment.getExternalStorageDirectory().getAbsolutePath();
		try {
			// Any exception here is only logged, so unzipGameData goes on to extract even if the
			// deletion was partial.
			removePreviousRes(directory);

			deleteFileRecursively(directory + "/minelor/galaxy_empire/AppOriginalData/Android");

			// Erase player's Save only when requested.
			if (certain) {
				// The player's saved data is removed only when certain is true.
				deleteFileRecursively(directory + "/minelor/galaxy_empire/Documents");
			}
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}

	}

	private static void removePreviousRes(String directory) {
	}


	/**
	 * Delete custom data directory
	 * @param path path of the file or directory to delete
	 */
	private static void deleteFileRecursively(String path) throws IOException{
		// A path that does not exist is only logged, not treated as an error.
		File file = new File(path);
		if(file.exists()){
			if(file.isDirectory()){
				File[] childFiles = file.listFiles();
				if(childFiles.length == 0){
					file.delete();
				}else{
					for (int i = 0; i < childFiles.length; i++) {
						deleteFileRecursively(childFiles[i].getAbsolutePath());
					}
					// Children are removed first because File.delete does not remove a directory
					// that still has contents.
					file.delete();
				}
			}else{
				file.delete();
			}
		}else{
			DebugUtil.LogDebug(TAG, "delete file does not exist: " + path);
		}
	}

	/**
	 * Unzips an asset file into the directory.
	 * @param fileName This is asset in the file name, called "minelor.zip".
	 * @param outputDirectory The directory of the output, created if it does not exist.
	 * @param isReWrite Whether to overwrite the existing file.
	 * @throws IOException IO exceptions may be thrown.
	 */
	public static void unzipAssetFile(Context context, String fileName, String outputDirectory, boolean isReWrite)
			throws IOException {
		// Create an output file directory object.
		File targetDirectory = new File(outputDirectory);
		// If directory is not exists, to create a directory.
		if (!targetDirectory.exists()) {
			// Entry names are resolved relative to outputDirectory.
			targetDirectory.mkdirs();
		}
		// Create the input stream object.
		InputStream inputStream = context.getAssets().open(fileName);
		InputStream tempInputStream = new CheckedInputStream(inputStream, new Adler32());
		InputStream in = new BufferedInputStream(tempInputStream);
		// An input object has zipInput stream stream.
		ZipInputStream zipInput = new ZipInputStream(in);
		// Files in the zip, using ZipEntry said.
		ZipEntry entry = null;
		// Cache byte array, used to read and write data.
		byte[] buffer = new byte[1024 * 20];
		
		int percentageCompleted = 0;
		int last = 0;
		float writeBytes = 0;
		// For example, after 27,756,853 bytes are written the progress is 50. If more bytes than
		// this figure are written, the percentage rises above 100.
		float target = RESOURCE_UNZIPPED_SIZE;
		
		try {
			// zipInput read a entry (file in Zip) .
			while((entry = zipInput.getNextEntry())!= null ) {

				// If an entry (file in a Zip) are catalog,
				// so created a file of the same directory.
				if (entry.isDirectory()) {
					File directory = new File(outputDirectory + File.separator + entry.getName());
					if (isReWrite || !directory.exists()) {
						directory.mkdir();
					}
				} else {
					// Otherwise basic is a files, then create a zip file with the same name.
					File file = new File(outputDirectory + File.separator + entry.getName());
					if(isReWrite || !file.exists()){
						file.createNewFile();
					} else {
						// When isReWrite is false, an existing file is kept, and its data is skipped
						// by the next getNextEntry call.
						continue;
					}
					// Create output streams, write data to a file.
					OutputStream outStream = new FileOutputStream(file);
					OutputStream tempOutput = new CheckedOutputStream(outStream, new Adler32());
					OutputStream out = new BufferedOutputStream(tempOutput);
					try {
						int len = 0;
						while((len = zipInput.read(buffer))>0) {
							// Write data to a file.
							out.write(buffer, 0, len);
					
							writeBytes += len;
							percentageCompleted = (int) (100.0f * writeBytes / target);
							// A message is sent only when the whole-number percentage changes, which is at
							// most about one per percent.
							if (last != percentageCompleted) {
								// Report the extraction progress
								android.os.Message msg = GameActivity.gameHandler.obtainMessage(GameActivity.MSG_UNZIP_DATA_SET_PROGRESS, percentageCompleted, 0);
								GameActivity.gameHandler.sendMessage(msg);
								last = percentageCompleted;
							}
						}
					} finally {
						// Closed on an error too.
						out.close();
					}
				}
			}
		} finally {
			// Closes the asset stream under it, on an error too.
			zipInput.close();
		}
	}
	
	//**********************The above paragraph deals with data unzip***************************//
	
	/**
	 * Gets the equipment currently language.
	 * @return Currently the equipment language.
	 */
	public static String getDeviceLanguage() {
		String language = Locale.getDefault().getLanguage();
		return LocaleUitls.getIOSLanguageCodeFromJava(language);
	}

	/**
	 * Gets the game currently set the language.
	 * @return Game currently set the language.
	 */
	public static String getGameSetLanguageCode() {
		// Falls back to the current device language when the player has not set a language.
		return preferences.getString(KEY_GAME_SET_LANGUAGE, getDeviceLanguage());
	}

	//********************This section releases the stored references************************//
	public static void purge() {
		// After this, save calls and getGameSetLanguageCode need initGameSettings to run again.
		preferences = null;
		editor = null;
	}
}
