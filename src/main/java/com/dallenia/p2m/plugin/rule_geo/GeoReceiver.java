/*
 * Routes broadcasts for the geo rule to the plugin. Proximity alert intents are parsed into a
 * GeofencingEvent and passed on, boot completion restores saved state, and a change of location
 * providers reapplies the location mode.
 */
package com.dallenia.p2m.plugin.rule_geo;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.dallenia.p2m.plugin.framework.AbstractGenericReceiver;

public final class GeoReceiver extends AbstractGenericReceiver<GeoPlugin> {
    static final int TYPE_ONE = 1;
    static final int TYPE_TWO = 2;
    public static final int DEFAULT_TYPE = 0;
    public static final String BOOT_COMPLETED_ACTION =
            "android.intent.action.BOOT_COMPLETED";
    public static final String PROVIDERS_CHANGED_ACTION =
            "android.location.PROVIDERS_CHANGED";

    static final String PROXIMITY_ALERT_ACTION =
            "com.dallenia.p2m.intent.action.PROXIMITY_ALERT";

    public static String TAG = "GeoReceiver";

    public GeoReceiver(GeoPlugin plugin) {
        super(plugin);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        pluginLog().d("GeoPlugin", "received: " + action);
        // Actions are compared by exact string against the intent's action, so the intent must
        // carry a non-null action; any other action is only logged.
        if (action.equals(PROXIMITY_ALERT_ACTION)) {
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            getPlugin().handleGeofenceEvent(geofencingEvent);
        } else if (action.equals(BOOT_COMPLETED_ACTION)) {
            getPlugin().restoreState();
        } else if (action.equals(PROVIDERS_CHANGED_ACTION)) {
            pluginLog().d(TAG, "changed location mode");
            getPlugin().applyLocationMode(true);
        }
    }
}
