/*
 * Gives a plugin the host's services: Android context, object core, utilities and table names,
 * plugin intents by action, in-process calls and storage. Storage has two address forms, a string
 * key under an object or an (object, instance, resource) triple. Read, write, create and delete
 * each come in overloads for both forms, and the instance and object overloads handle whole values
 * at once.
 */
package com.dallenia.p2m.plugin.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dallenia.p2m.core.ICore;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MObjectValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.data.P2MValueType;

import java.util.Map;
import java.util.Set;

/**
 * What the framework offers a plugin: its context, the core, plugin intents and storage, both
 * key-value (objId, key) and per object instance (objId, instId, resId).
 */
public interface IP2MApi {

    Context getContext();

    ICore getObjectCore();

    IClientUtils getUtils();

    IDbHelper getDbHelper();

    void pluginServiceFinished(int objId);

    Intent getPluginActivityIntent(String action);

    Intent getPluginPortraitActivityIntent(String action);

    Intent getPluginDialogActivityIntent(String action);

    Intent getPluginBroadcastIntent(String action);

    Intent getPluginServiceIntent(String action);

    /**
     * RuleAppPlugin passes null for discardableExtras when it queues its usage access prompt.
     */
    void startQueuedPluginActivity(Intent intent, String[] discardableExtras);

    void finishedQueuedPluginActivity(String action);

    Bundle callPlugin(Intent intent);

    /**
     * The key form needs the expected value type; RuleAppPlugin reads both forms and falls back
     * with getOrElse when nothing is stored.
     */
    P2MValue readFromStorage(int objId, String key, P2MValueType type);

    P2MValue readFromStorage(int objId, int instId, int resId);

    P2MObjInstanceValue readFromStorage(int objId, int instId);

    P2MObjectValue readFromStorage(int objId);

    /**
     * Each write reports success as a boolean; RuleAppPlugin only logs an error on false, so a
     * failed write never stops its callers.
     */
    boolean writeToStorage(int objId, String key, P2MValue value);

    boolean writeToStorage(int objId, int instId, int resId, P2MValue value);

    boolean writeToStorage(int objId, int instId, P2MObjInstanceValue value);

    boolean createInStorage(int objId, String key, P2MValue value);

    boolean createInStorage(int objId, int instId, int resId, P2MValue value);

    boolean createInStorage(int objId, int instId, P2MObjInstanceValue value);

    boolean deleteFromStorage(int objId, String key, boolean multi);

    boolean deleteFromStorage(int objId, int instId, int resId);

    boolean deleteFromStorage(int objId, int instId);

    boolean isQueryingSupported();

    /**
     * whereRawSql is raw SQL; IDbHelper supplies the table and column names needed to build it.
     */
    Map<Integer, P2MObjInstanceValue> doQuery(int objId, Set<Integer> resIds, String whereRawSql);

    void onObjectUpdated(int objId);
}
