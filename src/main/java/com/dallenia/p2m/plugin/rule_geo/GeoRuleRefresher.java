/*
 * On each client connection it rebuilds the worker's geofences for every geo rule instance, using
 * the zone stored in ruleZones or zone 1 when none is stored. It then clears ruleZones, so each
 * stored zone is applied once.
 */
package com.dallenia.p2m.plugin.rule_geo;

import android.os.Bundle;

class GeoRuleRefresher implements ConnectionListener {
    final RuleGeoWorker worker;

    GeoRuleRefresher(RuleGeoWorker worker) {
        this.worker = worker;
    }

    @Override
    public void onConnected(Bundle bundle) {
        int ruleId;
        int zoneId;
        synchronized (this) {
            worker.geofences.clear();
            for (Integer instanceId : worker.plugin.getGeoRuleObject().getInstanceIds()) {
                ruleId = instanceId.intValue();
                if (worker.ruleZones.containsKey(ruleId)) {
                    zoneId = worker.ruleZones.get(ruleId);
                    RuleGeoWorker.setUpZoneGeofences(worker, ruleId, zoneId);
                } else {
                    // if no zone selected yet, use zone 1
                    RuleGeoWorker.setUpZoneGeofences(worker, ruleId, 1);
                }
                RuleGeoWorker.addGeofences(worker, ruleId);
                // Resets the tracker's request config to null after each instance's geofences are
                // added.
                worker.locationTracker.applyRequestConfig((LocationRequestConfig) null);
            }

            worker.ruleZones.clear();
        }
    }
}
