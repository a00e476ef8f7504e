// Stand-in for Google Play services' GeofencingApi (play-services-location). Each geofence becomes a proximity
// alert of Android's LocationManager; when it fires, a receiver registered here sends the caller's PendingIntent
// with the geofence, the transition and the last location as extras, which GeofencingEvent.fromIntent reads.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {
    static final String ACTION_PROXIMITY = "com.google.android.gms.location.Geofence.PROXIMITY";
    private static final String SCHEME = "geofence";
    static final String EXTRA_REQUEST_ID = "com.google.android.gms.location.EXTRA_GEOFENCE_ID";
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_TRIGGERING_LOCATION";

    private final Map<String, Geofence> geofences = new HashMap<String, Geofence>();
    private final Map<String, PendingIntent> targets = new HashMap<String, PendingIntent>();
    private GoogleApiClient client;
    private Context registered;

    private final BroadcastReceiver relay = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
            Geofence geofence;
            PendingIntent target;
            synchronized (GeofencingApi.this) {
                geofence = geofences.get(requestId);
                target = targets.get(requestId);
            }
            int transition = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)
                    ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if (geofence == null || (geofence.transitionTypes & transition) == 0) {
                return;
            }
            // Each alert sends the caller one intent naming a single geofence. The location it
            // carries is the last known one, possibly null, not the fix that crossed the boundary.
            Intent fillIn = new Intent()
                    .putExtra(EXTRA_REQUEST_ID, requestId)
                    .putExtra(EXTRA_TRANSITION, transition)
                    .putExtra(EXTRA_LOCATION, LocationServices.FusedLocationApi.getLastLocation(client));
            try {
                target.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                synchronized (GeofencingApi.this) {
                    geofences.remove(requestId);
                    targets.remove(requestId);
                }
            }
        }
    };

    private static PendingIntent proximityIntent(Context context, String requestId) {
        Intent intent = new Intent(ACTION_PROXIMITY)
                .setPackage(context.getPackageName())
                .setData(Uri.fromParts(SCHEME, requestId, null))
                .putExtra(EXTRA_REQUEST_ID, requestId);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                                           PendingIntent pendingIntent) {
        Context context = client.getContext();
        FusedLocationProviderApi.checkPermission(context);
        if (registered != context) {
            IntentFilter filter = new IntentFilter(ACTION_PROXIMITY);
            filter.addDataScheme(SCHEME);   // the geofence's id is in the data, one PendingIntent each
            context.registerReceiver(relay, filter);
            registered = context;
        }
        this.client = client;
        LocationManager manager = FusedLocationProviderApi.locationManager(client);
        // No cap applies here, while Play services fails a request that would take an app past 100
        // geofences.
        for (Geofence geofence : request.geofences) {
            geofences.put(geofence.requestId, geofence);
            targets.put(geofence.requestId, pendingIntent);
            manager.addProximityAlert(geofence.latitude, geofence.longitude, geofence.radius, geofence.expiration,
                    proximityIntent(context, geofence.requestId));
        }
        return new PendingResult<Status>(new Status(0));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        LocationManager manager = FusedLocationProviderApi.locationManager(client);
        for (String requestId : requestIds) {
            if (geofences.remove(requestId) != null) {
                targets.remove(requestId);
                manager.removeProximityAlert(proximityIntent(client.getContext(), requestId));
            }
        }
        return new PendingResult<Status>(new Status(0));
    }
}
