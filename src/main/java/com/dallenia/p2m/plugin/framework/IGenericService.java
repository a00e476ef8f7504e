package com.dallenia.p2m.plugin.framework;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * A plugin's service, hosted by the framework's generic service, which passes itself as the
 * context. An onStartCommand result of START_STICKY keeps the plugin service active.
 */
public interface IGenericService<T extends AbstractPlugin> {

    ServiceOverrides onCreate(Context context);

    int onStartCommand(Context context, Intent intent, int flags, int startId);

    IBinder onBind(Context context, Intent intent);

    boolean onUnbind(Context context, Intent intent);

    void onRebind(Context context, Intent intent);

    void onDestroy(Context context);
}
