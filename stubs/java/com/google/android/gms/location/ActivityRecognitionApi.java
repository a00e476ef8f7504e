// Stand-in for Google Play services' ActivityRecognitionApi (play-services-location), a plain one: requests are
// accepted, and as there is no detector no activity report is ever sent.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class ActivityRecognitionApi {

    public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
                                                        PendingIntent callbackIntent) {
        return new PendingResult<Status>(new Status(0));
    }

    public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        return new PendingResult<Status>(new Status(0));
    }
}
