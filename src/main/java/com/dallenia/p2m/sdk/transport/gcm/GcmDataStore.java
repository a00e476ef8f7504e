/*
 * Keeps the GCM registration id and update URL in private preferences, encrypted through
 * AesWrapper. The sender id is held in plugin configuration. Getters load lazily and cache the
 * value on the instance, and setters change only memory until save writes everything in one
 * asynchronous apply. forContext creates a new instance on every call, so cached values are not
 * shared between instances.
 */
package com.dallenia.p2m.sdk.transport.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.configuration.ConfigStorage;
import com.dallenia.p2m.sdk.util.AesWrapper;

public final class GcmDataStore
{
    private static final String PREFS_NAME = "GcmData";
    private final Context context;
    private final SharedPreferences preferences;
    private String regId;
    private String updateUrl;
    private String senderId;

    public static GcmDataStore forContext(Context context)
    {
        return new GcmDataStore(context);
    }

    private GcmDataStore(Context context)
    {
        this.context = context;
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void save()
    {
        // Each value goes through its getter, so a field that was never set is first loaded from
        // storage and written back. The sender id written here is a copy taken from configuration.
        preferences.edit().putString(GcmKeys.UPDATE_URL_KEY, encrypt(getUpdateUrl())).putString(GcmKeys.REG_ID_KEY,
                encrypt(getRegId())).putString(GcmKeys.SENDER_ID_KEY, encrypt(getSenderId())).apply();
    }

    public String getRegId()
    {
        // Loaded lazily; the empty string is used when decrypt yields null.
        if (regId == null) {
            regId = readString(GcmKeys.REG_ID_KEY, "");
        }
        return regId;
    }

    public String getUpdateUrl()
    {
        if (updateUrl == null) {
            updateUrl = readString(GcmKeys.UPDATE_URL_KEY, "");
        }
        return updateUrl;
    }

    public String getSenderId()
    {
        // Always refetched from configuration and never served from the cached field.
        senderId = P2MCore.getInstance(context).getUniquePluginAPI(ConfigStorage.class).getGcmSenderId();
        return senderId;
    }

    public GcmDataStore setRegId(String regId)
    {
        this.regId = regId;
        return this;
    }

    public GcmDataStore setUpdateUrl(String updateUrl)
    {
        this.updateUrl = updateUrl;
        return this;
    }

    public GcmDataStore setSenderId(String senderId)
    {
        this.senderId = senderId;
        // Configuration, not these preferences, is what getSenderId reads.
        P2MCore.getInstance(context).getUniquePluginAPI(ConfigStorage.class).setGcmSenderId(senderId);
        return this;
    }

    private String readString(String key, String defValue)
    {
        String value = decrypt(preferences.getString(key, null));
        if (value == null) {
            return defValue;
        }
        return value;
    }

    private String decrypt(String value)
    {
        // A missing stored value stays null without calling AesWrapper, which lets readString
        // substitute its default.
        return value == null ? null : AesWrapper.getInstance(context).decrypt(value);
    }

    private String encrypt(String value)
    {
        return AesWrapper.getInstance(context).encrypt(value);
    }
}
