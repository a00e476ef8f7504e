/*
 * Serves single-resource reads of the device-information object. The resource id in the URI
 * selects one DevInfoPlugin getter, whose current value is wrapped with a 205 Content status. Ids
 * outside 1 to 9 go to the inherited default handling instead.
 */
package com.dallenia.p2m.plugin.DevInfo;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;

/**
 * List of operations on resource - simply call related API and expose it to server.
 */
class DevInfoResourceOperations extends P2MDefaultResourceOperations {
    /**
     * Back reference used for every read; set once in the constructor.
     */
    final DevInfoPlugin plugin;

    DevInfoResourceOperations(DevInfoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public ReadResult<P2MValue> onRead(P2MUri uri) {
        P2MValue value;
        ReadResult<P2MValue> result;

        // Ids are matched against literals equal to DevInfoPlugin's RES_* constants, e.g. a URI
        // with resource id 7 yields the current time text. uri.getResourceId() is called again in
        // each branch, so a read of id 9 evaluates it nine times.
        if (1 == uri.getResourceId()) {
            value = new P2MValue(plugin.getSerial());
            result = new ReadResult<>(P2MError.P2M_205_CONTENT, value);
        } else if (2 == uri.getResourceId()) {
            value = new P2MValue(plugin.getManufacturer());
            result = new ReadResult<>(P2MError.P2M_205_CONTENT, value);
        } else if (3 == uri.getResourceId()) {
            value = new P2MValue(plugin.getModel());
            result = new ReadResult<>(P2MError.P2M_205_CONTENT, value);
        } else if (4 == uri.getResourceId()) {
            value = new P2MValue(plugin.getHardware());
            result = new ReadResult<>(P2MError.P2M_205_CONTENT, value);
        } else if (5 == uri.getResourceId()) {
            value = new P2MValue(plugin.getFirmwareVersion());
            result = new ReadResult<>(P2MError.P2M_205_CONTENT, value);
        } else if (6 == uri.getResourceId()) {
            value = new P2MValue(plugin.getOsVersion());
            result = new ReadResult<>(P2MError.P2M_205_CONTENT, value);
        } else if (7 == uri.getResourceId()) {
            value = new P2MValue(plugin.getCurrentTime());
            result = new ReadResult<>(P2MError.P2M_205_CONTENT, value);
        } else if (8 == uri.getResourceId()) {
            value = new P2MValue(plugin.getImei());
            result = new ReadResult<>(P2MError.P2M_205_CONTENT, value);
        } else if (9 == uri.getResourceId()) {
            value = new P2MValue(plugin.getImsi());
            result = new ReadResult<>(P2MError.P2M_205_CONTENT, value);
        } else {
            // Unknown ids are passed to P2MDefaultResourceOperations.onRead and its result is
            // returned as is.
            result = super.onRead(uri);
        }

        return result;
    }
}
