/*
 * Drives the steps the geo rule needs before location tracking can run: the runtime location
 * permission, a location-settings resolution, or a Play services error dialog. onCreate picks one
 * path from the launching intent's extras. The matching callback (onRequestPermissionsResult or
 * onActivityResult) then records the outcome on the plugin, reports the queued plugin activity as
 * finished and closes the host activity. onCreate stores the host Activity in a field that later
 * callbacks reuse, so onCreate must run first on this instance.
 */
package com.dallenia.p2m.plugin.rule_geo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationSettingsResult;
import com.dallenia.p2m.plugin.framework.AbstractGenericActivity;
import com.dallenia.p2m.plugin.framework.ActivityOverrides;
import com.dallenia.p2m.util.Logger;

public class GeoActivity extends AbstractGenericActivity<GeoPlugin> implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, ResultCallback {

    public static final String ACTION_ACTIVATE = "GeoActivity.ACTIVATE";
    private static final int PERMISSION_REQUEST_CODE = 3;
    private static final String TAG = "GeoActivity";
    /**
     * Host activity captured in onCreate; onRequestPermissionsResult and the Play services dismiss
     * listener finish through this field.
     */
    private Activity activity;
    private int instanceId;
    private String[] permissions;

    public GeoActivity(GeoPlugin plugin) {
        super(plugin);
    }

    @Override
    public ActivityOverrides onCreate(Context context, Bundle savedInstanceState) {
        activity = (Activity) context;
        // Get the extras
        final Status status = activity.getIntent().getParcelableExtra("extra_status");
        // -1 when the extra is absent, which sends control to the settings or Play services branch
        // instead of the permission branch.
        instanceId = activity.getIntent().getIntExtra("instanceId", -1);
        int currentapiVersion = Build.VERSION.SDK_INT;
        // The permission branch runs only with an instance id and on API 23 or later, where
        // checkSelfPermission and runtime permission requests exist.
        if (instanceId >= 0 && currentapiVersion >= Build.VERSION_CODES.M) {
            // Only coarse location is checked here, but both fine and coarse are requested when it
            // is not granted.
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // permission already granted , so start
                getPlugin().getGeoRuleObject().setPermissionState(3);
                Bundle bundle = new Bundle();
                bundle.putInt("EXTRA_INSTID", instanceId);
                // Starts the location check for this one instance, passing its id under
                // EXTRA_INSTID.
                getPlugin().startService(
                        "com.dallenia.p2m.GeoService.CHECK_LOCATION", bundle);
                p2mApi().finishedQueuedPluginActivity(activity.getIntent().getAction());
                activity.finish();
            } else {
                permissions = new String[]
                        {Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION};

                // The literal 3 equals PERMISSION_REQUEST_CODE, which is the code
                // onRequestPermissionsResult tests for.
                activity.requestPermissions(permissions, 3);
            }
        } else {
            if (status != null) {
                // Location settings are not satisfied. Show the user a dialog to
                // upgrade location settings
                try {
                    // The outcome of the resolution comes back to onActivityResult under request
                    // code 555555.
                    status.startResolutionForResult(activity, 555555);
                } catch (IntentSender.SendIntentException e) {
                    pluginLog().e(TAG, e.toString());
                }
            } else {
                // When Play services is unavailable the activity is not finished here: a
                // recoverable error finishes it once its dialog is dismissed, and an unrecoverable
                // one only logs.
                if (checkPlayServices(activity)) {
                    p2mApi().finishedQueuedPluginActivity(activity.getIntent().getAction());
                    activity.finish();
                }
            }
        }
        // Lists both request codes this class uses, matching the codes handled by the two result
        // callbacks.
        return new ActivityOverrides()
                .setResultRequestCodes(new int[]{555555, PERMISSION_REQUEST_CODE});
    }

    @Override
    public void onStart(Context context) {
    }

    @Override
    public void onRestart(Context context) {
    }

    @Override
    public void onResume(Context context) {
    }

    @Override
    public void onPause(Context context) {
    }

    @Override
    public void onStop(Context context) {
    }

    @Override
    public void onDestroy(Context context) {
    }

    @Override
    public void onActivityResult(Context context, int requestCode, int resultCode, Intent intent) {
        Activity curActivity = (Activity) context;
        Logger.d(TAG, "onActivityResult " + requestCode);
        // Choose what to do based on the request code
        switch (requestCode) {
            case 555555:
                // Any result code other than OK or CANCELED is ignored and leaves the activity
                // open.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // All required changes were successfully made, so continue with the setup.
                        pluginLog().d(TAG, "onActivityResult RESULT_OK");
                        getPlugin().onLocationModeChanged();
                        p2mApi().finishedQueuedPluginActivity(curActivity.getIntent().getAction());
                        curActivity.finish();
                        break;
                    case Activity.RESULT_CANCELED:
                        // User refused or didn't manage to resolve the LocationSettings
                        // requirement.
                        pluginLog().d(TAG, "onActivityResult RESULT_CANCELED");
                        getPlugin().clearRuleMode();
                        p2mApi().finishedQueuedPluginActivity(curActivity.getIntent().getAction());
                        curActivity.finish();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first grant result is checked; with the order requested in onCreate that
            // entry is fine location.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.d(TAG, "onRequestPermissionsResult granted");
                getPlugin().getGeoRuleObject().setPermissionState(3);
                getPlugin().startService(
                        "com.dallenia.p2m.GeoService.ACTION_RESTART", null);
                p2mApi().finishedQueuedPluginActivity(activity.getIntent().getAction());
                activity.finish();
            } else {
                getPlugin().getGeoRuleObject().setPermissionState(2);
// permission denied, so clear the rule mode
                getPlugin().clearRuleMode();
                Logger.d(TAG, "onRequestPermissionsResult denied");
                p2mApi().finishedQueuedPluginActivity(activity.getIntent().getAction());
                activity.finish();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

@Override
public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public Dialog onCreateDialog(Context context, int dialogId) {
        return null;
    }

    @Override
    public void onBackPressed(Context context) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onResult(Result result) {
        // The cast requires every delivered result to be a LocationSettingsResult; any other
        // Result type throws ClassCastException.
        handleSettingsResult((LocationSettingsResult)result);
    }

    public void handleSettingsResult(LocationSettingsResult locationSettingsResult) {
    }

    private boolean checkPlayServices(Activity locActivity) {
        int errorCode;
        boolean retVal = false;
        // The method returns true only when this check reports SUCCESS.
        errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(locActivity);
        if (errorCode != ConnectionResult.SUCCESS) {
            pluginLog().e(TAG, "not succes");
            if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                        errorCode,
                        locActivity,
                        0);
                // Finishing waits for the dismissal so the error dialog stays visible; the
                // listener finishes through the activity field, not locActivity.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        p2mApi().finishedQueuedPluginActivity(activity.getIntent().getAction());
                        activity.finish();
                    }
                });
                dialog.show();
            } else {
                pluginLog().e(TAG, "not supported");
            }
        } else {
            retVal = true;
        }
        return retVal;
    }
}
