/*
 * Rule API adapter for the Bluetooth rule under the fixed rule id 29. getRuleState reads the
 * default Bluetooth adapter: no adapter or an adapter that is off gives RULE_DISABLED, and an
 * adapter that is on gives RULE_DEACTIVATED. enableRule and disableRule delegate to the plugin and
 * turn any unsuccessful P2MError into a RuntimeException that names the instance and status.
 */
package com.dallenia.p2m.plugin.rule_bluetooth;

import android.bluetooth.BluetoothAdapter;

import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.plugin.rule_api.AbstractRulePluginAPI;
import com.dallenia.p2m.plugin.rule_api.RuleState;

class BluetoothRulePluginApi extends AbstractRulePluginAPI {
    final RuleBluetoothPlugin plugin;

    BluetoothRulePluginApi( RuleBluetoothPlugin plugin ) {
        this.plugin = plugin;
    }

    @Override
    public int getRuleId() {
        return 29;
    }

    @Override
    public RuleState getRuleState( int instance ) {
        // The instance argument is not consulted, so every instance reports the same state.
        RuleState state = RuleState.RULE_DISABLED;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if ( null != bluetoothAdapter ) {
            if( bluetoothAdapter.isEnabled() ) {
                state = RuleState.RULE_DEACTIVATED;
            }
        }

        return state;
    }

    @Override
    public void enableRule(int instance) {
        P2MError status = plugin.enableBluetoothRule( instance, true );

        if ( !status.isSuccess() ) {
            throw new RuntimeException( "Failed to enable bluetooth rule at instance " + instance + ". Status: " + status );
        }
    }

    @Override
    public void disableRule(int instanceId ) {
        P2MError status = plugin.disableBluetoothRule( instanceId );

        if ( !status.isSuccess() ) {
            throw new RuntimeException( "Failed to disable bluetooth rule at instance " + instanceId + ". Status: " + status );
        }
    }
}
