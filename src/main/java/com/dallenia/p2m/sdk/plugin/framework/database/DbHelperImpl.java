/*
 * Builds SQL table and column names by prefixing an id written in decimal: resource 7 gives "R7",
 * object 12 gives "OBJ_12" and "KV_12", and -3 gives "R-3".
 */
package com.dallenia.p2m.sdk.plugin.framework.database;

import com.dallenia.p2m.plugin.framework.IDbHelper;

public class DbHelperImpl implements IDbHelper {

    public static DbHelperImpl create() {
        return new DbHelperImpl();
    }

    @Override
    public String getColumnName(int resourceId) {
        return "R" + Integer.toString(resourceId);
    }

    @Override
    public String getObjTableName(int objectID) {
        return "OBJ_" + Integer.toString(objectID);
    }

    @Override
    public String getKeyValueTableName(int objectID) {
        return "KV_" + Integer.toString(objectID);
    }
}
