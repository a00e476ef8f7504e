/*
 * Drives notification delivery for the single server at index 0. When observers change or sending
 * resumes, dispatchNotifications asks the listener for at most one pending instance or resource
 * notification, encodes it as SenML JSON and starts a NotifyTask for it. The sending flag then
 * stays set until onNotifyResult reports that task's outcome; that call clears the flag and
 * dispatches the next notification, so at most one notification is in flight. The inProgress flag
 * stops concurrent callers from collecting twice, and both flags are guarded by the instance
 * monitor. An AlarmManager broadcast to NotificationAlarmReceiver can be scheduled or cancelled on
 * its own.
 */
package com.dallenia.p2m.sdk.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.data.P2MInstanceNotification;
import com.dallenia.p2m.core.data.P2MResourceNotification;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.task.tasks.NotifyTask;
import com.dallenia.p2m.sdk.transport.json.AndroidJSONValue;
import com.dallenia.p2m.sdk.transport.json.SenmlJsonCodec;
import com.dallenia.p2m.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 *  This class manages notification sending for a single dummy server.
 */
public final class DummyServerState {
    private static final String TAG = "P2M_DummyServerState";
    private static final int REQUEST_CODE = 8433466;
    private final AlarmManager alarmManager;
    private final Context context;
    /**
     * Callback that supplies pending notifications and receives send errors and refresh requests,
     * set through setListener.
     */
    private NotificationListener listener = null;
    /**
     * True while a NotifyTask started here is waiting for its result through onNotifyResult.
     */
    private boolean sending = false;
    /**
     * True only while notifications are being collected, so a second caller returns at once
     * instead of collecting in parallel.
     */
    private boolean inProgress = false;

    public DummyServerState(Context ctx) {
        context = ctx;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public synchronized void setListener(NotificationListener listener) {
        this.listener = listener;
    }

    /**
     * Only a change set that includes server index 0 triggers a dispatch; for example, {1, 2} does
     * nothing.
     */
    public void onObserversChanged(Set<Integer> server) {
        if (server.contains(0)) {
            dispatchNotifications();
        }
    }

    private void dispatchNotifications() {
        // The flags are checked and claimed under the lock, but collection runs outside it, so
        // listener and encoding calls never hold the monitor.
        synchronized (this) {
            if (sending || inProgress) {
                return;
            }
            inProgress = true;
        }
        boolean ret = false;
        try {
            ret = collectNotifications();
        } finally {
            synchronized (this) {
                sending = ret;
                inProgress = false;
            }
        }
    }

    private boolean collectNotifications() {
        final List<InstanceNotificationEntry> instances = new ArrayList<>();
        final List<ResourceNotificationEntry> resources = new ArrayList<>();
        // Asks for at most one notification for server 0 (last argument 1); a true result means
        // one entry was placed in one of the two lists.
        if (listener.onNotify(0, instances, resources, 1)) {
            // More than one entry would break the one-in-flight rule, so it is treated as an
            // internal error and nothing is sent.
            if (instances.size() + resources.size() > 1) {
                throw new InternalError("Got more than one notification");
            }
            if (!instances.isEmpty()) {
                sendInstanceNotification(0,
                                         instances.get(0).uri,
                                         instances.get(0).observeToken,
                                         P2MCore.getInstance(context).getObject(instances.get(0).uri.getObjectId()),
                                         instances.get(0).notification);
            }
            if (!resources.isEmpty()) {
                // The resource descriptor is found by looking up the object by the URI's object
                // id, then its resource by the URI's resource id.
                sendResourceNotification(0,
                                         resources.get(0).uri,
                                         resources.get(0).observeToken,
                                         ((IP2MResource) P2MCore.getInstance(context).getObject(resources.get(0).uri.getObjectId())
                                                  .getResources()
                                                  .get(resources.get(0).uri.getResourceId()))
                                                 .getDesc(),
                                         resources.get(0).notification);
            }
            // Returning true makes dispatchNotifications set sending, which holds off further
            // dispatches until onNotifyResult arrives.
            return true;
        }
        return false;
    }

    private void sendInstanceNotification(int serverIndex, P2MUri uri, String token, IP2MObject object, P2MInstanceNotification notification) {
        if (serverIndex != 0) {
            throw new IllegalArgumentException("Only one server supported");
        }
        AndroidJSONValue json = SenmlJsonCodec.encodeInstanceNotification(P2MObjectManager.getResourceDescs(object.getResources()), notification);
        NotifyTask.start(context, uri, token, json);
        Logger.d(TAG, "Notify task created");
    }

    private void sendResourceNotification(int serverIndex, P2MUri uri, String token, IP2MResourceDesc desc, P2MResourceNotification notification) {
        if (serverIndex != 0) {
            throw new IllegalArgumentException("Only one server supported");
        }
        AndroidJSONValue json = SenmlJsonCodec.encodeResourceNotification(desc, notification);
        NotifyTask.start(context, uri, token, json);
        Logger.d(TAG, "Notify task created");
    }

    /**
     * A result that arrives while sending is false is logged and dropped without a new dispatch.
     * Otherwise the listener hears of the error outside the lock, sending is cleared, and the next
     * notification is dispatched.
     */
    public void onNotifyResult(int serverTag, String observeToken, P2MError error) {
        Logger.d(TAG, "Notify task result: " + error);
        NotificationListener listener;
        synchronized (this) {
            if (serverTag != 0) {
                throw new IllegalArgumentException("Only one server supported");
            }
            if (!sending) {
                Logger.e(TAG, "Corrupted server state, not currently sending");
                return;
            }
            listener = this.listener;
        }
        if (listener != null) {
            listener.onError(serverTag, error);
        }
        synchronized (this) {
            sending = false;
        }
        dispatchNotifications();
    }

    public void scheduleAlarm(long time) {
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with the same request code and
        // intent before making a new one, so the earlier alarm's intent is dropped and the new
        // time takes its place.
        PendingIntent pi = PendingIntent.getBroadcast(context, REQUEST_CODE, new Intent(context, NotificationAlarmReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
        // AlarmManager.RTC takes wall-clock milliseconds and does not wake the device.
        alarmManager.set(AlarmManager.RTC, time, pi);
    }

    public void cancelAlarm() {
        PendingIntent pi = PendingIntent.getBroadcast(context, REQUEST_CODE, new Intent(context, NotificationAlarmReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pi);
    }

    /**
     * Asks the listener to refresh; the listener is copied under the lock and called outside it.
     */
    public void onStop() {
        NotificationListener listener;
        synchronized (this) {
            listener = this.listener;
        }
        if (listener != null) {
            listener.onRefresh();
        }
    }

    /**
     * Does nothing while a notification awaits its result; otherwise it dispatches, and that
     * dispatch still returns early if collection is already in progress.
     */
    public void resumeSending(boolean eventDriven) {
        synchronized (this) {
            if (sending) {
                return;
            }
        }
        dispatchNotifications();
    }
}
