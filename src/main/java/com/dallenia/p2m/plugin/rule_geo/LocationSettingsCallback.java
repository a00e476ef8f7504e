/*
 * Handles the answer to the location-settings check that LocationTracker.checkLocationSettings
 * issues on devices below API 23, passing only settings problems that can be resolved on to the
 * plugin.
 */
package com.dallenia.p2m.plugin.rule_geo;

import android.os.Build;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

class LocationSettingsCallback implements ResultCallback {
	final LocationTracker tracker;
	LocationSettingsCallback(LocationTracker d) {
		tracker = d;
	}
	@Override
	public void onResult(Result r) {
		// The cast assumes the result comes from the settings check, which is where
		// checkLocationSettings registers this callback.
		handleResult((LocationSettingsResult)r);
	}
	
    public void handleResult(LocationSettingsResult result) {
        final Status status = result.getStatus();
        switch (status.getStatusCode()) {
            // Only RESOLUTION_REQUIRED is acted on: the status goes to the plugin with -1 as its
            // code, while success and every other code fall through to the default branch.
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied, but this can be fixed
            	tracker.plugin.sendStatusActivity(status, -1);
            	int sdkVersion = Build.VERSION.SDK_INT;
                break;
            default:
                break;
        }
    }
}
