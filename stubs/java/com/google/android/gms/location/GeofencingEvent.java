// Stand-in for Google Play services' GeofencingEvent (play-services-location): reads the extras GeofencingApi's
// relay puts on the caller's PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.Collections;
import java.util.List;

public final class GeofencingEvent {
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int transition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    /** Null when the intent carries no geofence transition. */
    public static GeofencingEvent fromIntent(Intent intent) {
        String requestId = intent == null ? null : intent.getStringExtra(GeofencingApi.EXTRA_REQUEST_ID);
        if (requestId == null) {
            return null;
        }
        int transition = intent.getIntExtra(GeofencingApi.EXTRA_TRANSITION, -1);
        Geofence geofence = new Geofence.Builder().setRequestId(requestId)
                .setCircularRegion(0, 0, 1).setTransitionTypes(transition).build();
        return new GeofencingEvent(transition, Collections.singletonList(geofence),
                (Location) intent.getParcelableExtra(GeofencingApi.EXTRA_LOCATION));
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    /** The last location known when the alert fired, or null. */
    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
