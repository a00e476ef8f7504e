/*
 * Answers whole-instance reads of the device-information object by asking DevInfoPlugin for every
 * value at the moment of the call. Each read therefore reflects the current device state and
 * clock.
 */
package com.dallenia.p2m.plugin.DevInfo;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.callbacks.IP2MImmutableObjectOperations;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;

/**
 * List of operations on device info object. It simply exposes struct returned by Android API. All
 *  fields are immutable.
 */
class DevInfoObjectOperations implements IP2MImmutableObjectOperations {
    /**
     * Source of every value; the same plugin instance also owns this object through its
     * objectOperations field.
     */
    final DevInfoPlugin plugin;

    DevInfoObjectOperations(DevInfoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public ReadResult<P2MObjInstanceValue> onReadInst(P2MUri uri) {
        // Keys 1 to 9 match RES_DEVICE_ID through RES_IMSI in DevInfoPlugin, so a changed resource
        // id must be changed here as well.
        P2MObjInstanceValue ovr = new P2MObjInstanceValue();

        ovr.resources.put(1, new P2MValue(plugin.getSerial()));
        ovr.resources.put(2, new P2MValue(plugin.getManufacturer()));
        ovr.resources.put(3, new P2MValue(plugin.getModel()));
        ovr.resources.put(4, new P2MValue(plugin.getHardware()));
        ovr.resources.put(5, new P2MValue(plugin.getFirmwareVersion()));
        ovr.resources.put(6, new P2MValue(plugin.getOsVersion()));
        ovr.resources.put(7, new P2MValue(plugin.getCurrentTime()));
        ovr.resources.put(8, new P2MValue(plugin.getImei()));
        ovr.resources.put(9, new P2MValue(plugin.getImsi()));

        return new ReadResult<>(P2MError.P2M_205_CONTENT, ovr);
    }

    @Override
    public P2MError onWriteInst(P2MUri uri, P2MObjInstanceValue val) {
        return null;
    }
}
