/*
 * A stand-in for the SQLite Android bindings (org.sqlite.database): the exception their database
 * calls throw. The stand-in SQLiteDatabase turns Android's SQLException into this one.
 */
package org.sqlite.database;

public class SQLException extends RuntimeException {

    public SQLException(String error) {
        super(error);
    }

    public SQLException(String error, Throwable cause) {
        super(error, cause);
    }
}
