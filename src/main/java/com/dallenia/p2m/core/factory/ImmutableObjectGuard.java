/*
 * Adapts read-and-write-only instance callbacks to the full object-operations interface, for an
 * object that has a single fixed instance. It reports instance 0 as the only instance, refuses
 * create and delete with method-not-allowed, and forwards read and write to the delegate. Any
 * Throwable from the delegate is logged and turned into an internal server error, so a failure in
 * a callback never propagates to the caller.
 */
package com.dallenia.p2m.core.factory;

import com.dallenia.p2m.core.bean.CreateResult;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.callbacks.IP2MImmutableObjectOperations;
import com.dallenia.p2m.core.callbacks.IP2MObjectOperations;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.util.Logger;

import java.util.Collections;
import java.util.Set;

final class ImmutableObjectGuard implements IP2MObjectOperations {

    private static final String TAG = "P2M_P2MImmutableObjectFactory";

    private final IP2MImmutableObjectOperations delegate;

    ImmutableObjectGuard(IP2MImmutableObjectOperations delegate) {
        this.delegate = delegate;
    }

    @Override
    public Set<Integer> getInstances() {
        // The set stays at instance 0 and never changes, because create and delete are always
        // refused.
        return Collections.singleton(0);
    }

    @Override
    public CreateResult onCreateInst(P2MUri uri, P2MObjInstanceValue objInst) {
        return new CreateResult(P2MError.P2M_405_METHOD_NOT_ALLOWED);
    }

    @Override
    public P2MError onDeleteInst(P2MUri uri) {
        return P2MError.P2M_405_METHOD_NOT_ALLOWED;
    }

    @Override
    public ReadResult<P2MObjInstanceValue> onReadInst(P2MUri uri) {
        ReadResult<P2MObjInstanceValue> result;
        try {
            result = delegate.onReadInst(uri);
        } catch (Throwable exception) {
            Logger.e(TAG, exception);
            result = new ReadResult<>(P2MError.P2M_500_INTERNAL_SERVER_ERROR);
        }
        return result;
    }

    @Override
    public P2MError onWriteInst(P2MUri uri, P2MObjInstanceValue objInst) {
        P2MError result;
        try {
            result = delegate.onWriteInst(uri, objInst);
        } catch (Throwable exception) {
            Logger.e(TAG, exception);
            result = P2MError.P2M_500_INTERNAL_SERVER_ERROR;
        }
        return result;
    }
}
