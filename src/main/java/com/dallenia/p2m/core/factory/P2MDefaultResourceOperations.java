/*
 * Provides fallback resource callbacks that refuse read, write and exec with 405 Method Not
 * Allowed. Reads wrap that code in a ReadResult, and exec also logs an error because reaching it
 * is treated as unexpected.
 */
package com.dallenia.p2m.core.factory;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.callbacks.IP2MResourceOperations;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.util.Logger;

public class P2MDefaultResourceOperations implements IP2MResourceOperations {
    private static final String TAG = "P2MDefaultResourceOperations";

    @Override
    public ReadResult<P2MValue> onRead(P2MUri uri) {
        return new ReadResult<>(P2MError.P2M_405_METHOD_NOT_ALLOWED);
    }

    @Override
    public P2MError onWrite(P2MUri uri, P2MValue value) {
        return P2MError.P2M_405_METHOD_NOT_ALLOWED;
    }

    @Override
    public P2MError onExec(P2MUri uri, P2MValue value) {
        Logger.e(TAG, "Called default onExec implementation. This should not happen!");
        return P2MError.P2M_405_METHOD_NOT_ALLOWED;
    }

}
