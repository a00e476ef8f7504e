/*
 * Keeps the task system's small persistent values (force flag, retry statistics, alarm time,
 * current task name) in one private SharedPreferences file. Strings are encrypted through
 * AesWrapper on write and decrypted on read, while booleans, ints and longs are stored as they
 * are. Every setter commits synchronously.
 */
package com.dallenia.p2m.sdk.task.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallenia.p2m.sdk.util.AesWrapper;

public final class TaskDataStore {
    /**
     * Read by TaskRetryBase.prepareRetry to run waiting tasks at once; processTask resets it to
     * false at the end of each run.
     */
    public final static String KEY_SHOULD_FORCE = "SHOULD_FORCE_";
    public static final String KEY_RETRY_COUNT = "RETRY_COUNT";
    /**
     * Absolute wall-clock time in milliseconds at which the service alarm is due, or -1 when none
     * is due.
     */
    public static final String KEY_RETRY_TIMEOUT = "RETRY_TIMEOUT";
    public static final String KEY_MAX_RETRY = "MAX_RETRY";
    public static final String KEY_CU_TASK = "CU_TASK";

    /**
     * Created on the first getInstance call with that call's Context and reused afterwards; later
     * contexts are ignored.
     */
    private static TaskDataStore instance;

    private static final String PREFS_NAME = "TaskBaseData";
    private Context ctx;
    private SharedPreferences settings;

    public static TaskDataStore getInstance(Context context) {
        if (instance == null) {
            instance = new TaskDataStore(context);
        }
        return instance;
    }

    public TaskDataStore(Context context) {
		this.ctx = context;
		this.settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

    private String getStringOrDefault(String key, String defaultValue) {
        // Whenever decrypt returns null, defaultValue is returned instead.
        String result = decrypt(settings.getString(key, null));

        return (result != null) ? result: defaultValue; 
    }

    public boolean setString(String key, String value) {
        SharedPreferences.Editor editor = settings.edit();
        String encr = encrypt(value);

        editor.putString(key, encr);

        return editor.commit();
    }

    private String decrypt(String value) {
        return AesWrapper.getInstance(ctx).decrypt(value);
    }

    private String encrypt(String value) {
        return AesWrapper.getInstance(ctx).encrypt(value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return settings.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(key, value);
        editor.commit();
    }

    public int getInt(String key, int defaultValue) {
        return settings.getInt(key, defaultValue);
    }

    public void setInt(String key, int value) {
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(key, value);
        editor.commit();
    }

    public long getLong(String key, long defaultValue) {
        return settings.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        SharedPreferences.Editor editor = settings.edit();

        editor.putLong(key, value);
        editor.commit();
    }
}
