/*
 * Mutable record of a named location's enabled flag, fix time and accuracy, tied to its
 * RuleGeoWorker.
 */
package com.dallenia.p2m.plugin.rule_geo;

class LocationEntry {
    String name;
    boolean enabled;
    long time;
    float accuracy;
    final RuleGeoWorker worker;

    public LocationEntry(RuleGeoWorker worker, String name, boolean enabled, long time, float accuracy) {
        this.worker = worker;
        this.name = name;
        this.enabled = enabled;
        this.time = time;
        this.accuracy = accuracy;
    }
}
