package com.dallenia.p2m.plugin.rule_geo;

import android.content.Context;

import com.google.android.gms.location.DetectedActivity;

/**
 * Defines app-wide constants and utilities
 */
public class ActivityUtils {
    public static final String ACTIVITY_EXTRA_KEY = "com.google.android.gms.location.activityrecognition.ACTIVITY_EXTRA";
    public static final String ACTIVITY_RECOGNITION_PACKAGE = "com.google.android.gms.location.activityrecognition";
    public static final long DEFAULT_INTERVAL = 30000;

    /**
     * Private constructor to prevent instantiation
     */
    private ActivityUtils() {
    }

    /**
     * Returns the current activity type name as a String
     *
     * @param context  The current Android context
     * @param activity The type of activity the device currently detects
     * @return The name of the activity
     */
    public static String getActivityName(Context context, int activity) {
        String name;
        switch (activity) {
            case DetectedActivity.IN_VEHICLE:
                name = "vehicle";
                break;
            case DetectedActivity.ON_BICYCLE:
                name = "bicycle";
                break;
            case DetectedActivity.ON_FOOT:
                name = "foot";
                break;
            case DetectedActivity.STILL:
                name = "still";
                break;
            case DetectedActivity.UNKNOWN:
                name = "unknown";
                break;
            case DetectedActivity.TILTING:
                name = "tilting";
                break;
            case DetectedActivity.WALKING:
                name = "walking";
                break;
            case DetectedActivity.RUNNING:
                name = "running";
                break;
            default:
                name = "undefined";
        }

        return name;
    }


}
