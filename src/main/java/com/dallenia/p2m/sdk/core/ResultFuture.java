/*
 * Runs a PlanAction inside a store transaction and hands its result or exception to threads
 * blocked in await. run creates a fresh ObserveContext and calls the action. It applies any timer
 * state the action left before marking the transaction successful, and it ends the transaction in
 * all cases. Afterwards it may apply the alarm and report changed resource ids, then publishes the
 * outcome under the object's monitor.
 */
package com.dallenia.p2m.sdk.core;

final class ResultFuture<Result> implements Runnable {
    private final PlanAction<Result> task;
    private boolean done;
    private Result result;
    private RuntimeException error;
    final ObserveService registry;

    public ResultFuture(ObserveService registry, PlanAction task) {
        this.registry = registry;
        this.done = false;
        this.result = null;
        this.error = null;
        this.task = task;
    }

    /**
     * The loop guards against spurious wakeups. A stored exception is rethrown on the waiting
     * thread.
     */
    public synchronized Result await() {
        try {
            while (!done) {
                wait();
            }
            if (error != null) {
                throw error;
            } else {
                return result;
            }
        } catch (InterruptedException ex) {
            // An interrupted wait surfaces as InternalError, so callers need not handle
            // InterruptedException.
            throw new InternalError();
        }
    }

    @Override
    public void run() {
        ObserveContext context = new ObserveContext();
        try {
            Result r;
            ObserveStore store = registry.registry.getStore();
            try {
                r = task.call(context, store);

                // The delivery state is written while the transaction is open, so it commits with
                // the action's own changes.
                if (context.timer.state != null) {
                    registry.applyDeliveryState(store, context.timer);
                }

                store.setTransactionSuccessful();
                if (context.timer.state != null) {
                    // The in-memory alarm state is updated only after the transaction is marked
                    // successful. If the action or applyDeliveryState throws, this copy is
                    // skipped.
                    ObserveService.copyAlarmState(registry.alarmState, context.timer.state);
                }
            } finally {
                // Runs even when call or applyDeliveryState throws before setTransactionSuccessful is
                // reached.
                store.endTransaction();
            }
            // The alarm is applied outside the transaction, and only once maintenanceDone is set.
            if (registry.maintenanceDone && context.timer.state != null) {
                registry.applyAlarm(context.timer.state);
            }
            if (!context.resourceIds.isEmpty()) {
                registry.alarm.onObserversChanged(context.resourceIds);
            }
            synchronized (this) {
                result = r;
                done = true;
                notifyAll();
            }
        } catch (RuntimeException ex) {
            synchronized (this) {
                error = ex;
                done = true;
                notifyAll();
            }
        } catch (Throwable ex) {
            synchronized (this) {
                error = new RuntimeException(ex);
                done = true;
                notifyAll();
            }
        }
    }
}
