package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.core.def.P2MError;

import java.util.List;

/**
 * This interface allows you to be notified when information regarding objects and/or resources that you are observing
 * changes.
 */
public interface NotificationListener {

    /**
     * Used when P2M SDK failed to process an observe() request or a notification.
     * @param ackReqToken      Token of the request the error refers to.
     * @param status Returns the status of the observe request or the notification message.
     */
    public void onError(int ackReqToken, P2MError status);

    /**
     * Handles information updates that occur to an object or resource that you are observing.
     *
     * @param objectId  Returns the object ID.
     * @param instances container of data for the individual object instance(s) that has changed. Use
     *                  the uri field in InstanceNotificationEntry objects to identify the object
     *                  instance.
     * @param resources container of data for the individual object instance(s)/resource(s) that has
     *                  changed. Use the uri field in ResourceNotificationEntry objects to
     *                  identify the object instance/resource.
     * @param ackReqToken     The ID number of the request that received the notification.
     * @return Returns true to send an acknowledgment that the notification message was received.
     */
    public boolean onNotify(int objectId, List<InstanceNotificationEntry> instances, List<ResourceNotificationEntry> resources,
                            int ackReqToken);

    /**
     * Used to handle a request to acquire a complete object.
     */
    public void onRefresh();
}
