// Stand-in for Google Play services' FusedLocationProviderApi (play-services-location): location updates and the
// last location come from Android's LocationManager, from the providers that serve the request's priority.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners =
            new HashMap<LocationListener, android.location.LocationListener>();

    static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    static void checkPermission(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
        }
    }

    /** A listener already registered gets the new settings. */
    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                                     final LocationListener listener) {
        checkPermission(client.getContext());
        LocationManager manager = locationManager(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener relay = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        for (String provider : request.providers()) {
            if (manager.getAllProviders().contains(provider)) {
                // Only the interval and the smallest displacement reach LocationManager. Providers
                // the device lacks are skipped silently, so if none match, no update ever arrives;
                // the fused provider would blend its sources instead.
                manager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(),
                        relay, Looper.getMainLooper());
            }
        }
        listeners.put(listener, relay);
        return new PendingResult<Status>(new Status(0));
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener relay = listeners.remove(listener);
        if (relay != null) {
            locationManager(client).removeUpdates(relay);
        }
        return new PendingResult<Status>(new Status(0));
    }

    /** The newest fix any enabled provider has, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        checkPermission(client.getContext());
        LocationManager manager = locationManager(client);
        Location best = null;
        // Picks the newest fix by time among enabled providers, ignoring accuracy, rather than
        // giving the fused provider's own estimate.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
