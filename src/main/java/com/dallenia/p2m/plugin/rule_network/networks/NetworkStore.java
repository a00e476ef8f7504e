/*
 * Contract for appending network sightings and reading back the stored list.
 */
package com.dallenia.p2m.plugin.rule_network.networks;

import java.util.List;

public interface NetworkStore {
    void appendNetwork(NetworkEntry NetworkEntry);
    List<NetworkEntry> getNetworkList();
}
