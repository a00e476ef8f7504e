package com.dallenia.p2m.plugin.rule_geo;

import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dallenia.p2m.plugin.framework.AbstractBackgroundService;

/**
 * The plugin's service actions: CHECK_LOCATION (permission granted, check the location settings and
 * track), ACTION_RESTART (permission just granted, start again) and the activity reports, which
 * tell the tracker whether the device is still. A restart of the process (null intent) restores the
 * enabled rules.
 */
final class GeoService extends AbstractBackgroundService<GeoPlugin> {
    static final String ACTION_CHECK_LOCATION = "com.dallenia.p2m.GeoService.CHECK_LOCATION";
    static final String ACTION_RESTART = "com.dallenia.p2m.GeoService.ACTION_RESTART";
    private static final String TAG = "GeoService";

    GeoService(GeoPlugin plugin) {
        super(plugin, "GeoService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent == null ? null : intent.getStringExtra("PluginActionService");
        pluginLog().d(TAG, "onHandleIntent " + action);
        if (action == null) {
            getPlugin().restoreState();
        } else if (ACTION_CHECK_LOCATION.equals(action)) {
            pluginLog().d(TAG, "check location for instance " + intent.getIntExtra("EXTRA_INSTID", -1));
            getPlugin().applyLocationMode(true);
        } else if (ACTION_RESTART.equals(action)) {
            getPlugin().onLocationModeChanged();
        } else if (ActivityUtils.ACTIVITY_EXTRA_KEY.equals(action) && ActivityRecognitionResult.hasResult(intent)) {
            int activity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity().getType();
            pluginLog().d(TAG, "activity: " + ActivityUtils.getActivityName(p2mApi().getContext(), activity));
            getPlugin().locationTracker.setDeviceIsStill(activity == DetectedActivity.STILL);
        }
        p2mApi().pluginServiceFinished(GeoConstants.RULE_ID);
    }
}
