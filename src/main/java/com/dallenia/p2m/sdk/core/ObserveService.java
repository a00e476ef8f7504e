/*
 * Keeps observation records and their pending notifications for each server, and works out when
 * the alarm must next fire. Store work runs as tasks on one HandlerThread. Public methods and
 * listener callbacks post a task and wait for it; the constructor's alarm load and
 * scheduleMaintenance are the exceptions and do not wait. notifyDataChanged turns value changes
 * into queued notifications. A server takes them with takeNotificationsFromStore and must be
 * confirmed through onError before it can take again. Each step reports candidate times to
 * recordDelivery, which compares them with alarmState so the alarm moves only when something is
 * due sooner.
 */
package com.dallenia.p2m.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MInstanceNotification;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MResourceNotificationItem;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.optional.Option;
import com.dallenia.p2m.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tracks resource observations and the notifications pending for each server.
 */
public final class ObserveService implements NotificationListener {

    private final static String TAG = "P2M_ObserveService";
    private final static boolean DEBUG = false;
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss");

    /**
     * Source of current object values. Many methods take an ObserveStore parameter that shadows
     * this name, so value reads go through this.store explicitly.
     */
    private final P2MObjectManager store;
    /**
     * Alarm scheduler; this service is set as its listener at the end of the constructor.
     */
    final DummyServerState alarm;
    private final HandlerThread handlerThread;
    private final Handler handler;
    /**
     * Servers whose notifications were handed out by takeNotificationsFromStore and not yet
     * confirmed; a second take for a listed server throws.
     */
    private final HashSet<Integer> takenServers = new HashSet<>();
    /**
     * Per-server time before which notifications are held back after a failed confirmation;
     * entries leave only through resumeDelayedServers once that time has passed.
     */
    private final HashMap<Integer, Long> delayedUntil = new HashMap<>();
    final P2MObserveRegistry registry;
    /**
     * Last known alarm, first loaded from store.getNextAlarmTime; recordDelivery compares every
     * new candidate time against it.
     */
    final TimerState alarmState = new TimerState();
    /**
     * Guards maybeRunMaintenance so the startup check runs once, however often scheduleMaintenance
     * is called.
     */
    boolean maintenanceDone = false;

    /**
     * HandlerThread.getLooper gives no looper until the thread is started, so start must come
     * before the Handler is built.
     */
    public ObserveService(P2MObjectManager store, DummyServerState alarm, P2MObserveRegistry registry) {
        this.store = store;
        this.registry = registry;
        this.alarm = alarm;
        this.handlerThread = new HandlerThread("P2MObserveService");
        this.handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());

        // Loads the saved alarm into alarmState without blocking the caller; as the first post on
        // a new handler it runs before every later task.
        postAsyncStoreTask(new VoidAction() {
            @Override
            public void execute(ObserveStore store) {
                updateAlarmFromStore(store);
            }
        });
        // Registered only after the sync is queued, so tasks posted from listener callbacks line
        // up behind it.
        this.alarm.setListener(this);
    }

    /**
     * Does not wait; the check in maybeRunMaintenance runs on the handler thread after earlier
     * tasks, including the initial alarm load.
     */
    public void scheduleMaintenance() {
        postAsyncMaintenanceTask(new PlanVoidAction() {
            @Override
            public void execute(ObserveContext context, ObserveStore store) {
                ObserveService.this.maybeRunMaintenance(context, store);
            }
        });
    }

    /**
     * The four public variants differ only in whether a resource set and a count are supplied;
     * each ends in one blocking ObserveNotificationAction.
     */
    public void removeObjectObservables(int object, int instance) {
        removeObjectObservablesMatching(object, instance, Option.<Integer>none());
    }

    public void removeInstanceObservables(int object, int instance, int count) {
        removeObjectObservablesMatching(object, instance, Option.of(count));
    }

    public void removeResourceObservables(int object, int instance, Set<Integer> resources) {
        removeResourceObservablesMatching(object, instance, resources, Option.<Integer>none());
    }

    public void removeSelectedResourceObservables(int object, int instance, Set<Integer> resources, int count) {
        removeResourceObservablesMatching(object, instance, resources, Option.of(count));
    }

    private void removeObjectObservablesMatching(int object, int instance, Option<Integer> ignoredCount) {
        removeMatchingObservables(object, instance, Option.<Set<Integer>>none(), ignoredCount);
    }

    private void removeResourceObservablesMatching(
            int object, int instance, Set<Integer> resources, Option<Integer> ignoredCount) {
        removeMatchingObservables(object, instance, Option.of(resources), ignoredCount);
    }

    private void removeMatchingObservables(
            final int object, final int instance, final Option<Set<Integer>> resources, final Option<Integer> ignoredCount) {
        postMaintenanceTask(new ObserveNotificationAction(this, object, instance, resources, ignoredCount));
    }

    public void addObservable(P2MUri resource, int count, String token) {
        Logger.d(TAG, "Adding observable " + resource + " with token " + token);

        postMaintenanceTask(new ObserveUriAction(this, resource, count, token));
    }

    public void removeObservable(P2MUri resource, int count) {
        Logger.d(TAG, "Removing observable " + resource);

        postStoreTask(new ResourceUriAction(this, resource, count));
    }

    public void removeServerObservables(int count) {
        Logger.d(TAG, "Removing all observables for server");

        postStoreTask(new InstanceNotificationAction(this, count));
    }

    /**
     * postStoreTask waits for the task to finish, so this call returns only after the handler
     * thread has run it.
     */
    public void removeObservablesByTokenAsync(int count, String token, Option<P2MUri> resource) {
        Logger.d(TAG, "Removing observables with token " + token);

        postStoreTask(new ResourceValueAction(this, count, token, resource));
    }

    public void updateObservable(int count, P2MUri resource, AttributeRange params) {
        postMaintenanceTask(new ObserveRequestAction(this, count, resource, params));
    }

    @Override
    public boolean onNotify(
            int server, List<InstanceNotificationEntry> notifications,
            List<ResourceNotificationEntry> value, int dataSize) {
        Logger.d(TAG, "Taking notifications for server " + server);

        // The logged count reads the two caller-supplied lists after the blocking task returns, so
        // it reflects whatever the task put in them.
        boolean found = (Boolean) runBlockingTask(new ObserveEvaluationAction(this, server,
                notifications, value, dataSize));
        if (found) {
            Logger.d(TAG, "Notifications taken: "
                    + (notifications.size() + value.size()));
        } else {
            Logger.d(TAG, "No notifications taken");
        }
        return found;
    }

    @Override
    public void onError(final int server, final P2MError error) {
        Logger.d(TAG, "Confirming notifications for server " + server + " with status " + error);

        // The log lines below report only the caller's status, not the outcome of the store step.
        postMaintenanceTask(new PlanVoidAction() {
            @Override
            public void execute(ObserveContext context, ObserveStore store) {
                ObserveService.this.confirmNotificationsInStore(context, store, server, error);
            }
        });

        if (error.isSuccess()) {
            Logger.d(TAG, "Notifications confirmed");
        } else {
            Logger.d(TAG, "Notifications released");
        }
    }

    @Override
    public void onRefresh() {
        Logger.d(TAG, "Notification alarm");

        // An alarm firing always runs a full maintenance cycle, whereas scheduleMaintenance may
        // skip it.
        postMaintenanceTask(new PlanVoidAction() {
            @Override
            public void execute(ObserveContext context, ObserveStore store) {
                ObserveService.this.runMaintenanceCycle(context, store);
            }
        });
    }

    void applyAlarm(TimerState state) {
        if (state.active) {
            alarm.scheduleAlarm(state.timestamp);
            Logger.d(TAG, "Alarm set to " + DATE_FORMAT.format(
                            new Date(state.timestamp)));
        } else {
            alarm.cancelAlarm();
            Logger.d(TAG, "Alarm cleared");
        }
    }

    /**
     * Flushes and refreshes the store before reading the next alarm time. A stored time of 0 means
     * no alarm, so 0 leaves alarmState inactive, while 5000 makes it active at 5000.
     */
    private void updateAlarmFromStore(ObserveStore store) {
        store.flushStore();
        store.refreshNotifications();
        long timestamp = store.getNextAlarmTime();
        if (timestamp == 0) {
            alarmState.timestamp = 0;
            alarmState.active = false;
        } else {
            alarmState.timestamp = timestamp;
            alarmState.active = true;
        }
    }

    /**
     * isEarlierAlarm(alarmState, now) is true when no alarm is set or the alarm lies in the
     * future. In that case the cycle is skipped and the known alarm is copied into
     * context.timer.state. Only an active alarm at or before now, for example timestamp 1000 with
     * now 2000, runs the cycle at startup.
     */
    private void maybeRunMaintenance(ObserveContext context, ObserveStore store) {
        if (!maintenanceDone) {
            final long now = System.currentTimeMillis();
            boolean expectedAlarm = isEarlierAlarm(alarmState, now);
            if (!expectedAlarm) {
                runMaintenanceCycle(context, store);
            } else {
                context.timer.state = new TimerState();
                copyAlarmState(context.timer.state, alarmState);
            }
            maintenanceDone = true;
        }
    }

    /**
     * count is used as the server here: ObserveFilterUtil.resolve receives it in the server
     * position, and attributes are resolved before the URI is checked. A URI with a resource must
     * also carry an instance; a URI without a resource yields an object or object/instance
     * observation. Every time field starts at now, and version defaults to 1 when no version
     * attribute is set.
     */
    void addObservationToStore(
            ObserveContext context, ObserveStore store, P2MUri resource, int count,
            String token) {
        final long now = System.currentTimeMillis();
        int version = 1;
        AttributeRange params = getObservationInfo(store, count, resource);
        if (resource.isResourceSet()) {
            if (!resource.isInstanceSet()) {
                throw new IllegalArgumentException("URI not observable");
            }
            DoubleObservation observation = new DoubleObservation();
            observation.count = count;
            observation.token = token;
            observation.objectId = resource.getObjectId();
            observation.instanceId = resource.getInstanceId();
            observation.resourceId = resource.getResourceId();
            observation.sentTime = now;
            observation.expireTime = now;
            observation.lastSeen = now;
            observation.version = (params.version!=null) ? params.version : version;
            observation.sequence = params.sequence;
            observation.upperLimit = params.upperLimit;
            observation.stepValue = params.stepValue;
            observation.periodValue = params.periodValue;
            store.removeResourceObservable(observation);
            // Without a sequence attribute getDelayUntil gives null and recordDelivery ignores it;
            // with sequence 3 the candidate is now plus 10000, the 10-second floor.
            recordDelivery(context.timer, alarmState, getDelayUntil(observation));
        } else {
            IntegerObservation observation = new IntegerObservation();
            observation.count = count;
            observation.token = token;
            observation.index = resource.getObjectId();
            // A null value marks an object-level observation; toUri relies on this to rebuild
            // /object rather than /object/instance.
            observation.value = (resource.isInstanceSet()) ? resource.getInstanceId() : null;
            observation.sentTime = now;
            observation.expireTime = now;
            observation.lastSeen = now;
            observation.version = (params.version!=null) ? params.version : version;
            observation.sequence = params.sequence;
            store.removeInstanceObservable(observation);
            recordDelivery(context.timer, alarmState, getDelayUntil(observation));
        }
    }

    /**
     * When several observations match, the last one in the listed order is removed; no match
     * raises IllegalArgumentException.
     */
    void removeObservableFromStore(ObserveStore store, P2MUri resource, int server) {
        List<ObservationBase> data = store.listObservables(Option.of(server), resource, false);
        if (!data.isEmpty()) {
            store.removeObservable(data.get(data.size() - 1));
        } else {
            throw new IllegalArgumentException("Observable not found"
                    + " for server: " + server
                    + " uri: " + resource);
        }
    }

    /**
     * When a URI is given, the token's observation must sit at exactly that URI, compared through
     * toUri; a mismatch throws and nothing is removed.
     */
    void removeObservableByToken(
            ObserveStore store, int server, String token, Option<P2MUri> resource) {
        ObservationBase data = store.findObservableByToken(server, token);
        if (data != null) {
            if (resource.isDefined() && !toUri(data).equals(resource.get())) {
                throw new IllegalArgumentException("Observable not found"
                        + " for server: " + server
                        + " token: " + token
                        + " uri: " + resource.get());
            }
            store.removeObservable(data);
        } else {
            throw new IllegalArgumentException("Observable not found"
                    + " for server: " + server
                    + " token: " + token);
        }
    }

    void removeServerFromStore(ObserveStore store, int server) {
        store.removeObservablesForServer(server);
    }

    void updateObservationInStore(
            ObserveContext context, ObserveStore store, int server, P2MUri resource,
            AttributeRange params) {
        final long now = System.currentTimeMillis();
        // Params are stored first, so the values resolved below already include them. Each
        // observation resolves its own URI, so a resource's own attributes keep precedence.
        store.updateObservationParams(server, resource, params);
        // Unlike the removal lookup, this passes true as the last argument. Each returned
        // observation is re-resolved, marked notified and given a fresh delay and due check.
        List<ObservationBase> data = store.listObservables(Option.of(server), resource, true);
        for (ObservationBase observation : data) {
            AttributeRange info = getObservationInfo(store, server, toUri(observation));
            // Version falls back to 1, the same default addObservationToStore uses.
            observation.version = (info.version!=null) ? info.version : 1;
            observation.sequence = info.sequence;
            if (observation instanceof IntegerObservation) {
                store.setInstanceNotified((IntegerObservation) observation, true);
            } else if (observation instanceof DoubleObservation) {
                DoubleObservation resourceObservation = (DoubleObservation) observation;
                resourceObservation.upperLimit = info.upperLimit;
                resourceObservation.stepValue = info.stepValue;
                resourceObservation.periodValue = info.periodValue;
                store.setResourceNotified(resourceObservation, true);
            } else {
                throw new InternalError("Invalid observation type");
            }
            recordDelivery(context.timer, alarmState, getDelayUntil(observation));
            queueIfDue(context, observation, now);
        }
    }

    /**
     * Instance-level observations for object/instance are always looked up; resource-level ones
     * only when a non-empty resource set is given. copy is a shared read cache: the instance pass
     * fills it first, and the resource-value pass reuses those values instead of reading them
     * again. An observation whose count equals ignoredCount is left out in every pass.
     */
    final void notifyDataChanged(
            ObserveContext context, ObserveStore store, int object, int instance,
            Option<Set<Integer>> resources, Option<Integer> ignoredCount) {
        List<IntegerObservation> instances = store.listResources(object, instance);
        final List<DoubleObservation> values;
        // A defined but empty set still counts as resource-scoped below, so instance observations
        // get an instance value with no resources.
        if (resources.isDefined() && !resources.get().isEmpty()) {
            values = store.listInstanceResources(object, instance, resources.get());
        } else {
            values = Collections.emptyList();
        }
        if (!instances.isEmpty() || !values.isEmpty()) {
            final long now = System.currentTimeMillis();
            Logger.d(TAG, "Data changed for /" + object
                             + "/" + instance
                             + (!resources.isEmpty() ? "" + resources.get() : ""));
            P2MObjInstanceValue copy = new P2MObjInstanceValue();
            if (!instances.isEmpty()) {
                if (resources.isEmpty()) {
                    collectInstanceNotifications(
                            context, store, now, object, instance, instances, ignoredCount, copy);
                } else {
                    collectResourceNotifications(
                            context, store, now, object, instance, resources.get(), instances, ignoredCount, copy);
                }
            }
            if (!values.isEmpty()) {
                collectResourceValueNotifications(
                        context, store, now, values, false, ignoredCount, copy);
            }
            if (context.changed) {
                Logger.d(TAG, "Current notification count: "
                        + store.countNotifications());
            }
        }
    }

    /**
     * Only a P2M_205_CONTENT read produces notifications; any other status skips every observation
     * without notice. All included observations share the same instanceValue object in their
     * notifications.
     */
    private void collectInstanceNotifications(
            ObserveContext context, ObserveStore store, long now, int object, int instance,
            List<IntegerObservation> instances, Option<Integer> ignoredCount, P2MObjInstanceValue copy) {
        ReadResult<P2MObjInstanceValue> value = this.store.readInstanceValue(object, instance);
        if (value.getStatus() == P2MError.P2M_205_CONTENT) {
            P2MObjInstanceValue instanceValue = value.getValue();
            if (copy != null) {
                copy.resources.putAll(instanceValue.resources);
            }
            for (IntegerObservation observation : instances) {
                if (!ignoredCount.isDefined() || ignoredCount.get() != observation.count) {
                    observation.sentTime = now;
                    // lastSeen moves only for observations with no flags set, while sentTime moves
                    // for all, which restarts the getDelayUntil window.
                    if (observation.getFlags() == 0) {
                        observation.lastSeen = now;
                    }
                    P2MInstanceNotification item = new P2MInstanceNotification();
                    item.timestamp = now;
                    item.instance = instanceValue;
                    store.addInstanceNotifications(
                            observation, Collections.singletonList(new InstanceNotice(instance, item)));
                    store.setInstanceNotified(observation, false);
                    recordDelivery(context.timer, alarmState, getDelayUntil(observation));
                    queueIfDue(context, observation, now);
                    context.changed = true;
                }
            }
        }
    }

    /**
     * Builds an instance value holding only the requested resources, taking each from copy when
     * present and reading it otherwise. A resource whose read is not P2M_205_CONTENT is left out,
     * so the notification may be partial or empty.
     */
    private void collectResourceNotifications(
            ObserveContext context, ObserveStore store, long now, int object, int instance,
            Set<Integer> resources, List<IntegerObservation> instances,
            Option<Integer> ignoredCount, P2MObjInstanceValue copy) {
        P2MObjInstanceValue instanceValue = new P2MObjInstanceValue();
        for (Integer resource : resources) {
            if (copy != null && copy.resources.containsKey(resource)) {
                instanceValue.resources.put(resource, copy.resources.get(resource));
            } else {
                ReadResult<P2MValue> readResult =
                        this.store.readResourceValue(object, instance, resource);
                if (readResult.getStatus() == P2MError.P2M_205_CONTENT) {
                    instanceValue.resources.put(resource, readResult.getValue());
                    if (copy != null) {
                        copy.resources.put(resource, readResult.getValue());
                    }
                }
            }
        }
        for (IntegerObservation observation : instances) {
            if (!ignoredCount.isDefined() || ignoredCount.get() != observation.count) {
                observation.sentTime = now;
                if (observation.getFlags() == 0) {
                    observation.lastSeen = now;
                }
                P2MInstanceNotification item = new P2MInstanceNotification();
                item.timestamp = now;
                item.instance = instanceValue;
                store.addInstanceNotifications(
                        observation, Collections.singletonList(new InstanceNotice(instance, item)));
                store.setInstanceNotified(observation, false);
                recordDelivery(context.timer, alarmState, getDelayUntil(observation));
                queueIfDue(context, observation, now);
                context.changed = true;
            }
        }
    }

    /**
     * always bypasses the numeric filters and is used by notifyResourceChange; a failed read skips
     * just that observation. For a single numeric value, stepValue drops values at or above it,
     * upperLimit drops values at or below it, and periodValue drops changes smaller than it from
     * lowerLimit, the last value sent. Example with upperLimit 10, stepValue 50, periodValue 5 and
     * lowerLimit 20: 22 is dropped (change 2), 30 is sent and becomes lowerLimit, and 55 is
     * dropped. Multi or non-numeric values are never filtered.
     */
    private void collectResourceValueNotifications(
            ObserveContext context, ObserveStore store, long now,
            List<DoubleObservation> values, boolean always, Option<Integer> ignoredCount,
            P2MObjInstanceValue copy) {
        for (DoubleObservation observation : values) {
            if (!ignoredCount.isDefined() || ignoredCount.get() != observation.count) {
                final P2MValue item;
                if (copy != null && copy.resources.containsKey(observation.resourceId)) {
                    item = copy.resources.get(observation.resourceId);
                } else {
                    ReadResult<P2MValue> readResult = this.store.readResourceValue(
                            observation.objectId, observation.instanceId, observation.resourceId);
                    // This check uses isSuccess, unlike the P2M_205_CONTENT checks in the instance
                    // passes.
                    if (!readResult.getStatus().isSuccess()) {
                        continue;
                    }
                    item = readResult.getValue();
                    if (copy != null) {
                        copy.resources.put(observation.resourceId, item);
                    }
                }
                boolean skip = false;
                if (!item.isMulti() && (item.isDouble() || item.isInteger())) {
                    double value;
                    if (item.isDouble()) {
                        value = item.asDouble();
                    } else {
                        value = item.asInteger();
                    }
                    if (!always) {
                        if (observation.stepValue != null && value >= observation.stepValue) {
                            skip = true;
                        } else if (observation.upperLimit != null && value <= observation.upperLimit) {
                            skip = true;
                        } else if (observation.periodValue != null && observation.lowerLimit != null
                                && Math.abs(observation.lowerLimit - value) < observation.periodValue) {
                            skip = true;
                        }
                    }
                    if (!skip) {
                        // Recorded even when always is set, so the next filtered change is
                        // measured from this value.
                        observation.lowerLimit = value;
                    }
                }
                if (!skip) {
                    observation.sentTime = now;
                    if (observation.getFlags() == 0) {
                        observation.lastSeen = now;
                    }
                    P2MResourceNotificationItem itemValue = new P2MResourceNotificationItem();
                    itemValue.timestamp = now;
                    itemValue.value = item;
                    store.addResourceNotifications(
                            observation, Collections.singletonList(itemValue));
                    store.setResourceNotified(observation, false);
                    recordDelivery(context.timer, alarmState, getDelayUntil(observation));
                    queueIfDue(context, observation, now);
                    context.changed = true;
                }
            }
        }
    }

    private AttributeRange getObservationInfo(ObserveStore store,
                                              int server, P2MUri resource) {
        return ObserveFilterUtil.resolve(store, server, resource);
    }

    /**
     * A due time at or before now queues the observation's count in context.resourceIds for
     * sending; a later one only becomes an alarm candidate; null does nothing.
     */
    void queueIfDue(
            ObserveContext context, ObservationBase observation, long now) {
        Long notifyTime = computeNextNotifyTime(observation);
        if (notifyTime != null) {
            if (notifyTime <= now) {
                context.resourceIds.add(observation.count);
            } else {
                recordDelivery(context.timer, alarmState, notifyTime);
            }
        }
    }

    /**
     * Servers whose 30-second hold from confirmNotificationsInStore has passed go back into
     * context.resourceIds and are dropped from the map through the iterator, which avoids
     * ConcurrentModificationException.
     */
    private void resumeDelayedServers(ObserveContext context, long now) {
        Iterator<Map.Entry<Integer, Long>> iterator = delayedUntil.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Long> entry = iterator.next();
            int server = entry.getKey();
            Long deadline = entry.getValue();
            if (deadline <= now) {
                Logger.d(TAG, "Server " + server + " will be used again");
                context.resourceIds.add(server);
                iterator.remove();
            }
        }
    }

    /**
     * alarmState is cleared before the work, so every time recordDelivery sees counts as earlier
     * and the cycle builds the next alarm from scratch. On a RuntimeException the previous alarm
     * is restored before rethrowing, so a failed cycle does not lose it.
     */
    private void runMaintenanceCycle(ObserveContext context, ObserveStore store) {
        TimerState prior = new TimerState();
        copyAlarmState(prior, alarmState);
        resetAlarmState(alarmState);
        try {
            final long now = System.currentTimeMillis();
            resumeDelayedServers(context, now);
            performMaintenance(context, store, now);
        } catch (RuntimeException ex) {
            copyAlarmState(alarmState, prior);
            throw ex;
        }
    }

    /**
     * Walks the observations of all servers with PmaxExpiryVisitor and states 0, using the same
     * now that resumed the servers.
     */
    private void performMaintenance(ObserveContext context, ObserveStore store, final long now) {
        Log.d(TAG, "Notification maintenance at " + DATE_FORMAT.format(
                new Date(now)));
        store.updateNotifyState(
                new PmaxExpiryVisitor(this, context, now), Option.<Integer>none(), 0);
        if (context.changed) {
            Logger.d(TAG, "Current notification count: "
                    + store.countNotifications());
        }
    }

    /**
     * Sends the observation's current value with no numeric filtering: always is true, no count is
     * excluded and no read cache is shared.
     */
    void notifyResourceChange(
            ObserveContext context, ObserveStore store, long now, DoubleObservation observation){
        collectResourceValueNotifications(
                context, store, now, Collections.singletonList(observation),
                true, Option.<Integer>none(), null);
    }

    void onInstanceRemoved(IntegerObservation kept) {
        // Nothing to do.
    }

    void onResourceRemoved(DoubleObservation kept) {
        // Nothing to do.
    }

    /**
     * Start of the delay window: sequence seconds after sentTime, with a floor of 10 seconds. For
     * example, sequence 30 with sentTime 1000 gives 31000, and sequence 2 gives 11000. The result
     * is null when no sequence is set.
     */
    static Long getDelayUntil(ObservationBase data) {
        return (data.sequence != null)
                ? Math.max(data.sequence * 1000L, 10000L) + data.sentTime : null;
    }

    /**
     * Gives a time only for an observation with flags set and state 0: expireTime plus version
     * seconds. If delayedUntil holds a later time under the observation's count, the same key
     * confirmNotificationsInStore stores servers under, the result moves to that time. Example:
     * expireTime 1000 and version 5 give 6000; with a hold until 9000 the result is 9000.
     */
    final Long computeNextNotifyTime(ObservationBase data) {
        Long result = null;
        if (data.flags != 0 && data.state == 0) {
            long timestamp = data.expireTime + (data.version * 1000L);
            Long delayed = delayedUntil.get(data.count);
            if (delayed != null) {
                timestamp = Math.max(timestamp, delayed);
            }
            result = timestamp;
        }
        return result;
    }

    /**
     * Rebuilds the observed URI from either subtype; the URI check in removeObservableByToken and
     * the attribute lookup in updateObservationInStore depend on it.
     */
    private static P2MUri toUri(ObservationBase data) {
        final P2MUri result;
        if (data instanceof IntegerObservation) {
            IntegerObservation instance = (IntegerObservation) data;
            if (instance.value == null) {
                result = new P2MUri(instance.index);
            } else {
                result = new P2MUri(instance.index, instance.value);
            }
        } else if (data instanceof DoubleObservation) {
            DoubleObservation resource = (DoubleObservation) data;
            result = new P2MUri(resource.objectId, resource.instanceId, resource.resourceId);
        } else {
            throw new InternalError("Invalid observation type");
        }
        return result;
    }

    /**
     * Refuses a second take for a server until confirmNotificationsInStore releases it. The output
     * lists are cleared first, then filled by ObserveCollectVisitor for this server with states 20
     * and dataSize passed through. The server is marked taken only if something was found, so an
     * empty take needs no confirmation, and confirming it would throw.
     */
    boolean takeNotificationsFromStore(
            ObserveStore store, int server, List<InstanceNotificationEntry> entries,
            List<ResourceNotificationEntry> resourceEntries, int dataSize) {
        if (takenServers.contains(server)) {
            throw new IllegalStateException("Already taken notifications for server: " + server);
        }
        entries.clear();
        resourceEntries.clear();
        final long now = System.currentTimeMillis();
        store.updateNotifyState(
                new ObserveCollectVisitor(
                        this, now, entries, resourceEntries, dataSize),
                Option.of(server), 20);
        final boolean found = !entries.isEmpty() || !resourceEntries.isEmpty();
        if (found) {
            takenServers.add(server);
        }
        return found;
    }

    private void confirmNotificationsInStore(
            ObserveContext context, ObserveStore store, int server, P2MError status) {
        // Must follow a take that found notifications; otherwise the server is not in takenServers
        // and this throws.
        if (takenServers.contains(server)) {
            takenServers.remove(server);
        } else {
            throw new IllegalStateException("Not taken notifications for server: " + server);
        }
        final long now = System.currentTimeMillis();
        final boolean success = status.isSuccess();
        // isRetryable returns true for every status, so any failure holds the server back. A
        // failure at time 1000 sets its hold to 31000, which resumeDelayedServers releases in the
        // first cycle at or after that time.
        if (!success && isRetryable(status)) {
            long notifyTime = now + (30 * 1000);
            Logger.d(TAG, "Server " + server + " will "
                    + "be delayed until " + DATE_FORMAT.format(new Date(notifyTime)));
            delayedUntil.put(server, notifyTime);
            recordDelivery(context.timer, alarmState, notifyTime);
        }
        // The flush visitor is told whether delivery succeeded and walks only this server, with
        // states 16.
        store.updateNotifyState(
                new ObserveFlushVisitor(this, context, now, success),
                Option.of(server), 16);
        Logger.d(TAG, "Current notification count: "
                + store.countNotifications());
    }

    private static boolean isRetryable(P2MError status) {
        return true;
    }

    /**
     * An inactive pending state is written as 0, the value updateAlarmFromStore reads back as no
     * alarm; a null state leaves the stored alarm untouched.
     */
    void applyDeliveryState(ObserveStore store, TimerStateHolder timer) {
        if (timer.state != null) {
            long timestamp = ((timer.state.active)
                    ? timer.state.timestamp : 0);
            store.scheduleAlarm(timestamp);
        }
    }

    /**
     * A HandlerThread is the Thread it runs on, so comparing it with the current thread detects
     * calls already inside a handler task.
     */
    private boolean isOnHandlerThread() {
        return handlerThread.equals(Thread.currentThread());
    }

    /**
     * Store tasks receive only the store; maintenance tasks also get an ObserveContext whose timer
     * and resource list the methods here fill.
     */
    private void postStoreTask(VoidAction task) {
        runBlockingTask(new ReturningActionAdapter(task));
    }

    private void postMaintenanceTask(PlanVoidAction task) {
        runBlockingResultTask(new PlanActionAdapter(task));
    }

    private void postAsyncStoreTask(VoidAction task) {
        ReturningFuture<Boolean> future =
                new ReturningFuture<Boolean>(this, new ReturningActionAdapter(task));
        handler.post(future);
    }

    private void postAsyncMaintenanceTask(PlanVoidAction task) {
        ResultFuture<Boolean> future =
                new ResultFuture<Boolean>(this, new PlanActionAdapter(task));
        handler.post(future);
    }

    /**
     * Inside a handler task the future runs inline; posting it and then waiting would block the
     * only thread able to run it.
     */
    private <Result> Result runBlockingTask(ReturningAction<Result> task) {
        ReturningFuture<Result> future = new ReturningFuture<Result>(this, task);
        if (isOnHandlerThread()) {
            future.run();
        } else {
            handler.post(future);
        }
        return future.await();
    }

    private <Result> Result runBlockingResultTask(PlanAction<Result> task) {
        ResultFuture<Result> future = new ResultFuture<Result>(this, task);
        if (isOnHandlerThread()) {
            future.run();
        } else {
            handler.post(future);
        }
        return future.await();
    }

    static void copyAlarmState(TimerState target, TimerState source) {
        target.active = source.active;
        target.timestamp = source.timestamp;
    }

    private static void resetAlarmState(TimerState state) {
        state.active = false;
        state.timestamp = 0;
    }

    /**
     * Two inactive states are equal whatever their timestamps; active ones must match exactly.
     */
    private static boolean sameAlarmState(TimerState lhs, TimerState rhs) {
        final boolean result;
        if (lhs.active != rhs.active) {
            result = false;
        } else {
            if (lhs.active && lhs.timestamp != rhs.timestamp) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * A null time is never earlier, and any time is earlier than an inactive state. With an alarm
     * active at 5000, 3000 is earlier and 5000 is not.
     */
    private static boolean isEarlierAlarm(TimerState state, Long timestamp) {
        return timestamp != null && (!state.active || timestamp < state.timestamp);
    }

    private static void updateAlarmState(TimerState state, Long timestamp) {
        if (timestamp != null && isEarlierAlarm(state, timestamp)) {
            state.timestamp = timestamp;
            state.active = true;
        }
    }

    /**
     * Zero and null times are ignored. If the context already holds a pending state, the time can
     * only pull it earlier, and if it then equals alarmState the pending change is dropped.
     * Otherwise a new pending state is made only when the time beats alarmState: with the alarm
     * active at 5000, 8000 is ignored, while 3000 yields a pending active state at 3000.
     * alarmState itself is never changed here.
     */
    static void recordDelivery(TimerStateHolder timer, TimerState alarmState, Long timestamp) {
        if (timestamp != null && timestamp != 0) {
            if (timer.state != null) {
                updateAlarmState(timer.state, timestamp);
                if (sameAlarmState(timer.state, alarmState)) {
                    timer.state = null;
                }
            } else if (isEarlierAlarm(alarmState, timestamp)) {
                timer.state = new TimerState();
                timer.state.active = true;
                timer.state.timestamp = timestamp;
            }
        }
    }
}
