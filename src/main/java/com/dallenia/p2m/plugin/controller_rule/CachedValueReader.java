/*
 * Value source for workflow parsing that reads resources of objects 35 and 36 from storage and
 * keeps each result by URI until clearCache is called.
 */
package com.dallenia.p2m.plugin.controller_rule;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.controller_rule.parser.ValueSource;

import java.util.HashMap;
import java.util.Map;

final class CachedValueReader implements ValueSource {

    private final Map<P2MUri, P2MValue> cache;
    final RuleControllerPlugin plugin;

    CachedValueReader(RuleControllerPlugin plugin) {
        super();
        this.plugin = plugin;
        cache = new HashMap<>();
    }

    @Override
    public P2MValue getValue(int objectId, int instanceId, int resourceId) {
        // only the Rule Controller (35) and Rule Controller Condition (36) objects may be read
        if(objectId != 35 && objectId != 36)
            throw new SecurityException("WorkflowParser has tried disallowed read from object " + objectId);
        P2MUri uri = new P2MUri(objectId, instanceId, resourceId);
        // Repeated reads of the same object, instance and resource reach storage once; a null from
        // storage is cached as null, so that URI is read again on the next call.
        P2MValue value = cache.get(uri);
        if(value == null) {
            value = plugin.p2mApi().readFromStorage(objectId, instanceId, resourceId);
            cache.put(uri, value);
        }
        return value;
    }

    public void clearCache() {
        cache.clear();
    }

}
