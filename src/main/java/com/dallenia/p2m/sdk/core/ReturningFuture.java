/*
 * The store-only counterpart of ResultFuture. run executes a ReturningAction inside a store
 * transaction, marks it successful only if the action returns, and always ends it. It then
 * publishes the result or exception to threads blocked in await. It does no context, timer or
 * alarm handling.
 */
package com.dallenia.p2m.sdk.core;

final class ReturningFuture<Result> implements Runnable {
    private final ReturningAction<Result> task;
    private boolean done;
    private Result result;
    private RuntimeException error;
    final ObserveService registry;

    public ReturningFuture(ObserveService registry, ReturningAction task) {
        this.registry = registry;
        this.done = false;
        this.result = null;
        this.error = null;
        this.task = task;
    }

    /**
     * Blocks until run finishes. It rethrows the stored exception on the waiting thread and turns
     * an interrupt into InternalError.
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
            throw new InternalError();
        }
    }

    @Override
    public void run() {
        try {
            Result r;
            ObserveStore store = registry.registry.getStore();
            try {
                r = task.call(store);

                store.setTransactionSuccessful();
            } finally {
                store.endTransaction();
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
            // Non-runtime throwables are wrapped so that await rethrows them as a
            // RuntimeException.
            synchronized (this) {
                error = new RuntimeException(ex);
                done = true;
                notifyAll();
            }
        }
    }
}
