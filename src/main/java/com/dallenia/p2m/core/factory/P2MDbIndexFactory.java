package com.dallenia.p2m.core.factory;

import android.util.Pair;

import com.dallenia.p2m.core.IP2MDbIndex;
import com.dallenia.p2m.core.P2MResourceOrder;
import com.dallenia.p2m.core.def.IP2MResourceDesc;

import java.util.Collections;
import java.util.List;

/**
 *  Configure indexing for database.
 *  Index helps performing query fast from underlying database.
 */
public final class P2MDbIndexFactory {

    /**
     * @param id unique id for this index, in case you add more then one resource
     * @param unique if true index is of type UNIQUE
     * @param indexElement indexed column and its order
     * @return IP2MDbIndex
     */
    public static IP2MDbIndex createDbIndex( int id,
                                             boolean unique,
                                             Pair<IP2MResourceDesc, P2MResourceOrder> indexElement
                                           ) {
        // Wraps the single pair in an immutable one-element list, producing a one-column index.
        return createDbIndex(id, unique, Collections.singletonList(indexElement));
    }

    /**
     * @param id unique id for this index, in case you add more then one resource
     * @param unique if true index is of type UNIQUE
     * @param rawSql raw SQL of index
     * @return IP2MDbIndex
     */
    public static IP2MDbIndex createDbIndex(int id, boolean unique, String rawSql) {
        // The raw-SQL form and the resource-list form exclude each other. This index leaves its
        // resource list null.
        return new P2MDbIndexImpl(id, unique, rawSql);
    }

    /**
     * @param id unique id for this index, in case you add more then one resource
     * @param unique if true index is of type UNIQUE
     * @param indexElements list of {@link IP2MResourceDesc} objects declared with {@link P2MResourceFactory}
     *                      and their order; values are columns
     * @return {@link IP2MDbIndex}
     */
    public static IP2MDbIndex createDbIndex(int id,
                                            boolean unique,
                                            List<Pair<IP2MResourceDesc, P2MResourceOrder>> indexElements) {
        // The list is wrapped read-only, not copied. Later changes to the caller's list still show
        // through the index.
        return new P2MDbIndexImpl(id, unique, indexElements);
    }

}
