/*
 * Scratch state for one ResultFuture run: changed resource ids, a pending timer state, and a
 * changed flag.
 */
package com.dallenia.p2m.sdk.core;

import java.util.HashSet;

public final class ObserveContext {
    public final HashSet<Integer> resourceIds = new HashSet<Integer>();
    public final TimerStateHolder timer = new TimerStateHolder();
    public boolean changed = false;
}
