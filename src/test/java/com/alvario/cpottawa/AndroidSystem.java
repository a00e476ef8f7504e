package com.alvario.cpottawa;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alvario.cpottawa.server.StandInServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

/**
 * Does Android's part, which Robolectric only records: runs the recorded service starts on the real service, fires
 * due alarms and lets the app's threads and broadcasts run, until nothing is left to do.
 */
public final class AndroidSystem {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;

    /**
     * Starts the app's process anew, as Android does for every run: drops the SDK's static singletons, which
     * Robolectric keeps from one test to the next (with the context, database and files of the earlier test).
     */
    public static void newProcess() throws ReflectiveOperationException {
        String[] fields = {"sdk.core.P2MCore.INSTANCE", "sdk.plugin.PluginBootstrap.initialized",
                "sdk.util.AesWrapper.instance", "sdk.config.PlatformDataHolder.instance", "sdk.task.core.TaskDataStore.instance",
                "sdk.plugin.framework.database.ClientApiDbImpl.instance", "sdk.plugin.framework.PluginServiceManager.instance",
                "sdk.plugin.framework.FilePluginLog.instance", "util.Logger.pluginLog", "sdk.plugin.framework.PluginRegistry2.instance",
                "plugin.campaign.PromoPlugin.showListeners"};
        for (String name : fields) {
            int dot = name.lastIndexOf('.');
            Field field = Class.forName("com.dallenia.p2m." + name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? false : field.getType() == List.class ? new ArrayList<>() : null);
        }
    }

    /** Runs rounds until a round finds nothing to do. */
    public void settle() {
        while (round()) {
        }
    }

    /** Runs rounds until what gives a non-null answer does, for at most the given seconds; null if it never did. */
    public <T> T await(Callable<T> what, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        for (T answer; System.currentTimeMillis() < end; Thread.sleep(round() ? 0 : 50)) {
            if ((answer = what.call()) != null) {
                return answer;
            }
        }
        return null;
    }

    private boolean round() {
        boolean busy = false;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                try {
                    busy |= !shadowOf(looper).isIdle();
                    shadowOf(looper).idle();
                } catch (IllegalStateException e) {   // unless its thread quit it meanwhile, as a plugin service's worker does
                    try {
                        looper.getThread().join(5000);
                    } catch (InterruptedException interrupted) {
                        throw e;
                    }
                    if (looper.getThread().isAlive()) {
                        throw e;
                    }
                }
            }
        }
        busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        services.entrySet().removeIf(running -> {   // stopped with its latest start id: Android destroys it
            ShadowService shadow = shadowOf(running.getValue().get());
            boolean stopped = shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.get(running.getKey());
            if (stopped) {
                running.getValue().destroy();
            }
            return stopped;
        });
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; busy = true) {   // stopService
            ServiceController<? extends Service> stopped = services.remove(component(intent));
            if (stopped != null) {
                stopped.destroy();
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
            start(intent);
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
                busy = true;
            }
        }
        return busy;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        String name = component(intent);
        ServiceController<? extends Service> service = services.computeIfAbsent(name, n -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(n)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        lastStartIds.put(name, ++startId);
        service.withIntent(intent).startCommand(0, startId);
    }

    /** Whether the service was started and not yet stopped. */
    public boolean isRunning(Class<? extends Service> service) {
        return services.containsKey(service.getName());
    }

    /** The service class an intent names, or the one the manifest's intent filters resolve it to. */
    private String component(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
    }

    /** Plays Google's push service and the phone's Play services: brings each message the server pushed to the app. */
    public void deliverPushes(StandInServer server) {
        for (String message; (message = server.nextPush()) != null; ) {
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                    .putExtra("message", message));
        }
    }
}
