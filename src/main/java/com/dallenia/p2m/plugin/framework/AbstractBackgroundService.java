package com.dallenia.p2m.plugin.framework;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

/**
 * A plugin service that handles each start in onHandleIntent, the action being in the
 * "PluginActionService" extra. As in IntentService, the starts are queued to one worker thread,
 * named by the service's name, handled there in order, and the worker ends after the latest start.
 * It stays sticky, so after a restart of the process it is started again with a null intent.
 */
public abstract class AbstractBackgroundService<T extends AbstractPlugin> implements IGenericService<T> {

    protected T plugin;
    protected final String name;
    private Handler worker;
    private int latestStart;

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
    public synchronized int onStartCommand(Context context, final Intent intent, int flags, int startId) {
        if (worker == null) {
            HandlerThread thread = new HandlerThread(name);
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        final Handler handler = worker;
        final int start = ++latestStart;
        // Handed to the worker from the main thread, after GenericService has listed this service,
        // so that the service's finish finds its entry.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onHandleIntent(intent);
                        endWorker(start);
                    }
                });
            }
        });
        return Service.START_STICKY;
    }

    private synchronized void endWorker(int start) {
        if (worker != null && start == latestStart) {
            worker.getLooper().quit();
            worker = null;
        }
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
        endWorker(latestStart);
    }
}
