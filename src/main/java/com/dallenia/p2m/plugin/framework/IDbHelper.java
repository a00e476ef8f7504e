package com.dallenia.p2m.plugin.framework;

/**
 * Names of the storage tables and columns, for plugins that build doQuery conditions.
 */
public interface IDbHelper {

    String getColumnName(int resourceId);

    String getObjTableName(int objectId);

    String getKeyValueTableName(int objectId);
}
