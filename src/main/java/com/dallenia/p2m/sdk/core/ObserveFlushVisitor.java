/*
 * Visits every observation to settle batches that were taken, or to queue observations that have
 * pending work. If state is nonzero, the taken count is cleared and expireTime is set to now. When
 * flushAll is set, the store's count is also updated with that count. In either case the registry
 * is then told of the removal and the notified flag is cleared. If state is zero but flags is
 * nonzero, the observation goes to queueIfDue. Both visits return CONTINUE, so the whole store is
 * walked.
 */
package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.core.data.P2MResourceNotificationItem;

class ObserveFlushVisitor extends NoOpObservationVisitor {

    private final long now;
    private final boolean flushAll;
    final ObserveService registry;
    private final ObserveContext context;

    public ObserveFlushVisitor(ObserveService registry, ObserveContext context, long now, boolean flushAll) {
        this.registry = registry;
        this.context = context;
        this.now = now;
        this.flushAll = flushAll;
    }

    @Override
    public P2MObserveRegistry.VisitorResult visit(ObserveStore store, IntegerObservation obs) {
        if (obs.state != 0) {
            // The count is copied before state is zeroed because updateInstanceCount needs the
            // number that was taken.
            final int count = obs.state;
            obs.state = 0;
            obs.expireTime = now;
            if (flushAll) {
                store.updateInstanceCount(obs, count);
                // If nothing is pending after the update, sentTime and lastSeen become now.
                // Otherwise lastSeen takes the first pending notice's timestamp, and the
                // observation may be queued again.
                if (obs.getFlags() == 0) {
                    obs.sentTime = now;
                    obs.lastSeen = now;
                } else {
                    // This relies on a nonzero getFlags() meaning the store returns at least one
                    // pending notice for get(0).
                    InstanceNotice notice = store.getPendingInstanceNotifications(obs, 1).get(0);
                    obs.lastSeen = notice.notification.timestamp;
                    registry.queueIfDue(context, obs, now);
                }
            }
            registry.onInstanceRemoved(obs);
            store.setInstanceNotified(obs, false);
        } else if (obs.flags != 0) {
            registry.queueIfDue(context, obs, now);
        }

        return P2MObserveRegistry.VisitorResult.CONTINUE;
    }

    @Override
    public P2MObserveRegistry.VisitorResult visit(ObserveStore store, DoubleObservation obs) {
        if (obs.state != 0) {
            final int count = obs.state;
            obs.state = 0;
            obs.expireTime = now;
            if (flushAll) {
                store.updateResourceCount(obs, count);
                // The resource path mirrors the instance path, using the first pending item's
                // timestamp as lastSeen.
                if (obs.getFlags() == 0) {
                    obs.sentTime = now;
                    obs.lastSeen = now;
                } else {
                    P2MResourceNotificationItem item = store.getPendingResourceNotifications(obs, 1).get(0);
                    obs.lastSeen = item.timestamp;
                    registry.queueIfDue(context, obs, now);
                }
            }
            registry.onResourceRemoved(obs);
            store.setResourceNotified(obs, false);
        } else if (obs.flags != 0) {
            registry.queueIfDue(context, obs, now);
        }
        return P2MObserveRegistry.VisitorResult.CONTINUE;
    }
}
