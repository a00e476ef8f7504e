/*
 * Stores one database index definition, given either as raw SQL or as a list of resource columns
 * with their sort order. Exactly one of the two is non-null, depending on which constructor built
 * the instance.
 */
package com.dallenia.p2m.core.factory;

import android.util.Pair;

import com.dallenia.p2m.core.IP2MDbIndex;
import com.dallenia.p2m.core.P2MResourceOrder;
import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.util.Objects;

import java.util.Collections;
import java.util.List;

final class P2MDbIndexImpl implements IP2MDbIndex {

    private final String rawSql;

    private final int id;

    private final boolean unique;

    private final List <Pair <IP2MResourceDesc, P2MResourceOrder>> indexedResources;

    P2MDbIndexImpl(int id, boolean unique, String rawSql) {
        this.rawSql = Objects.requireNonNull(rawSql);
        this.id = id;
        this.unique = unique;
        indexedResources = null;
    }

    P2MDbIndexImpl(int id, boolean unique, List<Pair<IP2MResourceDesc, P2MResourceOrder>> indexedResources) {
        this.id = id;
        this.unique = unique;
        // Wrapped as an unmodifiable view, so callers of getIndexedResources cannot change it. The
        // caller's list itself is not copied.
        this.indexedResources = Collections.unmodifiableList(indexedResources);
        rawSql = null;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public List <Pair <IP2MResourceDesc, P2MResourceOrder>> getIndexedResources() {
        return indexedResources;
    }

    @Override
    public String getRawSQL() {
        return rawSql;
    }

    @Override
    public boolean isUnique() {
        return unique;
    }
}
