/*
 * Plugin-hosted screen that makes sure Bluetooth is on before it enables the Bluetooth rule.
 * onCreate checks the adapter through isBluetoothEnabled. If Bluetooth is on, it enables the rule
 * at once and closes; otherwise it starts the system enable prompt. onActivityResult handles the
 * answer to that prompt: it records the new BLE status, reports the rule state to the rule API,
 * and enables the rule when the prompt was not canceled. Before finishing, each path tells the
 * host that the queued plugin activity for this intent action is done. The other lifecycle
 * callbacks do nothing.
 */
package com.dallenia.p2m.plugin.rule_bluetooth;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dallenia.p2m.plugin.framework.AbstractGenericActivity;
import com.dallenia.p2m.plugin.framework.ActivityOverrides;
import com.dallenia.p2m.plugin.rule_api.RuleState;

public class BluetoothRuleActivity extends AbstractGenericActivity<RuleBluetoothPlugin> {
    private static final String TAG = "RuleBluetoothActivity";

    public static final String ACTION_ACTIVATE = "RuleBluetoothActivity.ACTIVATE";
    /**
     * Request code for the system enable prompt. onCreate registers it in the returned overrides,
     * and onActivityResult matches it.
     */
    private static final int REQUEST_CODE = 1058478;

    public BluetoothRuleActivity(RuleBluetoothPlugin plugin) {
        super(plugin);
    }

    @Override
    public ActivityOverrides onCreate( Context container, Bundle savedInstanceState) {
        final Intent bleEnableIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );

        Activity activity = (Activity) container;
        if ( isBluetoothEnabled() ) {
            // -1 stands for an intent with no instance id. The false argument differs from the
            // true that the rule API's enableRule passes.
            int instanceId = activity.getIntent().getIntExtra( "EXTRA_INSTANCE_ID", -1 );

            getPlugin().enableBluetoothRule( instanceId, false );
            // Reports the queued activity, keyed by this intent's action, as finished before
            // closing.
            p2mApi().finishedQueuedPluginActivity( activity.getIntent().getAction() );
            activity.finish();
        } else {
            activity.startActivityForResult( bleEnableIntent, REQUEST_CODE );
        }

        // Returned on both paths. It lists REQUEST_CODE among the request codes whose results this
        // activity receives.
        return new ActivityOverrides().setResultRequestCodes(new int[]{REQUEST_CODE});
    }

    @Override
    public void onStart( Context container ) {

    }

    @Override
    public void onRestart( Context container ) {

    }

    @Override
    public void onResume( Context container ) {

    }

    @Override
    public void onPause( Context container ) {

    }

    @Override
    public void onStop( Context container ) {

    }

    @Override
    public void onDestroy( Context container ) {

    }

    @Override
    public void onActivityResult( Context container, int requestCode, int resultCode, Intent data ) {
        Activity activity = (Activity) container;

        // When the prompt is canceled, BLE is marked disabled, and if the intent carried an
        // instance id the rule is reported as RULE_DISABLED without being enabled.
        if ( requestCode == REQUEST_CODE && resultCode == Activity.RESULT_CANCELED ) {
            pluginLog().d( TAG, "user canceled" );
            plugin.writeNotifyBLEStatus( RuleBluetoothPlugin.BleStatus.DISABLED );
            int instanceId = activity.getIntent().getIntExtra( "EXTRA_INSTANCE_ID", -1 );
            if ( instanceId != -1 ) {
                getPlugin().getRulePluginApi().ruleStateChanged(instanceId, RuleState.RULE_DISABLED);
            }
        } else if ( requestCode == REQUEST_CODE ) {
            plugin.writeNotifyBLEStatus( RuleBluetoothPlugin.BleStatus.ENABLED );
            int instanceId = activity.getIntent().getIntExtra( "EXTRA_INSTANCE_ID", -1 );
            if ( instanceId != -1 ) {
                getPlugin().getRulePluginApi().ruleStateChanged(instanceId, RuleState.RULE_DEACTIVATED);
            }

            getPlugin().enableBluetoothRule( instanceId, false );
        }
        // Sits outside the request-code checks, so the activity closes after every result it
        // receives.
        p2mApi().finishedQueuedPluginActivity( activity.getIntent().getAction() );
        activity.finish();
    }

    @Override
    public Dialog onCreateDialog( Context container, int id ) {
        return null;
    }

    @Override
    public void onRequestPermissionsResult( Context container, int requestCode, String[] permissions, int[] grantResults ) {

    }

    @Override
    public void onBackPressed( Context container ) {

    }

    /**
     * Returns false, after logging which lookup failed, when the device has no BluetoothManager or
     * no adapter. Otherwise returns the adapter's current on/off state.
     */
    boolean isBluetoothEnabled() {
        boolean isEnabled = false;
        BluetoothManager bluetoothManager = (BluetoothManager) p2mApi().getContext().getSystemService( Context.BLUETOOTH_SERVICE );

        if (bluetoothManager == null) {
            // Device does not support Bluetooth
            pluginLog().e( "RuleBluetoothPlugin", "Unable to initialize BluetoothManager." );
        } else {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if ( bluetoothAdapter == null ) {
                // Device does not support Bluetooth
                pluginLog().e( "RuleBluetoothPlugin", "Unable to obtain a BluetoothAdapter." );
            } else {
                isEnabled = bluetoothAdapter.isEnabled();
            }
        }

        return isEnabled;
    }
}
