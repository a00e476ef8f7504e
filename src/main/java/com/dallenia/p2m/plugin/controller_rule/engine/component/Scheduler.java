package com.dallenia.p2m.plugin.controller_rule.engine.component;

/**
 * Responsible for scheduling the next execution time of the system.
 */
public interface Scheduler {
    /**
     * Declares the new execution time.
     *
     * <p>The call to this method replaces any previous call to this method.
     *
     * @param runTime absolute time, in milliseconds since Epoch, at which the next execution will happen
     */
    void schedule(long runTime);

    /**
     * Cancel any previous call to {@link #schedule(long)}
     */
    void cancel();
}
