/*
 * Serves plugins platform values by string key. getParameterValue reads app and SDK versions, the
 * app id, plugin names and versions, and poll settings; setParameterValue changes only the two
 * poll settings. Any other key makes either method throw IllegalArgumentException. It also gives
 * access to the AES wrapper, the logging switch, file downloads and free instance ids.
 */
package com.dallenia.p2m.sdk.plugin.framework;

import android.content.Context;
import android.text.TextUtils;

import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IAesWrapper;
import com.dallenia.p2m.plugin.framework.IClientUtils;
import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.config.PlatformDataHolder;
import com.dallenia.p2m.sdk.config.PollConfig;
import com.dallenia.p2m.sdk.intent.PluginIntents;
import com.dallenia.p2m.sdk.plugin.PluginBootstrap;
import com.dallenia.p2m.sdk.task.tasks.filedownload.FileDownloadTask;
import com.dallenia.p2m.sdk.util.AesWrapper;
import com.dallenia.p2m.util.Logger;
import com.dallenia.p2m.util.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

public final class ClientUtilsImpl implements IClientUtils {
    private static final String TAG = "P2M_ClientUtilsImpl";

    public static final String IMEI_KEY = "KEY_IMEI";
    
    @Override
    public String getClientPackageName(Context context) {
        return PluginIntents.getAppPackage(context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getParameterValue(Context context, String key, Class<T> resultClass) {
        Objects.requireNonNull(context);
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Parameter key is empty");
        }
        
        Object result;
        switch (key) {
        case "ApplicationVersion": {
            PlatformDataHolder platformDataHolder = PlatformDataHolder.getInstance(context);
            // Class.cast throws ClassCastException when the value is not an instance of
            // resultClass, so the caller must ask for the matching type.
            result = resultClass.cast(platformDataHolder.getAppVersion());
            break;
        }
        case "SdkVersion":
            result = resultClass.cast(P2MSDK.versionName());
            break;
        case "AppName":
            PlatformDataHolder platformDataHolder = PlatformDataHolder.getInstance(context);
            result = resultClass.cast(platformDataHolder.getAppId());
            break;
        case "PluginNames": {
            Collection<AbstractPlugin> plugins = PluginBootstrap.getPlugins();
            List<String> names = new ArrayList<>(plugins.size());
            for (AbstractPlugin plugin: plugins) {
                String pluginName = plugin.pluginName();
                // A null name becomes "", so the list keeps one entry per plugin.
                if (pluginName == null) {
                    pluginName = "";
                }
                names.add(pluginName);
            }
            result = resultClass.cast(names);
            break;
        }
        case "PluginVersions": {
            Collection<AbstractPlugin> plugins = PluginBootstrap.getPlugins();
            List<String> versions = new ArrayList<>(plugins.size());
            for (AbstractPlugin plugin: plugins) {
                String pluginVersion = plugin.pluginVersion();
                // A null version becomes "", so the list keeps one entry per plugin.
                if (pluginVersion == null) {
                    pluginVersion =  "";
                }
                versions.add(pluginVersion);
            }
            result = resultClass.cast(versions);
            break;
        }
        case "PollConfig_pollEnabled":
            // A new PollConfig is built on each call; it reads its values from the given context.
            PollConfig pollConfig = new PollConfig(context);
            result = resultClass.cast(pollConfig.isPollEnabled());
            break;
        case "PollConfig_pollTimeout":
            pollConfig = new PollConfig(context);
            result = resultClass.cast(pollConfig.getPollTimeout());
            break;
        default:
            Logger.w(TAG, "getParameterValue unknown parameter " + key);
            throw new IllegalArgumentException("getParameterValue() unknown key " + key);            
        }
        
        return (T)result;
    }

    @Override
    public void setParameterValue(Context context, String key, Object value) {
        Objects.requireNonNull(context);
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Parameter key is empty");
        }
        switch (key) {
            case "PollConfig_pollEnabled":
                // The cast unboxes, so value must be a Boolean; null throws NullPointerException
                // and other types throw ClassCastException.
                boolean pollEnabled = (boolean) value;
                PollConfig pollConfig = new PollConfig(context);
                pollConfig.setPollEnabled(pollEnabled);
                break;
            case "PollConfig_pollTimeout":
                // value must be an Integer for this unboxing cast to succeed.
                int timeout = (int) value;
                pollConfig = new PollConfig(context);
                pollConfig.setPollTimeout(timeout);
                break;
            default:
                Logger.w(TAG, "setParameterValue unknown parameter " + key);
                throw new IllegalArgumentException("setParameterValue() unknown key " + key);
        }
    }

    @Override
    public IAesWrapper getAesWrapper(Context context) {
        return AesWrapper.getInstance(context);
    }

    @Override
    public boolean isLogEnabled() {
        Logger.d(TAG, "isLogEnabled called");
        return Logger.isLogEnabled();
    }

    @Override
    public int findFreeInstanceId(Set<Integer> instances) {
        // Results are at least 0, because the search starts one above this value even for an empty
        // set.
        final int superSmall = -1;
        int maxInstance = superSmall;
        int size = instances.size();
        if (size > 0) {
            // A SortedSet gives its true maximum; any other set is assumed to hold ids near
            // 0..size-1, so size - 1 is only a starting guess.
            if (instances instanceof SortedSet) {
                maxInstance = ((SortedSet<Integer>) instances).last();
            } else {
                maxInstance =  size - 1;
            }
        }
        int candidate;
        // Steps upward past any taken ids: the unsorted set {0, 1, 5} starts at 3 and returns 3,
        // while a sorted {0, 1, 5} starts at 6 and returns 6.
        for (candidate = maxInstance + 1; instances.contains(candidate); candidate++) {
            // increment candidate
        }
        return candidate;
    }

    @Override
    public void downloadPackage(Context context, String downloadUri, String filePath, String callbackUri) {
        Logger.d(TAG, "downloadPackage called");
        FileDownloadTask.start(context, downloadUri, filePath, callbackUri);
    }

    @Override
    public String getLogPrefix() {
        // Matches the "P2M_" prefix of this module's log tags.
        return "P2M_";
    }
}
