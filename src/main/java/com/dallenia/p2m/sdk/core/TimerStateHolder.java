/*
 * A holder whose null state means no timer state was recorded during a ResultFuture run.
 */
package com.dallenia.p2m.sdk.core;

public final class TimerStateHolder {
    public TimerState state = null;
}
