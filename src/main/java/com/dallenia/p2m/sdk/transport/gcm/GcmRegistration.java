/*
 * Drives GCM registration and keeps the app server told of the device's registration id. register
 * validates the sender id and device support. It then either asks GCM to register, with the result
 * arriving later through GCMIntentService.onRegistered, or reports the existing id straight to the
 * server. updateServerRegistration sends the ids as request headers to the stored update URL and
 * saves the id only on HTTP 200.
 */
package com.dallenia.p2m.sdk.transport.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.dallenia.p2m.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class GcmRegistration
{
    private static final String TAG = "GCMIntentService";

    public static void register(Context context, boolean senderIDChanged)
    {
        Logger.d(TAG, "registerForGCM started, senderIDChanged: " + senderIDChanged);
        String senderID = GcmDataStore.forContext(context).getSenderId();
        if (TextUtils.isEmpty(senderID)) {
            // An empty sender id is thrown as a configuration error, while an unsupported device
            // below only logs and returns.
            throw new RuntimeException("GCM senderId is empty, please validate response from server that should contain GcmSenderId");
        }

        try {
            GCMRegistrar.checkDevice(context);
        } catch (RuntimeException e) {
            Logger.w(TAG, "GCM not available on this device - " + e.getMessage());
            return;
        }

        // Unlike checkDevice, a failure here is not caught and reaches the caller.
        GCMRegistrar.checkManifest(context);

        final String regId = GCMRegistrar.getRegistrationId(context);

        if (TextUtils.isEmpty(regId)) {
            // Registration is not present, register now with GCM
            GCMRegistrar.register(context, senderID);
        } else {
            // With a changed sender, GCM registration is redone instead of reporting the old id.
            // The server is updated afterwards from onRegistered.
            if (!senderIDChanged) {
                // Device is already registered on GCM, check server.
                Logger.d(TAG, "Device is already registered on GCM");
                updateServerRegistration(context, regId, senderID);
            } else {
                // sender ID changed, need to re-register with GCM
                GCMRegistrar.register(context, senderID);
            }
        }
    }

    public static void resetRegistration(Context context)
    {
        updateServerRegistration(context, "", GcmDataStore.forContext(context).getSenderId());
    }

    public static boolean updateServerRegistration(Context context, String gcmId, String gcmSenderId)
    {
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        boolean isSuccessful = false;
        GcmDataStore dataStore = GcmDataStore.forContext(context);

        Logger.d(TAG, "updateGCMRegistrationIdTaskBaseDataHolder called, gcmUpdateUrl: " + dataStore.getUpdateUrl()
                + ", gcmId: " + gcmId + ", gcmSenderId: " + gcmSenderId);

        try {
            // An empty stored URL makes this constructor throw. The IOException branch logs it and
            // the method returns false.
            URL url = new URL(dataStore.getUpdateUrl());
            conn = (HttpURLConnection) url.openConnection();
            // resetRegistration passes an empty id, so in that case the regId header is left out.
            if (!TextUtils.isEmpty(gcmId)) {
                conn.addRequestProperty("regId", gcmId);
            }
            if (!TextUtils.isEmpty(gcmSenderId)) {
                conn.addRequestProperty("senderId", gcmSenderId);
            }
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.connect();
            // Opening the body stream first means a status of 400 or above throws IOException
            // here, before the code is checked.
            inputStream = conn.getInputStream();

            int responseCode = conn.getResponseCode();
            Logger.d(TAG, "responseCode: " + responseCode);

            if (responseCode == 200) {
                // Only a 200 persists the id. For resetRegistration this stores "", which
                // onUnregistered later treats as not registered.
                dataStore.setRegId(gcmId).save();
                isSuccessful = true;
            }
        } catch (IOException exc) {
            Logger.e(TAG, "IOExc: " + exc);
        } catch (Exception exc) {
            Logger.e(TAG, "Exception: " + exc);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exc) {
                    Logger.e(TAG, "Can't close inputStream: " + exc);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return isSuccessful;
    }
}
