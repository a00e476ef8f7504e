// Stand-in for Google Play services' GeofencingRequest (play-services-location): the geofences to add.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {
    final List<Geofence> geofences;

    private GeofencingRequest(List<Geofence> geofences) {
        this.geofences = geofences;
    }

    /**
     * Unlike the library's builder, this one lacks addGeofence and setInitialTrigger.
     */
    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<Geofence>();

        public Builder addGeofences(List<Geofence> list) {
            geofences.addAll(list);
            return this;
        }

        public GeofencingRequest build() {
            if (geofences.isEmpty()) {
                throw new IllegalArgumentException("No geofence has been added to this request.");
            }
            return new GeofencingRequest(new ArrayList<Geofence>(geofences));
        }
    }
}
