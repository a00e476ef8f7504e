/*
 * Publishes a workflow notification by writing it as one object instance at URI (37, 0) through
 * the given object's operations. Only when that write succeeds does it ask the object core to
 * signal an asynchronous change of that instance. The returned flag is the write's success.
 */
package com.dallenia.p2m.plugin.controller_rule.engine.component.impl;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.controller_rule.engine.WorkflowNotification;
import com.dallenia.p2m.plugin.controller_rule.engine.component.StatusReporter;
import com.dallenia.p2m.plugin.framework.IP2MApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public final class StatusReporterImpl implements StatusReporter {

    private final IP2MApi api;
    private final IP2MObject object;

    public StatusReporterImpl(IP2MApi api, IP2MObject object) {
        this.api = api;
        this.object = object;
    }

    @Override
    public boolean report(WorkflowNotification status) {
        P2MObjInstanceValue instanceValue = new P2MObjInstanceValue();
        String name = status.getSenderId();
        // A null sender id is stored as an empty string, so resource 0 always gets a value.
        if (name == null) {
            name = "";
        }
        instanceValue.resources.put(0, new P2MValue(name));
        instanceValue.resources.put(1, new P2MValue(status.getStatus().getValue()));
        Set<Integer> rules = status.getCausingConditions();
        // The causing condition ids become an integer-typed list in resource 2, in the set's
        // iteration order; an empty set gives an empty list.
        List<P2MValue> ruleIds = new ArrayList<>(rules.size());
        for (int rule : rules) {
            ruleIds.add(new P2MValue(rule));
        }
        instanceValue.resources.put(2, new P2MValue(ruleIds, P2MType.INTEGER));
        // The event time is read as milliseconds since the epoch, as Date requires, and stored in
        // resource 3.
        Date lastCheckin = new Date(status.getEventTime());
        instanceValue.resources.put(3, new P2MValue(lastCheckin));

        P2MError result = object.getOperations().onWriteInst(new P2MUri(37, 0), instanceValue);
        boolean success = result.isSuccess();
        if (success) {
            api.getObjectCore().asyncInstanceChange(37, 0);
        }
        return success;
    }
}
