/*
 * Receives the outcome of the fused location-updates request registered in
 * LocationTracker.restartLocationUpdates and only logs its success flag through the tracker's log,
 * leaving tracking state untouched.
 */
package com.dallenia.p2m.plugin.rule_geo;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

class LocationRequestCallback implements ResultCallback {
	final LocationTracker tracker;
	LocationRequestCallback(LocationTracker t) {
		tracker = t;
	}
	@Override
	public void onResult(Result res) {
		handleResult((Status)res);
	}

	public void handleResult(Status status) {
		final String TAG = "LocationTracker";
		tracker.log.d(TAG, "Location request status: " + status.isSuccess());
	}
}
