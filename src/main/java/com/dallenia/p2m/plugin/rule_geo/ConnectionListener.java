package com.dallenia.p2m.plugin.rule_geo;

import android.os.Bundle;

/**
 * Told by GoogleApiWrapper each time the location client connects.
 */
interface ConnectionListener {
    void onConnected(Bundle bundle);
}
