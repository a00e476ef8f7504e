/*
 * A mutable timer snapshot: whether the timer is active and the timestamp it refers to.
 */
package com.dallenia.p2m.sdk.core;

public final class TimerState {
    public boolean active = false;
    public long timestamp = 0;
}
