package com.dallenia.p2m.plugin.framework;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * A plugin service that handles each start in onHandleIntent, the action being in the
 * "PluginActionService" extra. It stays sticky, so after a restart of the process it is started
 * again with a null intent.
 */
public abstract class AbstractBackgroundService<T extends AbstractPlugin> implements IGenericService<T> {

    protected T plugin;
    protected final String name;

    public AbstractBackgroundService(T plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    public T getPlugin() {
        return plugin;
    }

    public IP2MApi p2mApi() {
        return plugin.p2mApi();
    }

    public IPluginLog pluginLog() {
        return plugin.pluginLog();
    }

    protected abstract void onHandleIntent(Intent intent);

    public void sendResult(Context context) {
    }

    @Override
    public ServiceOverrides onCreate(Context context) {
        return new ServiceOverrides();
    }

    @Override
    public int onStartCommand(Context context, Intent intent, int flags, int startId) {
        onHandleIntent(intent);
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Context context, Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Context context, Intent intent) {
        return false;
    }

    @Override
    public void onRebind(Context context, Intent intent) {
    }

    @Override
    public void onDestroy(Context context) {
    }
}
