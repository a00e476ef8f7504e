/*
 * Holds the three final values that describe one changed object instance: its URI, the observe
 * token that matched, and the instance notification. NotificationListener.onNotify receives these
 * in its instances list.
 */
package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.core.data.P2MInstanceNotification;
import com.dallenia.p2m.core.def.P2MUri;

public final class InstanceNotificationEntry {

    public final P2MUri uri;

    public final String observeToken;

    public final P2MInstanceNotification notification;

    public InstanceNotificationEntry(P2MUri uri, String observeToken, P2MInstanceNotification notification) {
        this.uri = uri;
        this.observeToken = observeToken;
        this.notification = notification;
    }
}
