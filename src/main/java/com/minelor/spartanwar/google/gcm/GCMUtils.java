/*
 * Manages this device's push registration in two places: with GCM through GCMRegistrar, and with a
 * push server over HTTP. registerGCMService is the entry point. It asks GCM for an id when none is
 * stored. When an id is stored but the registered-on-server flag is unset, it forwards that id to
 * lua_registe instead. register and unregister send form requests to SERVER_URL paths and keep
 * GCMRegistrar's flag in step with the server's answer; register retries with jittered exponential
 * backoff. mContext is saved by registerGCMService for purge, so purge is meant to follow it.
 */
package com.minelor.spartanwar.google.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;
import com.minelor.spartanwar.utils.notification.NotificationUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class GCMUtils {

    private static final String TAG = "GCMUtils";

    private static final boolean DEBUG = true;
    private static final boolean DEBUG_CHECK_MANIFEST = false;

    /**
     * Used both for GCMRegistrar.register and by the GCMIntentService constructor.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Sent with every server request and compared against the "project" extra of incoming
     * messages.
     */
    public static final String PROJECT_ID = "ge_evolved";

    private static final String SERVER_URL = "https://push.gateway.example";

    private static final String REGISTER_SUB = "/gcm/register.json";
    private static final String UNREGISTER_SUB = "/gcm/unregister.json";

    private static final long REGISTER_GCM_DELAY = 1000;

    /**
     * Maximum number of attempts to register with the server.
     */
    private static final int MAX_ATTEMPTS = 10;

    /**
     * Base backoff time between retries (in milliseconds).
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;

    /**
     * Shared source of the random part of register's first backoff.
     */
    private static final Random random = new Random();

    /**
     * purge cancels this task and clears it when it is set.
     */
    private static AsyncTask<Void, Void, Void> mRegisterTask = null;

    /**
     * Set by registerGCMService and cleared by purge, which passes it to GCMRegistrar.onDestroy.
     */
    private static Context mContext = null;

    /**
     * Registers the device with GCM, or with our server if GCM already gave an id.
     */
    public static void registerGCMService(final Context context) {
        DebugUtil.LogInfo(TAG, "start to registerGCMService");
        // Saved before any check, so purge can release it even when checkDevice throws.
        mContext = context;
        try {
            // Make sure the device has the proper dependencies.
            GCMRegistrar.checkDevice(context);

            final String regId = GCMRegistrar.getRegistrationId(context);
            // An empty id means GCM has none stored. register is asynchronous, and the id arrives
            // later in GCMIntentService.onRegistered.
            if (regId.equals("")) {
                if (DEBUG)
                    DebugUtil.LogDebug(TAG, "GCM Service not registered, start to register");
                GCMRegistrar.register( context, SENDER_ID );
            } else {
                if (DEBUG)
                    DebugUtil.LogDebug(TAG, "GCM Service already registered, registerId: " + regId);
                // The flag is set by register on an HTTP 200 and cleared by unregister.
                if (GCMRegistrar.isRegisteredOnServer(context)) {
                    if (DEBUG)
                        DebugUtil.LogDebug(TAG, "GCM Service has saved on our server");
                } else {
                    if (DEBUG)
                        DebugUtil.LogDebug(TAG, "GCM Service hasn't saved on our server, start to register on our server");
                    lua_registe(context, regId);
                }
            }
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
    }

    /**
     * Only logs the id and hands it to NotificationUtils.registeGCMOnServer; context is not used.
     */
    public static void lua_registe(final Context context, final String registrationId) {
        DebugUtil.LogInfo(TAG, "lua_register id = " + registrationId);
        NotificationUtils.registeGCMOnServer(registrationId);
    }

    /**
     * Register this account/device pair within the server.
     *
     */
    public static boolean register(final Context context, final String regId) {
        // Blocks the calling thread for network calls and sleeps, so it must run off the UI
        // thread. With 10 attempts there are 9 sleeps totalling 511 times the first backoff, about
        // 17 to 26 minutes plus request time.
        if (DEBUG)
            DebugUtil.LogInfo(TAG, "registering device (regId = " + regId + ")");
        String serverUrl = SERVER_URL + REGISTER_SUB;
        Map<String, String> params = new HashMap<String, String>();
        params.put("register_id", regId);
        params.put("language", DeviceInfo.getLanguage());
        // The "locale" key carries the country from DeviceInfo.getCountry, not a full locale.
        params.put("locale", DeviceInfo.getCountry());
        params.put("project", PROJECT_ID);

        // The first backoff falls between 2000 and 2999 ms; for example, 2500 gives waits of 2500,
        // 5000, 10000 ms and so on.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

        // Retry registering on our server a few times with exponential backoff.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            if (DEBUG)
                DebugUtil.LogDebug(TAG, "Attempt #" + i + " to register");
            // Stays 0 when request throws IOException, so that attempt counts as a failure and is
            // retried. A malformed URL throws IllegalArgumentException, which is not caught here.
            int statusCode = 0;
            try {
                statusCode = request(serverUrl, params);
            } catch (IOException e) {
                // Here we are simplifying and retrying on any error. 
                DebugUtil.LogErr(TAG, "Failed to register on attempt " + i);
                DebugUtil.LogException(TAG, e);
            }
            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // leads to a retry.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                if (DEBUG)
                    DebugUtil.LogDebug(TAG, "Register on server successfully");
                GCMRegistrar.setRegisteredOnServer(context, true);
                return true;
            } else {
                DebugUtil.LogErr(TAG, String.format("Failed to register on attemp %d, statusCode: %d", i, statusCode));
            }
            // Don't sleep after the last attempt. 
            if (i == MAX_ATTEMPTS) {
                break;
            }
            try {
                if (DEBUG)
                    DebugUtil.LogDebug(TAG, "Sleeping for " + backoff + " ms before retry");
                Thread.sleep(backoff);
            } catch (InterruptedException e1) {
                if (DEBUG)
                    DebugUtil.LogDebug(TAG, "Thread interrupted: abort remaining retries!");
                // Restores the interrupt flag, so the caller can still see the interruption after
                // the retries are abandoned.
                Thread.currentThread().interrupt();
                return false;
            }
            // Increase backoff exponentially 
            backoff *= 2;
        }
        // Reached only after all MAX_ATTEMPTS requests fail.
        return false;
    }

    /**
     * Unregister this account/device pair within the server.
     */
    public static void unregister(final Context context, final String regId) {
        if (DEBUG)
            DebugUtil.LogInfo(TAG, "unregistering device (regId = " + regId + ")");
        // Makes a single attempt with no retries.
        String serverUrl = SERVER_URL + UNREGISTER_SUB;
        Map<String, String> params = new HashMap<String, String>();
        params.put("register_id", regId);
        params.put("project", PROJECT_ID);
        try {
            int statusCode = request(serverUrl, params);
            if (statusCode == HttpURLConnection.HTTP_OK) {
                if (DEBUG)
                    DebugUtil.LogDebug(TAG, "unregister on our server successfully");
            }
            // The flag is cleared whenever the server answers, whatever the status. Only an
            // IOException leaves it set.
            GCMRegistrar.setRegisteredOnServer(context, false);
        } catch (IOException e) {
            DebugUtil.LogException(TAG, e);
        }
    }

    /**
     * Issue a POST request to the server, or a DELETE request when there are no params.
     *
     * @param endpoint request address.
     * @param params request parameters.
     *
     * @throws IOException propagated from the request.
     */
    private static int request(String endpoint,
            Map<String, String> params) throws IOException {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            // Turns the checked exception into an unchecked one, so callers that catch only
            // IOException do not catch it.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        // body is null only when params is null, which selects DELETE. Both callers in this class
        // pass params, so they always send POST.
        byte[] body = null;
        if (params != null) {
            body = makeBody(params);
        }
        HttpURLConnection conn = null;
        int statusCode = 0;
        try {
            conn = (HttpURLConnection) url.openConnection();
            // Every request carries the device's udid header.
            conn.addRequestProperty("udid", DeviceInfo.getUdid());
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            if (body != null) {
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                // Fixed-length streaming sends exactly body.length bytes without buffering the
                // whole request.
                conn.setFixedLengthStreamingMode(body.length);
                conn.setRequestMethod("POST");
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            } else {
                conn.setRequestMethod("DELETE");
            }
            // Blocks until the server answers. An I/O failure here or while writing propagates as
            // IOException.
            statusCode = conn.getResponseCode();
            if (DEBUG)
                DebugUtil.LogDebug(TAG, String.format("connect to url: %s, return statusCode: %d", endpoint, statusCode));
        } finally {
            if (conn != null) {
                // Runs even when writing or reading throws, so the connection is always released.
                conn.disconnect();
            }
        }
        return statusCode;
    }

    /**
     * Method for make params for POST request
     */
    private static byte[] makeBody(Map<String, String> params) {
        // Joins entries as key=value separated by '&', with no trailing '&'. Order follows HashMap
        // iteration, for example "project=ge_evolved&register_id=r1" or the reverse.
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=')
            .append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        if (DEBUG)
            DebugUtil.LogVerbose(TAG, "Posting: " + body);
        return body.getBytes();
    }

    /**
     * Cancels any pending registration task, then passes the context saved by registerGCMService
     * to GCMRegistrar.onDestroy and forgets it.
     */
    public static void purge() {
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
            mRegisterTask = null;
        }
        GCMRegistrar.onDestroy(mContext);
        mContext = null;
    }
}
