/*
 * Storage contract that ObserveService works through. It lists instance- and resource-level
 * observations, keeps their pending notifications and attributes, lets visitors walk them per
 * server, and persists the next alarm time. ObserveService treats a stored alarm time of 0 as no
 * alarm, both when reading and when writing.
 */
package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.core.data.P2MResourceNotificationItem;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.optional.Option;

import java.util.List;
import java.util.Set;

public interface ObserveStore {
    List<IntegerObservation> listResources(int objectId, int instanceId);

    List<DoubleObservation> listInstanceResources(int objectId, int instanceId, Set<Integer> resources);

    /**
     * ObserveService passes false when removing one server's observable and true when re-applying
     * attributes.
     */
    List<ObservationBase> listObservables(Option<Integer> server, P2MUri resource, boolean allServers);

    int countNotifications();

    void removeInstanceObservable(IntegerObservation observation);

    void removeResourceObservable(DoubleObservation observation);

    void removeObservable(ObservationBase observation);

    void removeObservablesByToken(int server, String token);

    void removeObservablesForServer(int server);

    /**
     * ObserveService treats a null result as not found.
     */
    ObservationBase findObservableByToken(int server, String token);

    List<InstanceNotice> getPendingInstanceNotifications(IntegerObservation observation, int server);

    List<P2MResourceNotificationItem> getPendingResourceNotifications(DoubleObservation observation, int server);

    void updateInstanceCount(IntegerObservation observation, int server);

    void updateResourceCount(DoubleObservation observation, int server);

    void addInstanceNotifications(IntegerObservation observation, List<InstanceNotice> values);

    void addResourceNotifications(DoubleObservation observation, List<P2MResourceNotificationItem> values);

    void setInstanceNotified(IntegerObservation instance, boolean value);

    void setResourceNotified(DoubleObservation resource, boolean value);

    /**
     * ObserveService passes 0 for maintenance over all servers, 20 when collecting and 16 when
     * flushing one server's notifications.
     */
    void updateNotifyState(ObservationVisitor visitor, Option<Integer> server, int states);

    AttributeRange getObservationParams(int server, P2MUri resource);

    void updateObservationParams(int server, P2MUri resource, AttributeRange attributes);

    void setTransactionSuccessful();

    void refreshNotifications();

    void scheduleAlarm(long time);

    long getNextAlarmTime();

    boolean hasPendingTransaction();

    void endTransaction();

    void flushStore();
}
