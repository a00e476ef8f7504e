package com.dallenia.p2m.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.sdk.config.PlatformDataHolder;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.PluginBootstrap;
import com.dallenia.p2m.sdk.plugin.security.SecurityInstanceStore;
import com.dallenia.p2m.sdk.task.core.TaskBaseService;
import com.dallenia.p2m.sdk.task.core.TaskDataStore;
import com.dallenia.p2m.sdk.task.tasks.PreBootstrapTask;
import com.dallenia.p2m.sdk.transport.TransportInfo;
import com.dallenia.p2m.util.Logger;
import com.dallenia.p2m.util.Objects;

import java.util.List;

public final class P2MSDK {

    /**
     * initialize the SDK
     *
     * @param plugins  list of plugins
     * @param appId    the application id
     * @param appVersion the application version
     */
    public static void init(Context context, List<? extends AbstractPlugin> plugins, String appId, String appVersion) {

        try {
            // Class.forName initialises AsyncTask on the calling thread before the SDK does
            // anything else. A missing class is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            // loading of AsyncTask is attempted early; a missing class is ignored
        }

        // Runs on every call, before the bootstrap check, whether or not the app is already
        // bootstrapped.
        PluginBootstrap.register(plugins);

        if (isBootstrapped(context)) {

            PlatformDataHolder platformData = PlatformDataHolder.getInstance(context);
            String oldAppId = platformData.getAppId();
            String oldAppVersion = platformData.getAppVersion();
            // appId and appVersion must be non-null here, or equals throws. A null stored value
            // counts as a change.
            boolean isItTheDifferentApp = !appId.equals(oldAppId) || !appVersion.equals(oldAppVersion);

            if (isItTheDifferentApp) {
                // app id or version changed since the last bootstrap, so rebootstrap.
                platformData.setAppId(appId);
                platformData.setAppVersion(appVersion);
                P2MSDK.reBootstrap(context);
            }
        } else {

            // On first run init only records the ids and starts no bootstrap.
            PlatformDataHolder platformData = PlatformDataHolder.getInstance(context);
            platformData.setAppId(Objects.requireNonNull(appId));
            platformData.setAppVersion(Objects.requireNonNull(appVersion));
        }
    }

    /**
     * initialize the SDK with appId = android package name and appVersion taken from AndroidManifest.xml
     *
     * @param plugins list of plugins
     */
    public static void init(Context context, List<? extends AbstractPlugin> plugins) {

        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Application package info not found!");
        }

        // versionName can be null if the manifest sets none. The bootstrapped path needs a
        // non-null value.
        init(context, plugins, context.getPackageName(), info.versionName);
    }

    /**
     * @return {@code true} if app is bootstrapped, {@code false} otherwise.
     */
    public static boolean isBootstrapped(Context context) {
        return P2MCore.getInstance(context).getUniquePluginAPI(SecurityInstanceStore.class).hasNonBootstrapInstances();
    }

    /**
     * start re-bootstrapping
     */
    public static void reBootstrap(Context context) {
        // Queued tasks are dropped first. The null URL and certificate leave the stored server
        // settings unchanged.
        TaskBaseService.clearQueue(context);
        bootstrap(context, null, null);
    }

    public static void bootstrap(Context context, String bootstrapUrl, byte[] bootstrapCertificate) {

        SecurityInstanceStore securityAPI = P2MCore.getInstance(context).getUniquePluginAPI(SecurityInstanceStore.class);

        int instanceId = securityAPI.findInstanceIdByServerId(10);
        // Integer.MIN_VALUE means no matching instance. Nothing is stored, but the pre-bootstrap
        // task still starts.
        if (instanceId != Integer.MIN_VALUE) {

            // A null or empty certificate, or an empty URL, keeps the stored value.
            if (bootstrapCertificate != null && bootstrapCertificate.length > 0) {
                securityAPI.setServerIdentity(instanceId, bootstrapCertificate);
            }

            if (!TextUtils.isEmpty(bootstrapUrl)) {
                securityAPI.setServerUrl(instanceId, bootstrapUrl);
            }
        }

        PreBootstrapTask.start(context, 10);
    }

    /**
     * start Bootstrapping
     */
    public static void bootstrap(Context context, String bootstrapUrl) {
        bootstrap(context, bootstrapUrl, null);
    }


    public static void retry(Context context) {
        Intent i = new Intent(context, TaskBaseService.class);
        // The flag is stored before startService, so it is already set when the service begins.
        TaskDataStore.getInstance(context).setBoolean("SHOULD_FORCE_", true);
        context.startService(i);
    }


    /**
     * @return bootstrap server stored url.
     */
    public static String bootstrapServerUrl(Context context) {
        return P2MCore.getInstance(context).getUniquePluginAPI(SecurityInstanceStore.class).getInstanceByServerId(10).getServerUrl();
    }

    /**
     * Returns the unique plugin API of the given class.
     *
     * @param apiClass type interface of API
     * @return instance of API class
     */
    static public <T> T getUniquePluginAPI(Context context, Class<T> apiClass) {
        return P2MCore.getInstance(context).getUniquePluginAPI(apiClass);
    }

    /**
     * Configures SDK log output, with logging to file enabled
     */
    public static void configureLog(boolean enable) {
        configureLog(enable, true);
    }

    /**
     * configure SDK log output
     */
    public static void configureLog(boolean enable, boolean logSaving) {
        Logger.configureLogs(enable, logSaving);
    }

    /**
     * @return log enabled status
     */
    public static boolean isLogEnabled() {
        return Logger.isLogEnabled();
    }

    public static long versionCode() {
        return 905012L;
    }

    public static String versionName() {
        return "0.9.5.12";
    }

    /**
     * @return client id
     */
    public static String clientId(Context context) {
        return TransportInfo.getClientId(context);
    }
}
