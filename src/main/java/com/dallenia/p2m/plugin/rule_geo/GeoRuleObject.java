package com.dallenia.p2m.plugin.rule_geo;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.factory.P2MMutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MResourceFactory;
import com.dallenia.p2m.plugin.framework.IP2MApi;
import com.dallenia.p2m.plugin.rule_api.RuleState;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Geographic Rule object (23): one stored instance per zone, a circle given by its centre and
 * radius (metres). The enabled instances are kept here with the state each one is in.
 *
 * Resources: 0 Latitude RW, 1 Longitude RW, 2 Radius RW, 3 Sampling Factor RW (stretches the time
 * between fixes, 1 when unset), 4 Enabled R, 5 Permission R (2 location permission denied, 3
 * granted).
 */
class GeoRuleObject {
    static final int LATITUDE_RES = 0;
    static final int LONGITUDE_RES = 1;
    static final int RADIUS_RES = 2;
    static final int SAMPLING_FACTOR_RES = 3;
    static final int ENABLED_RES = 4;
    static final int PERMISSION_RES = 5;

    private final IP2MApi api;
    private IP2MObject object;
    private final Map<Integer, RuleState> ruleStates = new ConcurrentHashMap<Integer, RuleState>();

    GeoRuleObject(IP2MApi api) {
        this.api = api;
    }

    IP2MObject getObject() {
        if (object == null) {
            object = P2MMutableObjectFactory.createStoredObject(GeoConstants.RULE_ID, GeoConstants.RULE_NAME, Arrays.asList(
                    P2MResourceFactory.createReadWriteStoredResource(LATITUDE_RES, "Latitude", P2MType.FLOAT, api),
                    P2MResourceFactory.createReadWriteStoredResource(LONGITUDE_RES, "Longitude", P2MType.FLOAT, api),
                    P2MResourceFactory.createReadWriteStoredResource(RADIUS_RES, "Radius", P2MType.FLOAT, api),
                    P2MResourceFactory.createReadWriteStoredResource(SAMPLING_FACTOR_RES, "Sampling Factor", P2MType.FLOAT, api),
                    P2MResourceFactory.createReadOnlyStoredResource(ENABLED_RES, "Enabled", P2MType.BOOLEAN, api),
                    P2MResourceFactory.createReadOnlyStoredResource(PERMISSION_RES, "Permission", P2MType.INTEGER, api)),
                    api);
        }
        return object;
    }

    /** The enabled instances. */
    Iterable<Integer> getInstanceIds() {
        return ruleStates.keySet();
    }

    boolean hasInstance(int instanceId) {
        return ruleStates.containsKey(instanceId);
    }

    Collection<Integer> getRules() {
        return ruleStates.keySet();
    }

    Map<Integer, RuleState> getRuleStates() {
        return ruleStates;
    }

    double getLatitude(int instanceId) {
        return read(instanceId, LATITUDE_RES, 0);
    }

    double getLongitude(int instanceId) {
        return read(instanceId, LONGITUDE_RES, 0);
    }

    /** 0, which no rule can use, when unset. */
    double getRadius(int instanceId) {
        return read(instanceId, RADIUS_RES, 0);
    }

    double getSamplingFactor(int instanceId) {
        return read(instanceId, SAMPLING_FACTOR_RES, 1);
    }

    private double read(int instanceId, int resourceId, double orElse) {
        return api.readFromStorage(GeoConstants.RULE_ID, instanceId, resourceId).getOrElse(orElse);
    }

    /** Stores Enabled; an enabled rule starts deactivated. False when the instance does not exist. */
    boolean setEnabled(int instanceId, boolean enabled) {
        P2MObjInstanceValue value = api.readFromStorage(GeoConstants.RULE_ID, instanceId);
        if (value == null || value.resources.isEmpty()) {
            return false;
        }
        api.writeToStorage(GeoConstants.RULE_ID, instanceId, ENABLED_RES, new P2MValue(enabled));
        if (enabled) {
            ruleStates.put(instanceId, RuleState.RULE_DEACTIVATED);
        } else {
            ruleStates.remove(instanceId);
        }
        return true;
    }

    /** Takes the stored enabled instances back, deactivated. */
    void restore() {
        for (Map.Entry<Integer, P2MObjInstanceValue> instance : api.readFromStorage(GeoConstants.RULE_ID).instances.entrySet()) {
            P2MValue enabled = instance.getValue().resources.get(ENABLED_RES);
            if (enabled != null && enabled.getOrElse(false) && !ruleStates.containsKey(instance.getKey())) {
                ruleStates.put(instance.getKey(), RuleState.RULE_DEACTIVATED);
            }
        }
    }

    /** Reports the location permission on every enabled rule. */
    void setPermissionState(int state) {
        for (Integer instanceId : ruleStates.keySet()) {
            if (api.writeToStorage(GeoConstants.RULE_ID, instanceId, PERMISSION_RES, new P2MValue(state))) {
                api.getObjectCore().asyncResourceChange(GeoConstants.RULE_ID, instanceId, PERMISSION_RES);
            }
        }
    }
}
