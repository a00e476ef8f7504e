/*
 * Map key for per-rule, per-zone visited flags.
 */
package com.dallenia.p2m.plugin.rule_geo;

public class GeoKey {
    final int ruleId;
    final int zone;
    final RuleGeoWorker worker;

    public GeoKey(RuleGeoWorker worker, int ruleId, int zone) {
        this.worker = worker;
        this.ruleId = ruleId;
        this.zone = zone;
    }

    /**
     * Equality and hash use only ruleId and zone, so keys built with different workers but the
     * same pair match; rule 4 zone 1 hashes to 125.
     */
    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof GeoKey)) {
                return false;
            }
            GeoKey locKey = (GeoKey) obj;
            if (!(this.ruleId == locKey.ruleId && this.zone == locKey.zone)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (this.ruleId * 31) + this.zone;
    }
}
