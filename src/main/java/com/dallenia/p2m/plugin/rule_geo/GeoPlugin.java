package com.dallenia.p2m.plugin.rule_geo;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.IPluginAPIRegistry;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.plugin.framework.PluginRegistry;
import com.dallenia.p2m.plugin.rule_api.AbstractRulePluginAPI;
import com.dallenia.p2m.plugin.rule_api.IRulePluginAPI;
import com.dallenia.p2m.plugin.rule_api.RuleState;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Location plugin: the Location object (27) reports each fix to Location Data (28) while started,
 * and the Geographic Rule object (23) activates a rule inside its zone and deactivates it well
 * outside. Both share one LocationTracker; the rules also use geofences (RuleGeoWorker).
 */
public final class GeoPlugin extends AbstractPlugin {
    private static final String TAG = "GeoPlugin";
    /**
     * The instance id the tracker's permission request carries: any id of 0 or more makes
     * GeoActivity ask for the permission.
     */
    private static final int PERMISSION_REQUEST_INSTANCE = 0;

    GeoRuleObject geoRuleObject;
    private LocationObjectDefinition locationObject;
    private final AbstractRulePluginAPI rulePluginApi = new GeoRulePluginAPI(this);
    private GoogleApiWrapper apiWrapper;
    LocationTracker locationTracker;
    private RuleGeoWorker worker;
    private PluginRegistry registry;
    private boolean settingsCheckPending;

    @Override
    public List<IP2MObject> getObjects() {
        if (geoRuleObject == null) {
            geoRuleObject = new GeoRuleObject(p2mApi());
            locationObject = new LocationObjectDefinition(p2mApi(), pluginLog(), this);
            apiWrapper = new GoogleApiWrapper(p2mApi().getContext(), pluginLog());
            locationTracker = new LocationTracker(p2mApi().getContext(), this, pluginLog(), apiWrapper,
                    PERMISSION_REQUEST_INSTANCE);
            // the location object's handler comes first, so its priority leads the merge
            locationTracker.addCriteria(new LocationHandler() {
                @Override
                public LocationRequestConfig handleLocation(Location location, int lastPriority) {
                    if (!locationObject.getStatus()) {
                        return null;
                    }
                    locationObject.updateLocationData(location.getLatitude(), location.getLongitude(),
                            location.getAccuracy(), new Date(location.getTime()), location.getProvider());
                    return locationConfig(location.getAccuracy());
                }
            });
            worker = new RuleGeoWorker(this, pluginLog(), locationTracker, apiWrapper);
            apiWrapper.addListener(new ConnectionListener() {
                @Override
                public void onConnected(Bundle bundle) {
                    if (settingsCheckPending) {
                        checkLocationSettings();
                    }
                }
            });
        }
        return Arrays.asList(geoRuleObject.getObject(), locationObject.getLocationObject(),
                locationObject.getLocationDataObject());
    }

    @Override
    public void onRegisterPluginAPI(IPluginAPIRegistry registry) {
        registry.registerPluginAPI(IRulePluginAPI.class, rulePluginApi);
    }

    GeoRuleObject getGeoRuleObject() {
        return geoRuleObject;
    }

    LocationObjectDefinition getLocationObject() {
        return locationObject;
    }

    /**
     * The Location object's request: Min Time (ms), Min Distance (m), and high accuracy while the
     * fixes miss the Desired Accuracy (m). Null (the tracker's defaults) while the object is stopped.
     */
    private LocationRequestConfig locationConfig(float lastAccuracy) {
        if (!locationObject.getStatus()) {
            return null;
        }
        LocationRequestConfig config = LocationRequestConfig.createDefault();
        P2MValue minTime = locationObject.getMinTime();
        if (!minTime.isEmpty()) {
            config.setIntervalMillis(minTime.asInteger());
        }
        P2MValue minDistance = locationObject.getMinDistance();
        if (!minDistance.isEmpty()) {
            config.setMinDistance((float) minDistance.asDouble());
        }
        P2MValue accuracy = locationObject.getDesiredAccuracy();
        if (!accuracy.isEmpty() && lastAccuracy > accuracy.asDouble()) {
            config.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        return config;
    }

    // ================ Location object (27) ================

    P2MError startLocation() {
        locationObject.setStatus(true);
        p2mApi().getObjectCore().asyncResourceChange(27, 0, 2);
        applyLocationMode(true);
        return P2MError.P2M_204_CHANGED;
    }

    P2MError stopLocation() {
        locationObject.setStatus(false);
        p2mApi().getObjectCore().asyncResourceChange(27, 0, 2);
        applyLocationMode(false);
        return P2MError.P2M_204_CHANGED;
    }

    /** Runs the command URI stored in the given resource, if any. */
    void executeRule(P2MUri resUri) {
        String command = p2mApi().readFromStorage(resUri.getObjectId(), resUri.getInstanceId(),
                resUri.getResourceId()).getOrElse("");
        if (command.isEmpty()) {
            return;
        }
        try {
            P2MError result = p2mApi().getObjectCore().executeUri(P2MUri.fromString(command), null);
            if (!result.isSuccess()) {
                pluginLog().w(TAG, "Execute of " + command + " returned " + result);
            }
        } catch (IllegalArgumentException e) {
            pluginLog().e(TAG, "Invalid command uri " + command);
        }
    }

    // ================ Geographic rules (23) ================

    void startRuleInstance(int instanceId, boolean enable) {
        if (enable == geoRuleObject.hasInstance(instanceId)) {
            return;
        }
        if (!geoRuleObject.setEnabled(instanceId, enable)) {
            pluginLog().w(TAG, "No geographic rule " + instanceId);
            return;
        }
        if (enable) {
            rulePluginApi.ruleStateChanged(instanceId, RuleState.RULE_DEACTIVATED);
            applyLocationMode(true);
        } else {
            worker.removeRule(instanceId);
            rulePluginApi.ruleStateChanged(instanceId, RuleState.RULE_DISABLED);
            applyLocationMode(false);
        }
    }

    /**
     * Entering zone 0 activates a rule and leaving zone 1 deactivates it, each once; the rule then
     * watches the other border. Other transitions change nothing.
     */
    void proximityAlertFired(String requestId, boolean entering, long time, float accuracy) {
        int[] ids = RuleGeoWorker.parseRequestId(requestId);
        int ruleId = ids[0];
        if (entering != (ids[1] == 0) || !geoRuleObject.hasInstance(ruleId)) {
            return;
        }
        GeoKey inner = new GeoKey(worker, ruleId, 0);
        GeoKey outer = new GeoKey(worker, ruleId, 1);
        synchronized (worker.refresher) {
            boolean visited = Boolean.TRUE.equals(worker.zoneVisited.get(entering ? inner : outer));
            // an entry counts once, and an exit only after an entry
            if (entering == visited) {
                return;
            }
            worker.zoneVisited.put(inner, entering);
            worker.zoneVisited.put(outer, entering);
            worker.zoneChanged(ruleId, entering ? 0 : 1);
        }
        RuleState state = entering ? RuleState.RULE_ACTIVATED : RuleState.RULE_DEACTIVATED;
        pluginLog().i(TAG, "Rule " + ruleId + " " + state + " at " + new Date(time) + ", accuracy " + accuracy);
        geoRuleObject.getRuleStates().put(ruleId, state);
        rulePluginApi.ruleStateChanged(ruleId, state);
    }

    void handleGeofenceEvent(GeofencingEvent event) {
        if (event == null) {
            return;
        }
        boolean entering = event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER;
        Location location = event.getTriggeringLocation();
        long time = location != null ? location.getTime() : System.currentTimeMillis();
        float accuracy = location != null ? location.getAccuracy() : 0;
        for (Geofence geofence : event.getTriggeringGeofences()) {
            proximityAlertFired(geofence.getRequestId(), entering, time, accuracy);
        }
    }

    /**
     * The location was refused (permission or settings): every enabled rule reports DISABLED, and
     * its zones are found again once the location is back.
     */
    void clearRuleMode() {
        synchronized (worker.refresher) {
            worker.zoneVisited.clear();
        }
        for (Integer instanceId : geoRuleObject.getRules()) {
            geoRuleObject.getRuleStates().put(instanceId, RuleState.RULE_DISABLED);
            rulePluginApi.ruleStateChanged(instanceId, RuleState.RULE_DISABLED);
        }
    }

    // ================ Location mode ================

    /** After boot or a restart of the process: the enabled rules and the Location object resume. */
    void restoreState() {
        geoRuleObject.restore();
        applyLocationMode(false);
    }

    /** The user allowed the location (settings or permission): the rules disabled by clearRuleMode resume. */
    void onLocationModeChanged() {
        for (Map.Entry<Integer, RuleState> rule : geoRuleObject.getRuleStates().entrySet()) {
            if (rule.getValue() == RuleState.RULE_DISABLED) {
                rule.setValue(RuleState.RULE_DEACTIVATED);
                rulePluginApi.ruleStateChanged(rule.getKey(), RuleState.RULE_DEACTIVATED);
            }
        }
        applyLocationMode(true);
    }

    /**
     * Tracks while the Location object or a rule needs it, otherwise stops. With checkSettings, the
     * location settings are checked once connected, and GeoActivity is asked to resolve them.
     */
    void applyLocationMode(boolean checkSettings) {
        if (!locationObject.getStatus() && geoRuleObject.getRules().isEmpty()) {
            locationTracker.stopLocationTracking(false);
            return;
        }
        settingsCheckPending |= checkSettings;
        boolean connected = apiWrapper.isConnected();
        // when disconnected this connects, and the connection listeners do the rest
        locationTracker.startLocationTracking(locationConfig(Float.MAX_VALUE));
        if (connected) {
            worker.refresh();
            if (settingsCheckPending) {
                checkLocationSettings();
            }
        }
    }

    private void checkLocationSettings() {
        settingsCheckPending = false;
        LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest.create()).build();
        LocationServices.SettingsApi.checkLocationSettings(apiWrapper.getClient(), request)
                .setResultCallback(new LocationSettingsCallback(locationTracker));
    }

    /** Queues GeoActivity: with a status, to resolve the location settings; else for the permission. */
    void sendStatusActivity(Status status, int instanceId) {
        Intent intent = p2mApi().getPluginActivityIntent(GeoActivity.ACTION_ACTIVATE);
        intent.putExtra("extra_status", status);
        intent.putExtra("instanceId", instanceId);
        p2mApi().startQueuedPluginActivity(intent, new String[]{"instanceId"});
    }

    Intent getServiceIntent(String action) {
        return p2mApi().getPluginServiceIntent(action);
    }

    void startService(String action, Bundle extras) {
        Intent intent = getServiceIntent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (p2mApi().getContext().startService(intent) == null) {
            pluginLog().e(TAG, "Failed to start service. Intent: " + intent);
        }
    }

    // ================ Plugin ================

    @Override
    public PluginRegistry getRegistry() {
        if (registry == null) {
            registry = new PluginRegistry();
            registry.activities.add(GeoActivity.ACTION_ACTIVATE);
            registry.receiverActions.add(GeoReceiver.BOOT_COMPLETED_ACTION);
            registry.receiverActions.add(GeoReceiver.PROVIDERS_CHANGED_ACTION);
            registry.receiverActions.add(GeoReceiver.PROXIMITY_ALERT_ACTION);
            registry.services.add(GeoService.ACTION_CHECK_LOCATION);
            registry.services.add(GeoService.ACTION_RESTART);
            registry.services.add(ActivityUtils.ACTIVITY_EXTRA_KEY);
        }
        return registry;
    }

    @Override
    public IGenericActivity<GeoPlugin> getPluginActivity() {
        return new GeoActivity(this);
    }

    @Override
    public IGenericReceiver<GeoPlugin> getPluginReceiver() {
        return new GeoReceiver(this);
    }

    @Override
    public IGenericService<GeoPlugin> getPluginService() {
        return new GeoService(this);
    }

    @Override
    public int getAPIMajorVersion() {
        return 1;
    }

    @Override
    public int getAPITargetMinorVersion() {
        return 0;
    }

    @Override
    public int getAPIRequiredMinorVersion() {
        return 0;
    }

    @Override
    public String pluginName() {
        return GeoConstants.RULE_NAME;
    }

    @Override
    public String pluginVersion() {
        return "1.0.0";
    }
}
