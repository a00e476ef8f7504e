/*
 * Walks the user through allowing background Wi-Fi scanning for a rule instance, as a
 * plugin-hosted activity. onCreate takes one of three paths: apply the instance at once if
 * scanning is already available, launch the system "scan always" prompt, or give up when the
 * device lacks the API. When the prompt returns, onActivityResult applies the instance only if the
 * user allowed it. Every path ends in finishQueuedActivity, which tells the host that the queued
 * activity is done and then closes it.
 */
package com.dallenia.p2m.plugin.rule_network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.dallenia.p2m.plugin.framework.AbstractGenericActivity;
import com.dallenia.p2m.plugin.framework.ActivityOverrides;

/**
 * Activity to display system prompt for allowing background Wi-Fi scans.
 */
public final class ScanAlwaysActivity extends AbstractGenericActivity<RuleNetworkPlugin> {
    /**
     * Intent action used when the activity is queued; finishQueuedActivity reports this action
     * back to the host.
     */
    public static final String ACTION = "com.dallenia.p2m.plugin.rule_network.activity.RuleActivity.ACTION";

    /**
     * Carries the rule instance ID; if it is missing, the ID is read as -1.
     */
    public static final String EXTRA_INSTANCE_ID = "com.dallenia.p2m.plugin.rule_network.activity.RuleActivity.EXTRA_INSTANCE_ID";

    private static final String LOG_TAG = "RuleNetwork_Activity";

    private static final String ACTIVITY_CLASS_NAME = "com.dallenia.p2m.plugin.rule_network.activity.RuleActivity";

    /**
     * Request code for the system prompt; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int REQUEST_SCAN_ALWAYS = 1;

    public ScanAlwaysActivity(final RuleNetworkPlugin plugin) {
        super(plugin);
    }

    @Override
    public ActivityOverrides onCreate(final Context container, final Bundle savedInstanceState) {
        final Activity activity = (Activity) container;
        // Scanning is already available, so the instance is applied and the activity finishes
        // without showing any UI.
        if (getPlugin().isWifiScanAvailable()) {
            applyInstanceExtra(activity.getIntent());
            finishQueuedActivity(activity);
        } else if (RuleNetworkPlugin.isScanAlwaysFeatureSupported()) {
            pluginLog().d(LOG_TAG, "Asking user to allow Scan always feature");
            // This will show system prompt asking for "scan always" permission
            Intent i = new Intent(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE);
            // The activity stays open here; it is finished later in onActivityResult, once the
            // prompt returns.
            activity.startActivityForResult(i, REQUEST_SCAN_ALWAYS);
        } else {
            pluginLog().w(LOG_TAG, "Device does not support Scan always API");
            finishQueuedActivity(activity);
        }
        // Returned on every path, including the paths that have already finished the activity, so
        // that the prompt's result is delivered back to this class.
        return new ActivityOverrides().setResultRequestCodes(new int[]{REQUEST_SCAN_ALWAYS});
    }

    @Override
    public void onActivityResult(final Context container, final int requestCode, final int resultCode,
            final Intent data) {
        final Activity activity = (Activity) container;
        if (requestCode == REQUEST_SCAN_ALWAYS) {
            // Only RESULT_OK applies the instance; a cancel or an unknown code leaves the rule
            // unchanged.
            if (resultCode == Activity.RESULT_OK) {
                pluginLog().d(LOG_TAG, "User allowed 'Scan always' service");
                applyInstanceExtra(activity.getIntent());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                pluginLog().d(LOG_TAG, "User denied 'Scan always' service");
            } else {
                pluginLog().w(LOG_TAG, "Unhandled user response: " + resultCode);
            }
        } else {
            pluginLog().w(LOG_TAG, "Unhandled request: " + requestCode);
        }
        // Runs for every result, so the queued activity is always released, even for an unexpected
        // request code.
        finishQueuedActivity(activity);
    }

    private void applyInstanceExtra(Intent intent) {
        int instanceId = intent.getIntExtra(EXTRA_INSTANCE_ID, -1);
        // The ID is passed on as is, so a missing extra reaches the plugin as -1.
        getPlugin().userAllowedScanAlways(instanceId);
    }

    private void finishQueuedActivity(Activity activity) {
        // The host is notified before finish(), using the same action that queued this activity.
        p2mApi().finishedQueuedPluginActivity(activity.getIntent().getAction());
        activity.finish();
    }

    /**
     * The remaining lifecycle callbacks are left empty; this activity has no permission flow,
     * dialogs or back handling of its own.
     */
    @Override
    public void onRequestPermissionsResult(final Context container, final int requestCode,
            final String[] permissions, final int[] grantResults) {}

    @Override
    public void onBackPressed(final Context container) {}

    @Override
    public void onStart(final Context container) {}

    @Override
    public void onRestart(final Context container) {}

    @Override
    public void onResume(final Context container) {}

    @Override
    public void onPause(final Context container) {}

    @Override
    public void onStop(final Context container) {}

    @Override
    public void onDestroy(final Context container) {}

    @Override
    public Dialog onCreateDialog(final Context container, final int id) {
        return null;
    }
}
