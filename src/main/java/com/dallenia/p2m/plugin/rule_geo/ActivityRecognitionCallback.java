/*
 * Receives the outcome of the activity-updates request made in
 * LocationTracker.startActivityRecognition and only logs its success flag through the tracker's
 * log, changing no tracking state.
 */
package com.dallenia.p2m.plugin.rule_geo;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

class ActivityRecognitionCallback implements ResultCallback {
	final LocationTracker tracker;
	ActivityRecognitionCallback(LocationTracker d) {
		tracker = d;
	}
	
	@Override
	public void onResult(Result res) {
		handleResult((Status)res);
	}

	public void handleResult(Status status) {
        final String TAG = "LocationTracker";
        tracker.log.d(TAG, "ActivityRecognitionApi request status: " + status.isSuccess());
	}
}
