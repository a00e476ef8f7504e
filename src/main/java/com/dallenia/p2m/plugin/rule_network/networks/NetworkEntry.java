/*
 * Holds one network sighting: its SSID, a signal value and when it was seen, fixed at
 * construction.
 */
package com.dallenia.p2m.plugin.rule_network.networks;

import java.util.Date;

public final class NetworkEntry {
    public final String ssid;
    public final int signal;
    public final Date seenAt;

    public NetworkEntry(String ssid, int signal, Date seenAt) {
        this.ssid = ssid;
        this.signal = signal;
        this.seenAt = seenAt;
    }
}
