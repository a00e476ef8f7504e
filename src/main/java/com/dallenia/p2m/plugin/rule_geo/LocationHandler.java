package com.dallenia.p2m.plugin.rule_geo;

import android.location.Location;

/**
 * Gets every fix of the LocationTracker and answers with the request settings it needs next, or
 * null for none.
 */
interface LocationHandler {
    LocationRequestConfig handleLocation(Location lastLocation, int lastLocationPriority);
}
