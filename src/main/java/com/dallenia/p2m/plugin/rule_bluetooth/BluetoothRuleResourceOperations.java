/*
 * Resource handler that backs Bluetooth rule resources with the plugin's storage, addressed by the
 * URI's object, instance and resource ids. Reads return whatever storage holds and always answer
 * 205 Content. Writes answer 204 Changed when storage accepts the value and 500 otherwise.
 */
package com.dallenia.p2m.plugin.rule_bluetooth;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;

import java.util.Locale;

class BluetoothRuleResourceOperations extends P2MDefaultResourceOperations {
    final RuleBluetoothPlugin plugin;

    BluetoothRuleResourceOperations(final RuleBluetoothPlugin plugin ) {
        this.plugin = plugin;
    }

    @Override
    public ReadResult<P2MValue> onRead( final P2MUri p2mUri ) {
        P2MValue p2mValue = plugin.p2mApi().readFromStorage( p2mUri.getObjectId(), p2mUri.getInstanceId(), p2mUri.getResourceId() );
        return new ReadResult<P2MValue>( P2MError.P2M_205_CONTENT, p2mValue );
    }

    @Override
    public P2MError onWrite( final P2MUri resourceUri, final P2MValue newValue ) {
        P2MError status;
        P2MValue lowercaseValue = newValue;

        // String values are stored in lowercase
        if ( newValue.isString() ) {
            // Lowercases with Locale.US so the stored text does not depend on the device locale.
            // getOrElse supplies an empty string when the value has no content.
            lowercaseValue = new P2MValue(newValue.getOrElse( "" ).toLowerCase( Locale.US ));
        }

        if ( plugin.p2mApi().writeToStorage(resourceUri.getObjectId(), resourceUri.getInstanceId(), resourceUri.getResourceId(), lowercaseValue ) ) {
            status = P2MError.P2M_204_CHANGED;
        } else {
            status = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
        }

        return status;
    }
}
