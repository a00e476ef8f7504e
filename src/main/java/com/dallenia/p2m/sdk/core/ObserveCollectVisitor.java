/*
 * Walks observations and gathers due pending notifications into caller-supplied lists, within one
 * shared item budget. An observation qualifies only if it has no batch already taken (state is 0),
 * getFlags() is nonzero, and the registry gives a next notify time that is not null and not after
 * the cutoff. For a qualifying observation it takes up to min(remaining, getFlags()) pending items
 * and appends entries to the instance or resource list. It then stores the taken count in
 * obs.state and clears the store's notified flag. A visit returns DONE once the budget reaches
 * zero, so the traversal can stop early.
 */
package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.core.data.P2MResourceNotification;
import com.dallenia.p2m.core.data.P2MResourceNotificationItem;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.util.Logger;

import java.util.List;

class ObserveCollectVisitor extends NoOpObservationVisitor {
    private final long cutoff;
    private final List<InstanceNotificationEntry> instanceEntries;
    private final List<ResourceNotificationEntry> resourceEntries;
    /**
     * This is the number of items still allowed. Each taken batch subtracts from it, and a
     * non-positive value ends the walk.
     */
    private int remaining;
    final ObserveService registry;

    public ObserveCollectVisitor(ObserveService registry, long cutoff, List instances, List resources, int limit) {
        this.registry = registry;
        this.cutoff = cutoff;
        this.instanceEntries = instances;
        this.resourceEntries = resources;
        this.remaining = limit;
    }

    @Override
    public P2MObserveRegistry.VisitorResult visit(ObserveStore store, IntegerObservation obs) {
        // A limit of 0 or less passed to the constructor stops the walk before anything is taken.
        if (remaining <= 0) {
            return P2MObserveRegistry.VisitorResult.DONE;
        } else if (obs.state > 0) {
            return P2MObserveRegistry.VisitorResult.CONTINUE;
        } else if (obs.getFlags() == 0) {
            return P2MObserveRegistry.VisitorResult.CONTINUE;
        }

        Long time = registry.computeNextNotifyTime(obs);
        if (time == null || time > cutoff) {
            return P2MObserveRegistry.VisitorResult.CONTINUE;
        }

        // The count is capped by the budget. For example, with remaining 5 and getFlags() 8, count
        // is 5, remaining drops to 0 and the visit returns DONE.
        int count = Math.min(remaining, obs.getFlags());

        List<InstanceNotice> items = store.getPendingInstanceNotifications(obs, count);
        for (InstanceNotice item : items) {
            InstanceNotificationEntry e = new InstanceNotificationEntry(
                    new P2MUri(obs.index, item.instanceId), obs.token, item.notification);
            instanceEntries.add(e);
        }
        // ObserveFlushVisitor reads this taken count back to update the store and then resets
        // state to 0.
        obs.state = count;
        store.setInstanceNotified(obs, false);

        remaining -= count;
        Logger.d("P2M_ObserveService", "Taken instance notifications: serverId=" + obs.count
                + " token=" + obs.token + " objId=" + obs.index
                + " count=" + count);
        return remaining > 0 ? P2MObserveRegistry.VisitorResult.CONTINUE
                : P2MObserveRegistry.VisitorResult.DONE;
    }

    @Override
    public P2MObserveRegistry.VisitorResult visit(ObserveStore store, DoubleObservation obs) {
        if (remaining <= 0) {
            return P2MObserveRegistry.VisitorResult.DONE;
        } else if (obs.state > 0) {
            return P2MObserveRegistry.VisitorResult.CONTINUE;
        } else if (obs.getFlags() == 0) {
            return P2MObserveRegistry.VisitorResult.CONTINUE;
        }

        Long time = registry.computeNextNotifyTime(obs);
        if (time == null || time > cutoff) {
            return P2MObserveRegistry.VisitorResult.CONTINUE;
        }

        int count = Math.min(remaining, obs.getFlags());

        // All items taken from one resource observation go into a single notification and a single
        // entry. Instance notices above become one entry each.
        P2MResourceNotification n = new P2MResourceNotification();
        List<P2MResourceNotificationItem> items = store.getPendingResourceNotifications(obs, count);
        n.items.addAll(items);

        P2MUri uri = new P2MUri(obs.objectId, obs.instanceId, obs.resourceId);
        ResourceNotificationEntry e = new ResourceNotificationEntry(uri, obs.token, n);
        resourceEntries.add(e);
        obs.state = count;
        store.setResourceNotified(obs, false);

        remaining -= count;
        Logger.d("P2M_ObserveService", "Taken resource notifications: serverId=" + obs.count
                + " token=" + obs.token + " uri=" + uri + " count=" + count);
        return remaining > 0 ? P2MObserveRegistry.VisitorResult.CONTINUE
                : P2MObserveRegistry.VisitorResult.DONE;
    }
}
