// Stand-in for Google Play services' ActivityRecognitionResult (play-services-location), a plain one: the most
// probable activity type as an int extra of an activity report.
package com.google.android.gms.location;

import android.content.Intent;

public final class ActivityRecognitionResult {
    static final String EXTRA_ACTIVITY_TYPE = "com.google.android.gms.location.EXTRA_ACTIVITY_TYPE";

    private final DetectedActivity mostProbable;

    private ActivityRecognitionResult(DetectedActivity mostProbable) {
        this.mostProbable = mostProbable;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TYPE);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent)
                ? new ActivityRecognitionResult(new DetectedActivity(intent.getIntExtra(EXTRA_ACTIVITY_TYPE, DetectedActivity.UNKNOWN)))
                : null;
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbable;
    }
}
