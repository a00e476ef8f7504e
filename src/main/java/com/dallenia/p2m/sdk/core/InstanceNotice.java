/*
 * Mutable pair of an instance id and its notification. The no-argument constructor leaves the id
 * at 0 and the notification null.
 */
package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.core.data.P2MInstanceNotification;

public final class InstanceNotice {

    public int instanceId;
    public P2MInstanceNotification notification;

    public InstanceNotice() { }

    public InstanceNotice(int instanceId, P2MInstanceNotification notification) {
        this.instanceId = instanceId;
        this.notification = notification;
    }
}
