/*
 * Hosts the game. On create it asks for external-storage and phone-state permissions, and only
 * once both are held does it set up the splash background, the wake lock and the analytics and
 * ad-tracking SDKs. It then either starts the game or unzips the game data first; in that case the
 * game starts when the static gameHandler receives MSG_UNZIP_DATA_SUCCEEDED. Lifecycle callbacks
 * pause and resume the GL view, audio, video, accelerometer and Lua side through doEnterBackGround
 * and doEnterForeground. The isEnterBackground flag makes screen-off and onStop pause the game
 * only once. The static gameActivity and gameHandler expose this instance until releaseData clears
 * them on destroy, and Facebook login, friends and share results reach the game through
 * CommonUtils.runOnGLThread.
 */
package com.minelor.spartanwar;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mobileapptracker.MobileAppTracker;
import com.minelor.ge.R;
import com.minelor.spartanwar.google.gcm.GCMUtils;
import com.minelor.spartanwar.utils.audio.AudioEngine;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.db.DBUtils;
import com.minelor.spartanwar.utils.db.DatabaseUtils;
import com.minelor.spartanwar.utils.gl.GL2JNILib;
import com.minelor.spartanwar.utils.gl.GL2JNIView;
import com.minelor.spartanwar.utils.helpshift.HelpShiftUtils;
import com.minelor.spartanwar.utils.input.TextInput;
import com.minelor.spartanwar.utils.network.ExtHttpConnection;
import com.minelor.spartanwar.utils.network.NetUtils;
import com.minelor.spartanwar.utils.notification.NotificationUtils;
import com.minelor.spartanwar.utils.social.SocialUtils;
import com.minelor.spartanwar.utils.store.StoreUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.minelor.spartanwar.utils.video.VideoEngine;
import com.minelor.spartanwar.utils.view.MyRelativeLayout;
import com.umeng.analytics.game.UMGameAgent;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameActivity extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback{
	private static final String LIB_NAME = "galaxyempire";

	static {
		// Loaded once when the class is first initialized, so the native library is in place
		// before onCreate or any static member runs.
		System.loadLibrary(LIB_NAME);
	}

	/**
	 * When true, enableAccelerometer and printKeyHash log, and the Umeng agent runs in debug mode.
	 */
	private static final boolean DEBUG = true;
	private static final String TAG = "GameActivity";
	private static final boolean GLVIEW_IN_LAYOUT_WIDGET = false;

	/**
	 * Dialog ids passed to showDialog and turned into dialogs by onCreateDialog; DIALOG_LOADING
	 * yields a spinner, the others alert dialogs.
	 */
	public static final int DIALOG_EXIT_GAME = 1;
	public static final int DIALOG_NEED_MOUNT_SD = 2;
	public static final int DIALOG_SD_SPACE_NOT_ENOUGH = 3;
	public static final int DIALOG_UNZIP_FAILED = 4;
	public static final int DIALOG_PAYMENT_PURCHASED = 7;
	public static final int DIALOG_GCM_ERROR_ACCOUNT_MISSING = 8;
	public static final int DIALOG_GCM_ERROR_AUTHENTICATION_FAILED = 9;
	public static final int DIALOG_LOADING = 10;

	/**
	 * Message.what codes handled by gameHandler: the unzip codes drive the progress dialog and, on
	 * success, startGame; the wake-lock codes toggle mWakeLock. MSG_UNZIP_DATA_SET_PROGRESS
	 * carries its value in arg1, which is formatted into the dialog message.
	 */
	public static final int MSG_UNZIP_DATA_SHOW_LOADING_DIALOG = 1000;
	public static final int MSG_UNZIP_DATA_FAILED = 1001;
	public static final int MSG_UNZIP_DATA_SET_PROGRESS = 1002;
	public static final int MSG_UNZIP_DATA_SUCCEEDED = 1003;
	public static final int MSG_ACQUIRE_WAKE_LOCK = 1004;
	public static final int MSG_RELEASE_WAKE_LOCK = 1005;

	/**
	 * separators used when passing facebook friends to the game
	 */
	public static final String fbFriendsSplit1 = "|||";
	/**
	 * Within one friend the fields are joined by fbFriendsSplit2; each friend taken from a list
	 * ends with fbFriendsSplit1.
	 */
	public static final String fbFriendsSplit2 = "~~";

	/**
	 * Both are ANDed with false, so they stay false whatever DEBUG is, and the startGame cleanup
	 * guarded by DEBUG_INIT_DATA always runs.
	 */
	private static final boolean DEBUG_LIFE_CYCLE = DEBUG && false;
	private static final boolean DEBUG_INIT_DATA = DEBUG && false;
	private static final long LOGO_DISPLAY_TIME = 3000l; // 3s
	/**
	 * Set once both required permissions are held; onStartCallBack reads it.
	 */
	private boolean g_isPermissionOK = false;
	/**
	 * True until the first onPermissionAllOK, which clears it so game data and SDK setup run only
	 * once, even if permissions are checked again.
	 */
	private boolean g_GameIsCreateState = true;
	/**
	 * Starts true, so the first onPermissionAllOK also calls onStartCallBack; onStartCallBack sets
	 * it again while a permission is still missing.
	 */
	private boolean g_bNeedOnStartCallback = true;
	/**
	 * onActivityResult forwards every result to it. It is created in initThirdpartySDK and
	 * replaced on each FaceBookLogin, and the share dialog registers on whichever instance is
	 * current.
	 */
	CallbackManager callbackManager = null;
	AccessTokenTracker accessTokenTracker = null;
	/**
	 * Last Facebook token, set by a successful login or taken from the SDK's current token before
	 * a friends request.
	 */
	AccessToken accessToken = null;

	/**
	 * for AppsFlyer
	 */
	private static final String CURRENCY_CODE = "USD";
	private static final String EVENT_NAME_PURCHASE = "Sale";

	/**
	 * for flurry
	 */
	private static String FLURRY_API_KEY = null;
	/**
	 * Static so other code can reach the tracker. It stays null until startMobileAppTracking runs
	 * after permissions are granted, and releaseData clears it.
	 */
	public static MobileAppTracker mobileAppTracker = null;
	private static String MAT_ADVERTISER_ID = null;
	private static String MAT_CONVERSION_KEY = null;
	private static String MOBILE_APP_TRACKING_SITE_ID = null;
	private static String UMENG_KEY = null;
	private static String UMENG_CHANNEL_ID = null;

	/**
	 * UI control
	 */
	public static Handler gameHandler = new Handler() {
		// Each case calls through the static gameActivity, so messages must only arrive after
		// initData has set it and before releaseData clears both it and this handler.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UNZIP_DATA_SHOW_LOADING_DIALOG:
				gameActivity.showLoadingDialog();
				break;
			case MSG_UNZIP_DATA_FAILED:
				gameActivity.dismissLoadingDialog();
				gameActivity.showDialog(DIALOG_UNZIP_FAILED);
				break;
			case MSG_UNZIP_DATA_SET_PROGRESS:
				gameActivity.setLoadingDialogProgress(msg.arg1);
				break;
			case MSG_UNZIP_DATA_SUCCEEDED:
				gameActivity.dismissLoadingDialog();
				gameActivity.startGame();
				break;
			case MSG_ACQUIRE_WAKE_LOCK:
				gameActivity.acquireWakeLock();
				break;
			case MSG_RELEASE_WAKE_LOCK:
				gameActivity.releaseWakeLock();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	/**
	 * Static reference set in initData, used by gameHandler and the SDK setup, and cleared in
	 * releaseData.
	 */
	public static GameActivity gameActivity = null;
	/**
	 * Acts as the sign that the game is running: lifecycle pausing, resuming and purging are
	 * skipped while it is null.
	 */
	public GL2JNIView mGLView = null;
	private MyRelativeLayout gameLayout = null;
	Handler handler = new Handler();

	/**
	 * background shown while unzipping data
	 */
	private Bitmap unzipBitmap = null;
	/**
	 * Screen-sized copy of unzipBitmap used as the layout background while loading; startGame
	 * recycles both.
	 */
	private Bitmap backgroundBitmap = null;

	/**
	 * display loading progress bar
	 */
	private ProgressDialog loadingDialog = null;

	/**
	 * WakeLook
	 */
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * True while this code holds mWakeLock through acquireWakeLock. onResume and onPause reacquire
	 * and release the lock without clearing this flag, so the hold survives a pause until
	 * releaseWakeLock runs.
	 */
	private boolean isScreenLocked = false;
	/**
	 * Non-null only between registScreenOffReceiver and unregistScreenOffReceiver.
	 */
	private ScreenOffReceiver screenOffReceiver = null;

	/**
	 * The two variables monitor the game whether in background and in alive status
	 */
	public boolean isEnterBackground = false;
	/**
	 * isGameRunning is true from onCreate until releaseData.
	 */
	public boolean isGameRunning = false;

	/**
	 * Builds a dialog the first time showDialog is called for an id. The start-failure dialogs
	 * finish the activity on OK and cannot be cancelled, so the player can only leave.
	 * DIALOG_LOADING returns early because it is a ProgressDialog rather than an AlertDialog, and
	 * unknown ids go to the superclass.
	 */
	protected Dialog onCreateDialog(int id, Bundle args) {
		AlertDialog dialog = null;
		switch (id) {
		case DIALOG_EXIT_GAME:
			dialog = new AlertDialog.Builder(this)
					.setCustomTitle(CommonUtils.getCustomTitle(R.string.dialog_msg_exit_game))
					.setPositiveButton(R.string.yes, getFinishGameBtnListener()).setNegativeButton(R.string.no, null)
					.create();
			break;

		case DIALOG_NEED_MOUNT_SD:
			dialog = createStartFailedDialog(R.string.dialog_msg_need_mount_sd);
			break;

		case DIALOG_SD_SPACE_NOT_ENOUGH:
			dialog = createStartFailedDialog(R.string.dialog_msg_sd_space_not_enough);
			break;

		case DIALOG_UNZIP_FAILED:
			dialog = createStartFailedDialog(R.string.dialog_msg_unzip_failed);
			break;

		case DIALOG_PAYMENT_PURCHASED:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.dialog_msg_payment_purchased)
					.setPositiveButton(R.string.ok, null).setCancelable(false).create();
			break;
		case DIALOG_GCM_ERROR_ACCOUNT_MISSING:
			dialog = createGoogleGCMErrorDialog(DIALOG_GCM_ERROR_ACCOUNT_MISSING,
					R.string.dialog_msg_gcm_error_account_missing);
			break;

		case DIALOG_GCM_ERROR_AUTHENTICATION_FAILED:
			dialog = createGoogleGCMErrorDialog(DIALOG_GCM_ERROR_AUTHENTICATION_FAILED,
					R.string.dialog_msg_gcm_error_authentication_failed);
			break;

		case DIALOG_LOADING:
			return createLoadingDialog();

		default:
			return super.onCreateDialog(id, args);
		}

		return dialog;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	private DialogInterface.OnClickListener getFinishGameBtnListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GameActivity.this.finish();// this will cause onDestroy gets called.
			}
		};
	}

	private DialogInterface.OnClickListener getDialogDismissBtnListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
	}

	/**
	 * The tag picks the settings screen: a missing account opens the add-account screen, and a
	 * failed authentication opens sync settings.
	 */
	private DialogInterface.OnClickListener getGCMPositiveBtnListener(final int tag) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = null;
				switch (tag) {
				case DIALOG_GCM_ERROR_ACCOUNT_MISSING:
					intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
					break;
				case DIALOG_GCM_ERROR_AUTHENTICATION_FAILED:
					intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
					break;
				default:
					break;
				}

				GameActivity.this.startActivity(intent);
			}
		};
	}

	private DialogInterface.OnClickListener getGCMNegativeBtnListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Remind-me-later only sets the mute flag on GCMIntentService; the dialog closes
				// as it does after any button click.
				GCMIntentService.isAlertMute = true;
			}
		};
	}

	/**
	 * Changes an already built dialog in place, and each null argument leaves that part as it is.
	 * When button text is given, the visible button, if any, is relabelled at once, and setButton
	 * stores the text and listener; a null listener is replaced by one that only dismisses.
	 */
	private void refreshDialog(AlertDialog dialog, final String title, final String msg, final String positiveBtnTxt,
			final DialogInterface.OnClickListener positiveBtnListener, final String negativeBtnTxt,
			final DialogInterface.OnClickListener negativeBtnListener) {
		if (title != null) {
			dialog.setTitle(title);
		}

		if (msg != null) {
			dialog.setMessage(msg);
		}

		if (positiveBtnTxt != null) {
			Button positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (positiveBtn != null) {
				positiveBtn.setText(positiveBtnTxt);
			}
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveBtnTxt,
					positiveBtnListener == null ? getDialogDismissBtnListener() : positiveBtnListener);
		}

		if (negativeBtnTxt != null) {
			Button negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (negativeBtn != null) {
				negativeBtn.setText(negativeBtnTxt);
			}
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeBtnTxt,
					negativeBtnListener == null ? getDialogDismissBtnListener() : negativeBtnListener);
		}
	}

	/**
	 * Shared by the SD-card and unzip failures: titled sorry, OK finishes the game, and back
	 * cannot dismiss it.
	 */
	private AlertDialog createStartFailedDialog(int msgId) {
		return new AlertDialog.Builder(this).setTitle(R.string.sorry).setIcon(android.R.drawable.stat_notify_sdcard_usb)
				.setMessage(msgId).setPositiveButton(R.string.ok, getFinishGameBtnListener()).setCancelable(false)
				.create();
	}

	private AlertDialog createGoogleGCMErrorDialog(int tag, int msgId) {
		return new AlertDialog.Builder(this).setTitle(R.string.dialog_title_gcm_error).setMessage(msgId)
				.setPositiveButton(R.string.ok, getGCMPositiveBtnListener(tag))
				.setNegativeButton(R.string.remind_me_later, getGCMNegativeBtnListener()).setCancelable(false).create();
	}

	/**
	 * Spinner with no title or message; showLoadingDialog builds its own ProgressDialog instead of
	 * using this one.
	 */
	private Dialog createLoadingDialog() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	public void onBackPressed() {
		// CommonUtils.onBackPressed returning true means the press was consumed there; only
		// otherwise does the exit confirmation appear.
		if (!CommonUtils.onBackPressed()) {
			showDialog(DIALOG_EXIT_GAME);
		}
	}

	/*
	 * Accelerometer sensor code
	 */
	private SensorManager m_sensorManager;
	private Sensor m_accelerometer;
	private SensorEventListener m_sensorEventListener;
	private boolean m_accelerometerEnabled;

	/**
	 * Feeds raw accelerometer readings to the game; accuracy changes are ignored.
	 */
	class MySensorEventListener implements SensorEventListener {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		};

		/**
		 * Example: a phone lying flat reads about 9.81 on z, which becomes roughly -1.0 g after
		 * the multiplication; every axis is scaled the same way.
		 */
		@Override
		public void onSensorChanged(SensorEvent event) {
			// convert the acceleration from ms^-2 to g, with inverted axes
			GL2JNILib.accelerometerEvent(event.values[0] * -0.101936795f, event.values[1] * -0.101936795f,
					event.values[2] * -0.101936795f);
		}
	}

	/**
	 * Remembers the requested state so suspendResumeSensors can restore it after a pause. Needs
	 * startGame to have created m_sensorManager first.
	 */
	public void enableAccelerometer(boolean enable, float updateFrequency) {
		if (DEBUG) {
			DebugUtil.LogDebug(TAG, "enableAccelerometer " + enable + ": " + updateFrequency + " Hz");
		}
		updateAccelerometer(enable);
		m_accelerometerEnabled = enable;
	}

	/**
	 * Unregistering first keeps the listener from being registered twice when enabled is passed
	 * repeatedly; registration uses SENSOR_DELAY_GAME.
	 */
	protected void updateAccelerometer(boolean enabled) {
		m_sensorManager.unregisterListener(m_sensorEventListener); // does nothing if not registered

		if (enabled) {
			m_sensorManager.registerListener(m_sensorEventListener, m_accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	// Pause accelerometer if we pause
	protected void suspendResumeSensors(boolean resume) {
		// Pausing passes false without touching m_accelerometerEnabled, so resuming re-registers
		// the listener only if the game had it on.
		if (resume) {
			updateAccelerometer(m_accelerometerEnabled);
		} else {
			updateAccelerometer(false);
		}
	}

	/**
	 * The Facebook callback manager sees every result first. StoreUtils then claims its own
	 * request codes, and only results it does not take reach the superclass.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.v("guo", "onActivityResult ---=" + requestCode +"  resultCode=" + resultCode);
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
		if (!StoreUtils.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Request code for the batched permission request, matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
	/**
	 * Turns a permission into the words shown in the denial message; any other permission gives an
	 * empty string.
	 */
	private String getPermissionDesc(String permission) {
		String desc = "";
		if (permission == Manifest.permission.READ_PHONE_STATE) {
			desc = "phone state";
		} else if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
			desc = "external storage";
		}
		return desc;
	}

	/**
	 * The message lists the denied permissions. When a retry is allowed, OK asks again and No
	 * finishes the activity; when it is not, the only button, OK, finishes it.
	 */
	private void showMessageOK(String message, boolean bCanRetry) {
		String displayMessage = "";
		if ( !bCanRetry) {
			displayMessage = String.format(getResources().getString(R.string.app_cant_run), message);
		} else {
			displayMessage = String.format(getResources().getString(R.string.app_cant_run_canretry), message);
		}
		if (bCanRetry) {
			new AlertDialog.Builder(GameActivity.this)
					.setTitle(R.string.permission_is_denied)
					.setMessage(displayMessage)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							GameActivity.this.CheckPermissionForAndroid_M();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GameActivity.this.finish();
						}
					})
					.setCancelable(false)
					.create()
					.show();
		} else {
			new AlertDialog.Builder(GameActivity.this)
					.setTitle(R.string.permission_is_denied)
					.setMessage(displayMessage)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GameActivity.this.finish();
						}
					})
					.setCancelable(false)
					.create()
					.show();
		}

	}

	/**
	 * Collects the required permissions not yet held and requests them together. When both are
	 * already held, onPermissionAllOK runs at once, still inside the caller, which on first launch
	 * is onCreate.
	 */
	private void CheckPermissionForAndroid_M() {
		DebugUtil.LogDebug(TAG, "CheckPermissionForAndroid_M Start");
		List<String> permissionsList = new ArrayList<String>();
		addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE);
		if (permissionsList.size() > 0) {
			String[] strList = permissionsList.toArray(new String[permissionsList.size()]);
			for (int i = 0; i < strList.length; i++) {
				DebugUtil.LogDebug(TAG, "permission " + strList[i] + " must be request!");
			}
			ActivityCompat.requestPermissions(this, strList, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
		} else {
			DebugUtil.LogDebug(TAG, "No Permission Need to Request!!");
			onPermissionAllOK();
		}
	}
	/**
	 * Adds the permission only when it is not granted, so a held permission is never requested
	 * again.
	 */
	private void addPermission(List<String> permissionsList, String permission) {
		if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			DebugUtil.LogDebug(TAG, "permission:" + permission + " not Granted!");
			permissionsList.add(permission);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		DebugUtil.LogDebug(TAG, "onRequestPermissionsResult called !");
		if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
			// Defaults to the permission's current state, so one left out of this request because it
			// was already held counts as granted, and one left unanswered (an interrupted request
			// brings empty arrays) as denied.
			HashMap<String, Integer> perms = new HashMap<String, Integer>();
			perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
			perms.put(Manifest.permission.READ_PHONE_STATE, ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE));
			for (int i = 0; i < permissions.length; i++) {
				perms.put(permissions[i], grantResults[i]);
				DebugUtil.LogDebug(TAG, "permissions:" + permissions[i] + " " + ((grantResults[i] == PackageManager.PERMISSION_GRANTED) ? "granted" : "denied"));
			}
			// Both must be granted; on success, setup continues in onPermissionAllOK.
			if ((perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
					&& (perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)){
				DebugUtil.LogDebug(TAG, "All requesting permission granted !!!");
				onPermissionAllOK();
			} else {
				// bCanRetry becomes true if the system would still show a rationale for any denied
				// permission, that is, the user has not asked to stop being prompted; the dialog
				// then offers a retry.
				boolean bCanRetry = false;
				String permissionNeedCheck = "";
				for (Map.Entry<String, Integer> entry : perms.entrySet()) {
					String permissionkey = entry.getKey();
					Integer val = entry.getValue();
					if (val != PackageManager.PERMISSION_GRANTED) {
						permissionNeedCheck = permissionNeedCheck + String.format(" %s ,", getPermissionDesc(permissionkey));
						if (ActivityCompat.shouldShowRequestPermissionRationale(GameActivity.this, permissionkey)) {
							bCanRetry = true;
						}
					}
				}
				// Example: with both permissions denied the text is built as " external storage ,
				// phone state ," (the order follows the map), and cutting at the last comma leaves
				// " external storage , phone state ".
				permissionNeedCheck = permissionNeedCheck.substring(0,permissionNeedCheck.lastIndexOf(','));
				showMessageOK(permissionNeedCheck,bCanRetry);
			}
		}
	}


	/**
	 * Reached from CheckPermissionForAndroid_M or onRequestPermissionsResult. The first call
	 * initializes data and SDKs and, when the data is already unpacked, starts the game; if
	 * canStartGame unzips instead, startGame comes later from gameHandler.
	 */
	public void onPermissionAllOK() {
		DebugUtil.LogDebug(TAG, "onPermissionAllOK");
		g_isPermissionOK = true;
		if (g_GameIsCreateState){
			DebugUtil.LogDebug(TAG, "g_GameIsCreateState == true");
			g_GameIsCreateState = false;
			initData();
			initThirdpartySDK();
			if (canStartGame()) {
				startGame();
			}
		}
		if (g_bNeedOnStartCallback) {
			DebugUtil.LogDebug(TAG, "g_bNeedOnStartCallback == true");
			onStartCallBack();
		}
	}
	/**
	 * isGameRunning is set before the layout loads; everything else waits for the permission
	 * check, which may finish synchronously or after the system dialog.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		isGameRunning = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_layout);
		CheckPermissionForAndroid_M();
	}

	/**
	 * init flurry {@hide}
	 */
	private void initFlurry() {
		// Exceptions from the Flurry init are swallowed, so a failure there does not propagate
		// into onPermissionAllOK and stop the remaining setup.
		FLURRY_API_KEY = getString(R.string.flurry_api_key);
		try {
			FlurryAgent.init(gameActivity, FLURRY_API_KEY);
			FlurryAgent.setReportLocation(false);
		} catch (Exception e) {
		}
	}

	/**
	 * init mobileAppTracking {@hide}
	 */
	private void initMobileAppTracking() {
		// Only reads the tracker ids from resources; startMobileAppTracking uses them right after.
		MAT_ADVERTISER_ID = getString(R.string.mat_advertiser_id);
		MAT_CONVERSION_KEY = getString(R.string.mat_conversion_key);
		MOBILE_APP_TRACKING_SITE_ID = getString(R.string.mobile_app_tracking_site_id);
	}

	/**
	 * init UMENG {@hide}
	 */
	private void initUMENG() {
		UMENG_KEY = getString(R.string.umeng_key);
		UMENG_CHANNEL_ID = getString(R.string.umeng_channel_id);
	}

	/**
	 * init third-party SDKs {@hide}
	 */
	private void initThirdpartySDK() {
		// Runs after initData, so gameActivity is already set for the Flurry, tracker and
		// AppsFlyer calls that read it. The Facebook callback manager is created here, so
		// onActivityResult has one before any login.
		initFlurry();
		FlurryAgent.setReportLocation(false);

		initMobileAppTracking();
		startMobileAppTracking();

		/**
		 * for facebook
		 */
		printKeyHash();
		AppEventsLogger.activateApp(this);
		callbackManager = CallbackManager.Factory.create();
		FacebookSdk.sdkInitialize(getApplicationContext());

		/**
		 * for UMENG
		 */
		initUMENG();

		/**
		 * for appsflyer
		 */
		initAppsflyer();
		startAppsflyer();
	}

	/**
	 * Computes a SHA-1 digest of each signing certificate and Base64-encodes it. The result is
	 * logged only when DEBUG is true, and any failure is only logged.
	 */
	private void printKeyHash() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				if (DEBUG) {
					DebugUtil.LogInfo(TAG, "KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
				}
			}
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	/**
	 * start mobileAppTracking {@hide}
	 */
	private void startMobileAppTracking() {
		// Needs gameActivity and the ids read in initMobileAppTracking, so it must follow initData
		// and initMobileAppTracking.
		MobileAppTracker.init(gameActivity.getApplicationContext(), MAT_ADVERTISER_ID, MAT_CONVERSION_KEY);
		mobileAppTracker = MobileAppTracker.getInstance();
		mobileAppTracker.setSiteId(MOBILE_APP_TRACKING_SITE_ID);
		mobileAppTracker.setReferralSources(gameActivity);

		// Marks the user as existing on any install that DataUtils does not report as the first.
		if (!DataUtils.isFirstInstall()) {
			DebugUtil.LogErr(TAG, "mobileAppTracker.setExistingUser(true)");
			mobileAppTracker.setExistingUser(true);
		}

		// The advertising id is looked up on its own thread because AdvertisingIdClient blocks and
		// may not be called on the main thread; failures are only logged.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(gameActivity
							.getApplicationContext());
					mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
				} catch (Exception e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}).start();

		mobileAppTracker.setAndroidId(Settings.Secure.getString(gameActivity.getContentResolver(),
				Settings.Secure.ANDROID_ID));
		// Reading the device id needs READ_PHONE_STATE, which the permission flow requires before
		// this runs.
		mobileAppTracker.setDeviceId(((TelephonyManager) gameActivity.getSystemService(TELEPHONY_SERVICE))
				.getDeviceId());
		try {
			mobileAppTracker.setMacAddress(((WifiManager) gameActivity.getSystemService(Context.WIFI_SERVICE))
					.getConnectionInfo().getMacAddress());
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	/**
	 * init varieties for Game data {@hide}
	 */
	private void initData() {
		// Must come first: gameHandler and the SDK setup that follows read the static
		// gameActivity.
		gameActivity = this;

		gameLayout = (MyRelativeLayout) findViewById(R.id.gameLayout);

		Display display = gameActivity.getWindowManager().getDefaultDisplay();
		Resources res = getResources();
		// Example: a 1080 by 1920 display gets the splash image scaled to exactly 1080 by 1920,
		// ignoring its aspect ratio. Both bitmaps are kept so startGame can recycle them.
		unzipBitmap = BitmapFactory.decodeResource(res, R.drawable.unzip_bg);
		backgroundBitmap = Bitmap.createScaledBitmap(unzipBitmap, display.getWidth(), display.getHeight(), true);
		gameLayout.setBackgroundDrawable(new BitmapDrawable(res, backgroundBitmap));

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// SCREEN_DIM_WAKE_LOCK keeps the screen on while data loads, and ON_AFTER_RELEASE keeps it
		// lit a little longer after the release.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyWakeTag");
		// One release undoes any acquires: on first start onResume acquires again while this hold is on.
		mWakeLock.setReferenceCounted(false);
		// The lock is held from here until startGame calls releaseWakeLock.
		acquireWakeLock();

		DataUtils.initGameSettings();
	}

	/**
	 * 
	 * acquireWakeLock {@hide}
	 */
	private void acquireWakeLock() {
		// isScreenLocked turns repeat calls into no-ops, and a null lock (before initData or after
		// releaseData) is skipped.
		if (mWakeLock != null && !isScreenLocked) {
			mWakeLock.acquire();
			isScreenLocked = true;
		}
	}

	/**
	 * 
	 * releaseWakeLock {@hide}
	 */
	private void releaseWakeLock() {
		if (mWakeLock != null && isScreenLocked) {
			mWakeLock.release();
			isScreenLocked = false;
		}
	}

	/**
	 * check SDcard and data; starts unzipping the game data when it is missing or outdated {@hide}
	 */
	private boolean canStartGame() {
		// Returns true only when storage is mounted and unpacked data exists that DataUtils does
		// not report as expired. Without a mount it shows a dialog that ends the game; stale or
		// absent data starts an unzip and returns false.
		if (!DataUtils.isStorageMounted()) {
			showDialog(DIALOG_NEED_MOUNT_SD);
			return false;
		}

		boolean result = true;
		File file = new File(DataUtils.RESOURCE_ROOT_DIRECTORY);
		// Any one of three conditions forces a fresh unzip: DataUtils reports the app version
		// expired, the has-unzip flag is unset, or the resource directory is gone.
		if (DataUtils.isAppVersionExpired()
				|| !DataUtils.getSharedPreferences().getBoolean(DataUtils.KEY_HAS_UNZIP_DATA, false) || !file.exists()) {
			DataUtils.unzipGameData();
			result = false;
		}

		return result;
	}

	/**
	 * show unzipping progress dialog {@hide}
	 */
	private void showLoadingDialog() {
		// A new dialog is made on each call; dismissLoadingDialog nulls the field, so later
		// progress messages are ignored.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setTitle(R.string.dialog_title_unzipping_file);
		setLoadingDialogProgress(0);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

	/**
	 * set LoadingDialog Progress {@hide}
	 */
	private void setLoadingDialogProgress(int i) {
		if (loadingDialog != null) {
			// The value goes into the unzipping message format string; when no dialog is showing,
			// the value is ignored.
			loadingDialog.setMessage(String.format(getString(R.string.dialog_msg_unzipping_file), Integer.valueOf(i)));
		}
	}

	/**
	 * dismiss LoadingDialog,when unziping Complete {@hide}
	 */
	private void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * start Game {@hide}
	 */
	private void startGame() {
		// Called once the data is in place, either directly from onPermissionAllOK or from
		// gameHandler after unzipping.
		DebugUtil.LogDebug(TAG, "startGame");
		// Utilities are set up before the view is created.
		initUtils();

		GL2JNILib.createView();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		enableHardwareAcceleration();

		/*
		 * Accelerometer sensor code
		 */
		m_sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// The sensor objects exist only from here on, so enableAccelerometer and the pause and
		// resume paths depend on startGame having run.
		m_accelerometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		m_sensorEventListener = new MySensorEventListener();

		// From now on a screen-off broadcast sends the game to the background.
		registScreenOffReceiver();
		if (!DEBUG_INIT_DATA) {
			// The splash wake lock is no longer needed once the game runs.
			releaseWakeLock();

			// The layout drops its drawable before the bitmaps are recycled, so it never draws a
			// recycled bitmap.
			gameLayout.setBackgroundDrawable(null);
			gameLayout.setBackgroundColor(Color.BLACK);

			backgroundBitmap.recycle();
			backgroundBitmap = null;
			unzipBitmap.recycle();
			unzipBitmap = null;
			System.gc();
			startThirdparty();
		}

		// The Lua side is resumed last, after the view and utilities are ready.
		CommonUtils.onLuaResume();
	}

	/**
	 * Umeng starts only once the game itself has started; its debug mode follows DEBUG.
	 */
	private void startThirdparty() {
		/** for Umeng **/
		UMGameAgent.setDebugMode(DEBUG);
		// SDK初始化
		UMGameAgent.init(this);
	}

	/**
	 * display initial logo {@hide}
	 */
	private void startDisplayLogo(final int imageResId) {
		// Shows the logo behind the GL view for LOGO_DISPLAY_TIME, 3000 ms, then clears it. The
		// branches differ only in posting to the static gameHandler or to this activity's handler,
		// chosen by whether a GCM message has arrived.
		if (!GCMIntentService.hasReceivedMsg) {
			mGLView.setBackgroundResource(imageResId);

			gameHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mGLView.setBackgroundResource(0);
					System.gc();
				}
			}, LOGO_DISPLAY_TIME);
		} else {
			mGLView.setBackgroundResource(imageResId);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mGLView.setBackgroundResource(0);
					System.gc();
				}

			}, LOGO_DISPLAY_TIME);
		}
	}

	/**
	 * init utils {@hide}
	 */
	private void initUtils() {
		// Each utility is initialized before the GL view is created; releaseData purges most of
		// them in its own order.
		Log.d(TAG, "initUtils");
		DeviceInfo.init();
		CommonUtils.init();
		ExtHttpConnection.init();
		NotificationUtils.init();
		NetUtils.init();
		VideoEngine.init();
		AudioEngine.init();
		TextInput.init();
		DatabaseUtils.init();
		DBUtils.init();
		StoreUtils.init();
		SocialUtils.init();
		HelpShiftUtils.init();
	}

	/*
	 * Enable hardware acceleration (Honeycomb and later)
	 */
	private void enableHardwareAcceleration() {
		// Window hardware acceleration needs API 11 (Honeycomb) or later, so older devices skip
		// it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}

	/**
	 * Null before initData and after releaseData.
	 */
	public MyRelativeLayout getGameLayout() {
		return gameLayout;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected void onRestart() {
		super.onRestart();
	}


	/**
	 * Does nothing once permissions are held. Otherwise it sets its flag so onPermissionAllOK
	 * calls it again and, once setup has already happened, asks for the permissions again.
	 */
	protected void onStartCallBack(){
		DebugUtil.LogDebug(TAG, "onStartCallBack");
		if (g_isPermissionOK) {
		} else {
			g_bNeedOnStartCallback = true;
			if (!g_GameIsCreateState) {
				CheckPermissionForAndroid_M();
			}
		}
	}
	protected void onStart() {
		// FLURRY_API_KEY is set only by initFlurry, which runs after the permissions are granted.
		FlurryAgent.onStartSession(this, FLURRY_API_KEY);
		super.onStart();
	}

	protected void onResume() {
		// Restores the splash wake lock that onPause released, but only while the splash hold is
		// still active; the lock is not reference-counted, so one release undoes this.
		if (isScreenLocked) {
			mWakeLock.acquire();
		}

		// Only a started game has engines to resume; doEnterForeground does the rest only when the
		// game was in the background.
		if (mGLView != null) {
			VideoEngine.resume();
			AudioEngine.resume();
			doEnterForeground();
		}

		/**
		 * umeng
		 */
		UMGameAgent.onResume(this);
		// the tracker is only created once the permissions are granted
		if (mobileAppTracker != null) {
			mobileAppTracker.measureSession();
		}
		super.onResume();
	}

	/**
	 * 
	 * doEnterForeground {@hide}
	 */
	private void doEnterForeground() {
		// Undoes doEnterBackGround: it stops the local push service, resumes the GL view and Lua,
		// and re-registers the accelerometer if the game had it enabled.
		if (isEnterBackground) {
			isEnterBackground = false;
			NotificationUtils.stopLocalPushService();
			mGLView.onResume();
			CommonUtils.onLuaResume();
			suspendResumeSensors(true);
		}
	}

	protected void onPause() {
		// Audio and video pause on every onPause, while the GL view and Lua wait for onStop or
		// screen-off.
		if (mGLView != null) {
			VideoEngine.pause();
			AudioEngine.pause();
		}

		// Released without clearing isScreenLocked, so onResume knows to acquire it again.
		if (isScreenLocked) {
			mWakeLock.release();
		}

		/**
		 * umeng
		 */
		UMGameAgent.onPause(this);

		AppEventsLogger.deactivateApp(this);
		super.onPause();
	}

	protected void onStop() {
		// Ends the Flurry session opened in onStart.
		FlurryAgent.onEndSession(this);
		AppEventsLogger.deactivateApp(this);
		if (mGLView != null) {
			doEnterBackGround();
		}

		super.onStop();
	}

	/**
	 * doEnterBackGround {@hide}
	 */
	private void doEnterBackGround() {
		// The flag makes this run once per trip to the background, whether screen-off or onStop
		// triggers it, and pairs it with one doEnterForeground.
		if (!isEnterBackground) {
			isEnterBackground = true;
			CommonUtils.onLuaPause();
			mGLView.onPause();

			suspendResumeSensors(false);
			NotificationUtils.startLocalPushService();
		}
	}

	@Override
	protected void onDestroy() {
		if (accessTokenTracker != null) {
			accessTokenTracker.stopTracking();
		}

		// Resources are released while the window still exists, because releaseData empties the
		// decor view; killSelf runs last, after the superclass.
		releaseData();

		super.onDestroy();
		CommonUtils.killSelf();
	}

	private void releaseData() {
		isGameRunning = false;

		// isHeld limits the release to a lock that is actually held.
		if ((mWakeLock != null)) {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			mWakeLock = null;
		}

		unregistScreenOffReceiver();
		m_sensorEventListener = null;
		m_sensorManager = null;
		m_accelerometer = null;

		// Most of these queue work on the GL view that startGame makes after setting them up; leaving
		// before that (a permission denied, a start failure) skips them, and killSelf ends the rest.
		if (mGLView != null) {
			// These purges run only when the game view exists, after the utilities that startGame
			// initialized.
			GCMUtils.purge();
			ExtHttpConnection.purge();
			VideoEngine.purge();
			AudioEngine.purge();
			TextInput.purge();
			DeviceInfo.purge();
			DataUtils.purge();
			CommonUtils.purge();
			DatabaseUtils.purge();
			NetUtils.purge();
			NotificationUtils.purge();

			// A failure in the HelpShift purge is swallowed, so StoreUtils is still purged.
			try {
				HelpShiftUtils.purge();
			} catch (Exception e) {
			}
			StoreUtils.purge();
		}

		// The statics are cleared so nothing reaches this destroyed activity through them.
		mobileAppTracker = null;
		gameActivity = null;
		mGLView = null;
		gameHandler = null;
		gameLayout = null;

		// Emptying the content root lets the views and their drawables be collected before the
		// process is killed.
		ViewGroup rootView = (ViewGroup) ((ViewGroup) getWindow().getDecorView()).getChildAt(0);
		rootView.destroyDrawingCache();
		rootView.removeAllViews();

		System.gc();
	}

	/**
	 * Registered in startGame and unregistered in releaseData; unregistScreenOffReceiver skips the
	 * call when the receiver was never registered, for example when the game never started.
	 */
	private void registScreenOffReceiver() {
		screenOffReceiver = new ScreenOffReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenOffReceiver, filter);
	}

	private void unregistScreenOffReceiver() {
		if (screenOffReceiver != null) {
			unregisterReceiver(screenOffReceiver);
			screenOffReceiver = null;
		}
	}

	/**
	 * sends the game to background when the screen turns off
	 */
	private class ScreenOffReceiver extends BroadcastReceiver {
		/**
		 * Goes through the same once-only guard as onStop, so a screen-off followed by onStop
		 * pauses the game once.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			doEnterBackGround();
		}
	}

	// //////Social Platform Start//////

	public void FaceBookLogin() {
        // Starts a read-permission login, then makes a fresh callback manager and registers the
        // result callback on it; onActivityResult forwards to this new manager. Each outcome
        // reaches SocialUtils on the GL thread: the user id and token on success, and empty
        // strings on cancel or error.
        DebugUtil.LogDebug("guo", "FaceBookLogin");
		LoginManager.getInstance().logInWithReadPermissions(this,
				Arrays.asList("public_profile", "user_friends", "email"));
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(final LoginResult loginResult) {
                DebugUtil.LogErr(TAG, "onSuccess");
				accessToken = loginResult.getAccessToken();
                DebugUtil.LogErr(TAG, "id," + accessToken.getUserId());
                DebugUtil.LogErr(TAG, "getApplicationId," + accessToken.getApplicationId());
                DebugUtil.LogErr(TAG, "LoginManager.getInstance().registerCallback(callbackManager");

                CommonUtils.runOnGLThread(new Runnable() {
					@Override
					public void run() {
                        DebugUtil.LogErr("runOnGLThread", accessToken.getUserId());
						SocialUtils.onFBLoginSuccess(true,accessToken.getUserId(), loginResult.getAccessToken().getToken(), "", "");
					}
				});
			}

			@Override
			public void onCancel() {
				Log.d(TAG, "onCancel");
                CommonUtils.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						SocialUtils.onFBLoginSuccess(false,"", "","", "");
					}
				});
			}

			@Override
			public void onError(FacebookException exception) {
				Log.d(TAG, "onError: " + exception.getMessage());
                CommonUtils.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						SocialUtils.onFBLoginSuccess(false,"", "","", "");
					}
				});
			}
		});
	}

	/**
	 * Only logs; no Facebook logout happens here.
	 */
	public void CloseSession(){
		Log.v("GameActivity", "FB: CloseSession");
	}

	//////Social Platform End//////
	private void performGetFriends() {
		// Starts a login for user_friends only when the current token lacks it. This call returns
		// at once, so the friends request below uses whatever token is current at that moment.
		String permission = "user_friends";
		if (!hasPermission(permission))
		{
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(permission));
		}
	}
	/**
	 * Holds the serialized friends for the GL-thread callback; it is rebuilt on each successful
	 * response.
	 */
	private StringBuffer friendsInfo = null;
	public void facebookGetInviableFriends() {
		performGetFriends();
		accessToken = AccessToken.getCurrentAccessToken();

		// Asks for the id, name and picture of each friend. On success the text goes to
		// SocialUtils.onGetFBFriendsSuccess on the GL thread; any error, including a JSON failure,
		// reports false with an empty string.
		final GraphRequest request = GraphRequest.newMyFriendsRequest(
				accessToken,
				new GraphRequest.GraphJSONArrayCallback() {
					@Override
					public void onCompleted(JSONArray jsonArray, final GraphResponse response) {

						Log.d("GameActivity", "" + response.getRawResponse());
						try {
							if (!(response != null & response.getError() == null)){
								Log.d("GameActivity", "response is null" + response.getError());
								// The catch below reports the failure to the game.
								throw new FacebookException("" + response.getError());
							}
							Log.d("GameActivity", response.getRawResponse());
							JSONArray friends = response.getJSONObject().getJSONArray("data");
							friendsInfo = new StringBuffer();
							// A single friend object, rather than an array, is written without the
							// trailing fbFriendsSplit1.
							if(friends == null) {
								JSONObject friend = response.getJSONObject().getJSONObject("data");
								if (friend == null) {
									return;
								}
								friendsInfo.append(friend.optString("id") + fbFriendsSplit2);
								friendsInfo.append(friend.optString("name") + fbFriendsSplit2);
								JSONObject picObj = friend.optJSONObject("picture");
								if (picObj != null) {
									JSONObject picDataobj = picObj.optJSONObject("data");
									if (picDataobj != null) friendsInfo.append(picDataobj.optString("url") + fbFriendsSplit2);
								}
							} else {
							for (int i = 0; i < friends.length(); i++) {
								JSONObject friend = friends.getJSONObject(i);
								friendsInfo.append(friend.optString("id") + fbFriendsSplit2);
								friendsInfo.append(friend.optString("name") + fbFriendsSplit2);
								JSONObject picObj = friend.optJSONObject("picture");
								if (picObj != null) {
									JSONObject picDataobj = picObj.optJSONObject("data");
									if (picDataobj != null) friendsInfo.append(picDataobj.optString("url") + fbFriendsSplit2);
								}
								// Example: two friends, only the first with a picture, give
								// 1~~A~~pic~~|||2~~B~~|||, where pic stands for the picture url
								// text.
								friendsInfo.append(fbFriendsSplit1);
							}
						}
							Log.d("GameActivity", friendsInfo.toString());
							CommonUtils.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									SocialUtils.onGetFBFriendsSuccess(true, "" + friendsInfo.toString());
								}
							});
						} catch (Exception e) {
							CommonUtils.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									SocialUtils.onGetFBFriendsSuccess(false,"");
								}
							});
						}
					}
				});
		Bundle parms = new Bundle();
		parms.putString("fields", "id,name,picture");
		request.setParameters(parms);
		request.executeAsync();
	}

	// method: 1 shows the share dialog when available, otherwise the link is shared through the API
	public void facebookShare(int method, String params1, String content0, String start_url, String param3, String url, String click_url) {

		// Asks for publish_actions only when the current token lacks it; the share below goes
		// ahead without waiting.
		if (!hasPermission("publish_actions")){
			LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
		}


		// params1 becomes the title, param3 the description, url the image and click_url the link
		// target.
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentTitle(params1)
				.setContentDescription(param3)
				.setImageUrl(Uri.parse(url))
				.setContentUrl(Uri.parse(click_url))
				.build();
		ShareDialog dialog = new ShareDialog(this);
		// The game receives 1 for a completed share and 0 for cancel or error, on the GL thread.
		FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				CommonUtils.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						SocialUtils.onFBShareSuccess(1);
					}
				});
			}

			@Override
			public void onCancel() {
				CommonUtils.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						SocialUtils.onFBShareSuccess(0);
					}
				});
			}

			@Override
			public void onError(FacebookException error) {
				CommonUtils.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						SocialUtils.onFBShareSuccess(0);
					}
				});
			}
		};
		// Registered on the current callbackManager, which gets the dialog's result through
		// onActivityResult.
		dialog.registerCallback(callbackManager, shareCallback);

		// If method is not 1 or the dialog cannot be shown, ShareApi shares the link, and its result
		// reaches the game through the same callback.
		if(ShareDialog.canShow(ShareLinkContent.class) && method == 1) {
			dialog.show(content);
		} else
		{
			ShareApi.share(content, shareCallback);
		}
	}

	/**
	 * False when no user is logged in.
	 */
	private boolean hasPermission(String permission) {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return (accessToken != null && accessToken.getPermissions().contains(permission));
	}

	/**
	 * appsflyer tools {@hide}
	 */

	private static String APPSFLYER_DEV_KEY = "";

	/**
	 * {@hide}
	 */
	private void initAppsflyer() {
		// The key is read from resources; startAppsflyer uses it right after.
		APPSFLYER_DEV_KEY = getString(R.string.appsflyerkey);
	}

	/**
	 * {@hide}
	 */
	private void startAppsflyer() {
		// Sends the tracking call with USD as the currency, then logs registration and launch
		// events with empty values; this runs each time SDK setup runs.
		AppsFlyerLib.setAppsFlyerKey(APPSFLYER_DEV_KEY);

		AppsFlyerLib.setCurrencyCode(CURRENCY_CODE);

		AppsFlyerLib.sendTracking(gameActivity.getApplicationContext());

		AppsFlyerLib.sendTrackingWithEvent(gameActivity.getApplicationContext(), "registration", "");
		AppsFlyerLib.sendTrackingWithEvent(gameActivity.getApplicationContext(), "launch", "");
	}

}
