/*
 * Holds the settings of one location request as a mutable builder: createDefault() starts from the
 * defaults, each setter stores its value unchecked and returns the same instance so calls chain,
 * and the getters read the values back for the request.
 */
package com.dallenia.p2m.plugin.rule_geo;

import com.google.android.gms.location.LocationRequest;

/**
 * Location request settings a LocationHandler asks for: a fix every minute at balanced power, with
 * no minimum displacement, unless set otherwise.
 */
class LocationRequestConfig {
    /**
     * 60 * 1000 is 60,000 ms, one minute; the product is computed as an int and then widened to
     * long.
     */
    private static final long DEFAULT_INTERVAL_MILLIS = 60 * 1000;

    private float minDistance = 0f;
    private long intervalMillis = DEFAULT_INTERVAL_MILLIS;
    private int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

    static LocationRequestConfig createDefault() {
        return new LocationRequestConfig();
    }

    /**
     * Zero, the default, puts no distance condition on updates.
     */
    LocationRequestConfig setMinDistance(float meters) {
        minDistance = meters;
        return this;
    }

    LocationRequestConfig setIntervalMillis(long millis) {
        intervalMillis = millis;
        return this;
    }

    LocationRequestConfig setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    float getMinDistance() {
        return minDistance;
    }

    long getIntervalMillis() {
        return intervalMillis;
    }

    int getPriority() {
        return priority;
    }
}
