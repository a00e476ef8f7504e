/*
 * When the Google API client connects, resumes tracking with the criteria the tracker saved while
 * disconnected, or defaults when none were saved.
 */
package com.dallenia.p2m.plugin.rule_geo;

import android.os.Bundle;

class TrackerConnectionCallbacks implements ConnectionListener {
	final LocationTracker tracker;
	TrackerConnectionCallbacks(LocationTracker t) {
		tracker = t;
	}

    @Override
    public void onConnected(Bundle bundle) {
        tracker.startLocationTracking(tracker.lastCriteria);
    }
}
