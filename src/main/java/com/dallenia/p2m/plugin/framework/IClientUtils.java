/*
 * Declares helpers a plugin reaches through IP2MApi.getUtils(): client package name, typed
 * parameters by key, the encryption wrapper, log settings, free instance id search and package
 * download.
 */
package com.dallenia.p2m.plugin.framework;

import android.content.Context;

import java.util.Set;

public interface IClientUtils {

    String getClientPackageName(Context context);

    <T> T getParameterValue(Context context, String key, Class<T> resultClass);

    void setParameterValue(Context context, String key, Object value);

    IAesWrapper getAesWrapper(Context context);

    boolean isLogEnabled();

    int findFreeInstanceId(Set<Integer> instances);

    void downloadPackage(Context context, String uri, String filePath, String callbackUri);

    String getLogPrefix();
}
