/*
 * Visits observations at a given time to fire expired periodic notifications and collect the next
 * timer deadline. Integer observations are only passed to queueIfDue. For a double observation
 * whose delay deadline has passed, the registry generates a resource change notification. The
 * deadline is then reread, and any remaining deadline is recorded in the context's timer before
 * queueIfDue is called.
 */
package com.dallenia.p2m.sdk.core;

import android.util.Log;

class PmaxExpiryVisitor extends NoOpObservationVisitor {
    private final long now;
    private final ObserveContext context;
    final ObserveService registry;

    public PmaxExpiryVisitor(ObserveService registry, ObserveContext context, long now) {
        this.registry = registry;
        this.context = context;
        this.now = now;
    }

    @Override
    public P2MObserveRegistry.VisitorResult visit(ObserveStore store, IntegerObservation obs) {
        registry.queueIfDue(context, obs, now);
        return P2MObserveRegistry.VisitorResult.CONTINUE;
    }

    @Override
    public P2MObserveRegistry.VisitorResult visit(ObserveStore store, DoubleObservation obs) {
        Long delayUntil = ObserveService.getDelayUntil(obs);
        if (delayUntil != null) {
            if (delayUntil <= now) /*expired*/ {
                Log.d("P2M_ObserveService", "Interval pmax expired - generating notification");
                registry.notifyResourceChange(context, store, now, obs);
                // The deadline is reread after notifying so that the value recorded below reflects
                // any change the notification made.
                delayUntil = ObserveService.getDelayUntil(obs);
            }
        }

        if (delayUntil != null) {
            // Each visited deadline is passed to recordDelivery along with the shared alarm state,
            // so the context's timer ends the walk holding the combined result.
            ObserveService.recordDelivery(context.timer, registry.alarmState, delayUntil);
        }

        registry.queueIfDue(context, obs, now);
        return P2MObserveRegistry.VisitorResult.CONTINUE;
    }
}
