/*
 * A stand-in for the SQLite Android bindings (org.sqlite.database): told when a database file is
 * found corrupt.
 */
package org.sqlite.database;

import org.sqlite.database.sqlite.SQLiteDatabase;

public interface DatabaseErrorHandler {

    void onCorruption(SQLiteDatabase dbObj);
}
