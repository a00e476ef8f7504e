/*
 * Wi-Fi scan availability, stored by ordinal: ENABLED 0, DISABLED 1.
 */
package com.dallenia.p2m.plugin.rule_network;

enum WifiStatus {
    ENABLED, DISABLED
}
