// Stand-in for Google Play services' LocationSettingsRequest (play-services-location): the requests whose
// providers must be on.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class LocationSettingsRequest {
    final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = requests;
    }

    /**
     * Unlike the library's builder, this one lacks setAlwaysShow, setNeedBle and
     * addAllLocationRequests.
     */
    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<LocationRequest>();

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<LocationRequest>(requests));
        }
    }
}
