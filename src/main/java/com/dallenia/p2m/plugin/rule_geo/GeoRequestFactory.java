/*
 * Turns a new location fix into the next location request. For each geo rule instance it measures
 * how far the fix lies beyond that rule's circle and fires entry or exit proximity alerts on the
 * plugin. It then derives a polling interval and priority from the nearest circle. Coordinates,
 * radius and sampling factor come from the plugin's geo rule object, while the zone-visited flags
 * and the accuracy and count history live on the shared RuleGeoWorker, which calculatePriority
 * updates.
 */
package com.dallenia.p2m.plugin.rule_geo;

import android.location.Location;

import com.google.android.gms.location.LocationRequest;

class GeoRequestFactory implements LocationHandler {
    final RuleGeoWorker worker;

    GeoRequestFactory(RuleGeoWorker worker) {
        this.worker = worker;
    }

    @Override
    public LocationRequestConfig handleLocation(Location lastLocation, int lastLocationPriority) {
        int ruleId = 0;
        int bestRuleId = 0;
        double min = Double.MAX_VALUE;
        LocationRequestConfig requestConfig = null;
        for (Integer instanceId : worker.plugin.getGeoRuleObject().getInstanceIds()) {
            ruleId = instanceId;
            // calculate distance for the rule
            double lat = worker.plugin.getGeoRuleObject().getLatitude(ruleId);
            double lon = worker.plugin.getGeoRuleObject().getLongitude(ruleId);
            double geoRadius = worker.plugin.getGeoRuleObject().getRadius(ruleId);
            // Instances with out-of-range coordinates or a non-positive radius are logged and
            // skipped, so they neither fire alerts nor count toward the nearest distance.
            if (lat < -90.0 || lat > 90.0 || lon < -180.0 || lon > 180.0 || geoRadius <= 0) {
                worker.log.e("RuleGeoWorker", "locationChanged invalid " + "georuleId: " + ruleId + ", lat:" + lat + ", long:" + lon + ", radius: " + geoRadius);
            } else {
                double distance = RuleGeoWorker.distanceMeters(
                        lastLocation.getLatitude(), lastLocation.getLongitude(),
                        lat, lon);
                // Kilometres beyond the circle edge: a fix 1,500 m from the centre of a 500 m
                // circle gives 1.0, and one 300 m away gives -0.2.
                distance = (distance - (double) geoRadius) / (double) 1000;
                worker.log.d("RuleGeoWorker", "locationChanged for " + "georuleId: " + ruleId + ", lat:" + lat + ", long:" + lon + ", distance: " + distance);
                // Keeps the instance whose edge is nearest; its sampling factor sets the interval
                // below.
                if (min > distance) {
                    bestRuleId = ruleId;
                    min = distance;
                }
                if (distance < 0.0) {
                    // inside zone 0
                    GeoKey key = new GeoKey(worker, ruleId, 0);
                    worker.log.d("RuleGeoWorker", "Key inst: " + key.ruleId + ", key zone: " + key.zone + ", value: " + worker.zoneVisited.get(key) + ", radius: " + geoRadius);
                    // Entry fires only while zone 0 is not marked visited, and only when the fix's
                    // accuracy radius is smaller than the rule radius.
                    if (!Boolean.TRUE.equals(worker.zoneVisited.get(key))) {
                        // only if accuracy is enough
                        if (lastLocation.getAccuracy() < geoRadius) {
                            worker.log.d("RuleGeoWorker", "Fire proximity, we're inside zone0");
                            worker.plugin.proximityAlertFired(worker.geofenceRequestId(ruleId, 0), true, lastLocation.getTime(), lastLocation.getAccuracy());
                        }
                    }
                } else if ((distance * (double) 1000) > geoRadius) {
                    // outside zone 0
                    if (lastLocation.getAccuracy() < geoRadius) {
                        // we're outside zone 1
                        GeoKey key = new GeoKey(worker, ruleId, 1);
                        worker.log.d("RuleGeoWorker", "Key inst: " + key.ruleId + ", key zone: " + key.zone + ", value: " + worker.zoneVisited.get(key) + ", radius: " + geoRadius);
                        // The exit line lies one radius beyond the edge, at twice the radius from
                        // the centre. For a 500 m circle, a fix 1,200 m away gives 0.7 km, and 700
                        // m > 500 m, so it counts as outside. Between the edge and that line
                        // nothing fires, and exit fires only once zone 1 is marked visited.
                        if (Boolean.TRUE.equals(worker.zoneVisited.get(key))) {
                            worker.log.d("RuleGeoWorker", "Fire proximity, we're outside zone1");
                            worker.plugin.proximityAlertFired(worker.geofenceRequestId(ruleId, 1), false, lastLocation.getTime(), lastLocation.getAccuracy());
                        }
                    }
                }
            }
        }
        // MAX_VALUE survives only when no instance was valid, and the method then returns null.
        if (min != Double.MAX_VALUE) {
            // the interval between locations grows with the distance to the nearest boundary
            double samplingFactor = worker.plugin.getGeoRuleObject().getSamplingFactor(bestRuleId);
            worker.log.d("RuleGeoWorker", "locationChanged minDistance: " + min + ", samplingFactor: " + samplingFactor);
            if (min > 0) {
                double adjMin = min;
                // The fix accuracy in km is subtracted only when the distance exceeds twice that
                // accuracy, so adjMin stays positive.
                if(min > 2.0F * (lastLocation.getAccuracy() / 1000.0)) {
                    adjMin = adjMin - (lastLocation.getAccuracy() / 1000.0);
                }
                // The interval in minutes rises from 0.5 at the edge toward 120.5 far away, times
                // the sampling factor. With factor 1 and adjMin 10 km, 120*(1-e^-0.09)+0.5 is
                // about 10.83 minutes.
                double interval = samplingFactor * ((120.0 * (1.0 - Math.exp(-adjMin * 0.009))) + 0.5);
                double minutes = Math.floor(interval);
                double seconds = interval - minutes;
                // Whole minutes times 60 plus the fraction times 60 equals the interval times 60
                // seconds, so 10.83 minutes becomes about 649.7 s and then about 649,700 ms.
                interval = (minutes * 60.0 ) + (seconds * 60.0); // change to seconds
                interval = (int) Math.round(interval * 1000.0); // change to millis
                requestConfig = new LocationRequestConfig().setIntervalMillis((long) interval).
                        setPriority(calculatePriority(adjMin, lastLocation.getAccuracy(), lastLocationPriority));
            } else {
                // On or inside a circle no interval is set, only a priority.
                requestConfig = new LocationRequestConfig().
                        setPriority(calculatePriority(min, lastLocation.getAccuracy(), lastLocationPriority));
            }
        }
        return requestConfig;
    }

    /**
     * Balanced power is the default. High accuracy is considered only within 2 km of the nearest
     * edge, aiming for 200 m accuracy inside 0.5 km and 500 m beyond that.
     */
    private int calculatePriority(double min, float lastKnownLocationAcc, int locationPriority) {
        int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        double targetAcc;
        if (min < 0.5) {
            targetAcc = 200.0;
        } else {
            targetAcc = 500.0;
        }
        if (min < 2) {
            worker.log.d("RuleGeoWorker", "calcPriority " + "targetAcc: " + targetAcc + ", lastBalancedAccuracy: " + worker.balancedAccuracy
                    + ", balancedAccCount: " + worker.highCount);
            worker.log.d("RuleGeoWorker", "calcPriority lastHighAccuracy: " + worker.highAccuracy + ", highAccCount: " + worker.balancedCount);
            // After a high-accuracy fix, high is kept only while three things hold: the last
            // balanced fix missed the target, fewer than 5 high fixes have run in a row
            // (balancedCount counts them), and the high fix and the current fix did not both miss
            // it.
            if (locationPriority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                if (worker.balancedAccuracy > targetAcc) {
                    if (worker.balancedCount < 5) {
                        if (!((worker.highAccuracy > targetAcc) &&
                                (lastKnownLocationAcc > targetAcc))) {
                            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;

                        }
                    }
                }
                worker.balancedCount++;
                worker.highCount = 0;
                worker.highAccuracy = lastKnownLocationAcc;
            } else {
                // After a non-high fix, the priority switches to high when that fix missed the
                // target, unless the previous high fix also missed and fewer than 5 non-high fixes
                // have run since. For example, min 0.3 km, accuracy 350 m and highAccuracy 0
                // switch to high.
                if (lastKnownLocationAcc > targetAcc) {
                    if (!((worker.highAccuracy > targetAcc) &&
                            (worker.highCount < 5))) {
                        // Zeroing highAccuracy keeps an older poor high fix from blocking the next
                        // switch.
                        worker.highAccuracy = 0;
                        priority = LocationRequest.PRIORITY_HIGH_ACCURACY;

                    }
                }
                worker.highCount++;
                worker.balancedCount = 0;
                worker.balancedAccuracy = lastKnownLocationAcc;
            }
        }
        return priority;
    }

}
