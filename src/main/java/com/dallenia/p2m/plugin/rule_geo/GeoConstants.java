/*
 * Holds the geo rule's display name and numeric id, plus activity type codes. Most of these codes
 * come from DetectedActivity, some are boxed as Integer, and the two literal constants are not
 * tied to DetectedActivity.
 */
package com.dallenia.p2m.plugin.rule_geo;

import com.google.android.gms.location.DetectedActivity;

final class GeoConstants {
    static final public String RULE_NAME = "Geographic Rule";
    static final public int RULE_ID = 23;

    public static final int UNKNOWN = DetectedActivity.UNKNOWN;
    public static final int TILTING = DetectedActivity.TILTING;

    public static final Integer VEHICLE = DetectedActivity.IN_VEHICLE;
    public static final Integer BICYCLE = DetectedActivity.ON_BICYCLE;
    public static final Integer STILL = DetectedActivity.STILL;
    public static final Integer ACTIVITY_6 = 6;
    public static final Integer WALKING = DetectedActivity.WALKING;
    public static final Integer RUNNING = DetectedActivity.RUNNING;
    public static final int ACTIVITY_9 = 9;
}
