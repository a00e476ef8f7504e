package com.dallenia.p2m.plugin.rule_geo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dallenia.p2m.plugin.framework.IPluginLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches the zones of the geographic rules. Zone 0 is the rule's circle; zone 1 reaches one more
 * radius past its edge. A rule outside watches for entering zone 0 and a rule inside for leaving
 * zone 1, from the tracker's fixes (GeoRequestFactory) and from geofences.
 */
class RuleGeoWorker {
    private static final String TAG = "RuleGeoWorker";
    private static final String REQUEST_ID_SEPARATOR = ":";

    final GeoPlugin plugin;
    final IPluginLog log;
    final LocationTracker locationTracker;
    final GoogleApiWrapper platformApi;
    /** Also the lock of the zone state: fixes, geofence alerts and rule changes come on different threads. */
    final GeoRuleRefresher refresher = new GeoRuleRefresher(this);
    /** Whether the device was seen inside each zone of each rule. */
    final Map<GeoKey, Boolean> zoneVisited = new HashMap<GeoKey, Boolean>();
    /** The zone each rule is in, for the next connection. */
    final Map<Integer, Integer> ruleZones = new HashMap<Integer, Integer>();
    final List<Geofence> geofences = new ArrayList<Geofence>();
    // accuracy bookkeeping of GeoRequestFactory's priority choice
    float balancedAccuracy;
    float highAccuracy;
    int balancedCount;
    int highCount;

    RuleGeoWorker(GeoPlugin plugin, IPluginLog log, LocationTracker tracker, GoogleApiWrapper api) {
        this.plugin = plugin;
        this.log = log;
        this.locationTracker = tracker;
        this.platformApi = api;
        tracker.addCriteria(new GeoRequestFactory(this));
        api.addListener(refresher);
    }

    String geofenceRequestId(int ruleId, int zone) {
        return ruleId + REQUEST_ID_SEPARATOR + zone;
    }

    /** {rule id, zone} of a request id made by geofenceRequestId. */
    static int[] parseRequestId(String requestId) {
        String[] parts = requestId.split(REQUEST_ID_SEPARATOR);
        return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
    }

    static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    /**
     * Adds the geofence of a rule in the given zone: in zone 1 (outside) it fires on entering zone
     * 0, in zone 0 (inside) on leaving zone 1.
     */
    static void setUpZoneGeofences(RuleGeoWorker w, int ruleId, int zone) {
        double radius = w.plugin.getGeoRuleObject().getRadius(ruleId);
        if (radius <= 0) {
            w.log.e(TAG, "no radius for georuleId: " + ruleId);
            return;
        }
        int watched = zone == 0 ? 1 : 0;
        w.geofences.add(new Geofence.Builder()
                .setRequestId(w.geofenceRequestId(ruleId, watched))
                .setCircularRegion(w.plugin.getGeoRuleObject().getLatitude(ruleId),
                        w.plugin.getGeoRuleObject().getLongitude(ruleId), (float) (radius * (watched + 1)))
                .setTransitionTypes(watched == 0 ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build());
    }

    /** Registers the rule's geofences; their alerts reach GeoReceiver. */
    static void addGeofences(RuleGeoWorker w, int ruleId) {
        List<Geofence> ruleGeofences = new ArrayList<Geofence>();
        for (Geofence geofence : w.geofences) {
            if (parseRequestId(geofence.getRequestId())[0] == ruleId) {
                ruleGeofences.add(geofence);
            }
        }
        if (ruleGeofences.isEmpty() || !w.platformApi.isConnected()) {
            return;
        }
        Context context = w.plugin.p2mApi().getContext();
        Intent intent = new Intent(GeoReceiver.PROXIMITY_ALERT_ACTION).setPackage(context.getPackageName());
        try {
            LocationServices.GeofencingApi.addGeofences(w.platformApi.getClient(),
                    new GeofencingRequest.Builder().addGeofences(ruleGeofences).build(),
                    PendingIntent.getBroadcast(context, GeoConstants.RULE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (SecurityException e) {
            w.log.e(TAG, "no permission for geofences: " + e);
        }
    }

    /** Moves a rule to a zone: its geofence watches the other zone's border from now on. */
    void zoneChanged(int ruleId, int zone) {
        synchronized (refresher) {
            ruleZones.put(ruleId, zone);
            if (platformApi.isConnected()) {
                removeGeofences(ruleId);
                setUpZoneGeofences(this, ruleId, zone);
                addGeofences(this, ruleId);
            }
        }
    }

    /** Sets up the geofences of every enabled rule again, each in the zone it was last seen in. */
    void refresh() {
        synchronized (refresher) {
            for (Integer ruleId : plugin.getGeoRuleObject().getInstanceIds()) {
                ruleZones.put(ruleId, Boolean.TRUE.equals(zoneVisited.get(new GeoKey(this, ruleId, 0))) ? 0 : 1);
            }
            refresher.onConnected(null);
        }
    }

    /** Forgets a disabled rule. */
    void removeRule(int ruleId) {
        synchronized (refresher) {
            ruleZones.remove(ruleId);
            zoneVisited.remove(new GeoKey(this, ruleId, 0));
            zoneVisited.remove(new GeoKey(this, ruleId, 1));
            if (platformApi.isConnected()) {
                removeGeofences(ruleId);
            }
        }
    }

    private void removeGeofences(int ruleId) {
        for (int i = geofences.size() - 1; i >= 0; i--) {
            if (parseRequestId(geofences.get(i).getRequestId())[0] == ruleId) {
                geofences.remove(i);
            }
        }
        LocationServices.GeofencingApi.removeGeofences(platformApi.getClient(),
                Arrays.asList(geofenceRequestId(ruleId, 0), geofenceRequestId(ruleId, 1)));
    }
}
