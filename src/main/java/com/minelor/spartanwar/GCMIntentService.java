/*
 * Receives push messages from the GCM library and routes each one to the player in one of three
 * ways: a dialog inside the running game, a separate message activity, or a system notification. A
 * message needs URL-encoded base64 text in the "message" extra and a "project" extra equal to
 * GCMUtils.PROJECT_ID; "url" and "need_alert" are optional. Registration callbacks hand the new id
 * to GCMUtils.lua_registe. Unregistration calls GCMUtils.unregister only while GCMRegistrar's
 * registered-on-server flag is set. Routing depends on the shared GameActivity.gameActivity
 * reference, and the static isAlertMute flag decides whether onError may raise dialogs.
 */
package com.minelor.spartanwar;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.minelor.spartanwar.google.gcm.GCMMessageActivity;
import com.minelor.spartanwar.google.gcm.GCMUtils;
import com.minelor.spartanwar.utils.network.NetUtils;
import com.minelor.spartanwar.utils.notification.NotificationUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;

public class GCMIntentService extends GCMBaseIntentService {

    private static final boolean DEBUG = true;

    private static final String TAG = "GCMIntentService";

    /**
     * Set to true by onMessage for each message that passes the extras and project checks; nothing
     * here resets it.
     */
    public static boolean hasReceivedMsg = false;
    /**
     * Read only by onError, where true suppresses the account and authentication dialogs.
     */
    public static boolean isAlertMute = false;

    public GCMIntentService() {
        // The base service is built with the same sender id that GCMUtils.registerGCMService
        // registers with.
        super(GCMUtils.SENDER_ID);
    }

    /**
     * Method called on device registered
     */
    @Override
    protected void onRegistered(final Context context, final String registrationId) {
        if (DEBUG)
            DebugUtil.LogInfo(TAG, "Device registered on Google: regId = " + registrationId);
        // The id goes through GCMUtils.lua_registe to NotificationUtils.registeGCMOnServer; the
        // registered-on-server flag is not set here.
        GCMUtils.lua_registe(context, registrationId);
    }

    /**
     * Method called on device unregistered
     */
    @Override
    protected void onUnregistered(final Context context, final String registrationId) {
        DebugUtil.LogInfo(TAG, "onUnregistered: Device unregistered");
        // GCMUtils.unregister clears the server flag once the server answers with any status, so a
        // second unregister callback is ignored.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            GCMUtils.unregister(context, registrationId);
        } else {
            if (DEBUG)
                DebugUtil.LogInfo(TAG, "Ignoring unregister callback");
        }
    }

    /**
     * Method called on Receiving a new message 
     */
    @Override
    protected void onMessage(final Context context, final Intent intent) {
        if (DEBUG)
            DebugUtil.LogDebug(TAG, "onMessage");
        String encoded_msg = intent.getStringExtra("message");
        String project = intent.getStringExtra("project");
        // A message missing either extra is dropped before hasReceivedMsg is set.
        if (TextUtils.isEmpty(encoded_msg) || TextUtils.isEmpty(project)) {
            return;
        }

        // Messages addressed to another project are ignored, so several projects can share one
        // sender.
        if(!project.equals(GCMUtils.PROJECT_ID) ) {
            return;
        }

        // Set before decoding, so a message whose text fails to decode still counts as received.
        hasReceivedMsg = true;

        String encoded_url = intent.getStringExtra("url");
        String need_alert = intent.getStringExtra("need_alert");

        // decodeData returns "" when decoding fails, so decode_msg is never null; decode_url is
        // null only when the "url" extra is absent.
        final String decode_msg = decodeData(encoded_msg);
        final String decode_url = encoded_url == null ? null : decodeData(encoded_url);

        if (DEBUG) {
            DebugUtil.LogInfo(TAG,
                    String.format("GCM Receive original_msg:%s, decode_msg: %s, original_url: %s, decode_url: %s, project: %s, needAlert: %s, isGameRunning: %s",
                            encoded_msg, decode_msg, encoded_url, decode_url, project, need_alert, GameActivity.gameActivity != null));
        }

        // Only a foreground, running game gets the in-game dialog; a backgrounded or destroyed one
        // falls through to the alert or notification path. Read once, so the task below shows the
        // dialog on the activity checked here.
        final GameActivity activity = GameActivity.gameActivity;
        if(activity != null && activity.isGameRunning
                && !activity.isEnterBackground) {
            if(DEBUG){
                DebugUtil.LogDebug(TAG,"Game is running");
            }

            // onMessage runs off the UI thread, so the dialog is built and shown through
            // runOnUiThread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A game finished meanwhile has no window for the dialog.
                    if (!activity.isFinishing()) {
                        NotificationUtils.createAlertDialog(activity, decode_msg, decode_url).show();
                    }
                }
            });
        } else {
            if(DEBUG){
                DebugUtil.LogDebug(TAG,"Game is not running");
            }
            // Boolean.parseBoolean accepts only "true" in any letter case, so values such as "1"
            // or "yes" lead to a plain notification.
            if (need_alert != null && Boolean.parseBoolean(need_alert)) {
                if(DEBUG){
                    DebugUtil.LogDebug(TAG,"Game is not running need alert");
                }
                Intent msgIntent = new Intent(this, GCMMessageActivity.class);
                // NEW_TASK is needed to start an activity from the service context; CLEAR_TOP
                // removes any activities above an existing GCMMessageActivity in its task.
                msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                msgIntent.putExtra("message", decode_msg);
                // The extra is set only when there is a URL, so the receiving activity finds no
                // "url" key instead of a null value.
                if(decode_url != null) {
                    msgIntent.putExtra("url", decode_url);
                }
                startActivity(msgIntent);
            } else {
                if(DEBUG){
                    DebugUtil.LogDebug(TAG,"Game is not running do not need alert");
                }
                NotificationUtils.generateNotification(this, decode_msg, decode_url);
            }
        }
    }

    /**
     * Method for decode data
     */
    private String decodeData(String encodeData) {
        // URL-decodes, base64-decodes, then reads the bytes as UTF-8. If any step throws, the
        // exception is logged and the initial "" is returned.
        String deData = "";
        try {
            String format_msg = NetUtils.urlDecode(encodeData);

            // '+' is a base64 character, and if the URL decoding maps '+' to a space, this line
            // puts it back before base64 decoding.
            format_msg = format_msg.replace(" ", "+");
            byte[] b = Base64.decode(format_msg, Base64.DEFAULT);
            deData = new String(b, "UTF-8");
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
        return deData;
    }

    /**
     * Method called on receiving a deleted message
     */
    @Override
    protected void onDeletedMessages(final Context context, final int total) {
        // Only logged; messages the server dropped are not fetched again.
        DebugUtil.LogInfo(TAG, "Received deleted messages notification, deleted count: " + total);
    }

    /**
     * Method called on Error
     */
    @Override
    public void onError(final Context context, final String errorId) {
        DebugUtil.LogErr(TAG, "Received error: " + errorId);
        // When muted, or with no game to show a dialog on, errors are logged but no dialog is raised.
        final GameActivity activity = GameActivity.gameActivity;
        if (isAlertMute || activity == null) {
            return;
        }
        // Only these two error ids raise dialogs, and any other id is only logged. ACCOUNT_MISSING
        // is posted through GameActivity.gameHandler, while AUTHENTICATION_FAILED goes through
        // runOnUiThread.
        if ("ACCOUNT_MISSING".equals(errorId)) {
            GameActivity.gameHandler.post(new Runnable() {
                @Override
                public void run() {
                    activity.showDialog(GameActivity.DIALOG_GCM_ERROR_ACCOUNT_MISSING);
                }
            });
        } else if ("AUTHENTICATION_FAILED".equals(errorId)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showDialog(GameActivity.DIALOG_GCM_ERROR_AUTHENTICATION_FAILED);
                }
            });
        }
    }

    /**
     * Method called on device Recover Error
     */
    @Override
    protected boolean onRecoverableError(final Context context, final String errorId) {
        // log message
        DebugUtil.LogInfo(TAG, "Received recoverable error: " + errorId);
        // The base class's answer is returned unchanged, and it tells the GCM library whether to
        // retry.
        return super.onRecoverableError(context, errorId);
    }
}
