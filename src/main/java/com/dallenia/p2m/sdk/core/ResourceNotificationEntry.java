/*
 * Holds the three final values that describe one changed resource: its URI, the observe token that
 * matched, and the resource notification. NotificationListener.onNotify receives these in its
 * resources list.
 */
package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.core.data.P2MResourceNotification;
import com.dallenia.p2m.core.def.P2MUri;

public final class ResourceNotificationEntry {

    public final P2MUri uri;

    public final String observeToken;

    public final P2MResourceNotification notification;

    public ResourceNotificationEntry(P2MUri uri, String observeToken, P2MResourceNotification notification) {
        this.uri = uri;
        this.observeToken = observeToken;
        this.notification = notification;
    }


}
