/*
 * Shared mutable observation state. Flags is protected and read through getFlags, version starts
 * at 1 and state at 0.
 */
package com.dallenia.p2m.sdk.core;

public abstract class ObservationBase {

    protected int flags = 0;
    public long timestamp;
    public String token;
    public long sentTime;
    public long expireTime;
    public Integer sequence;
    public long lastSeen;
    public int state = 0;
    public int count;
    public int version = 1;

    public int getFlags() {
        return flags;
    }
}
