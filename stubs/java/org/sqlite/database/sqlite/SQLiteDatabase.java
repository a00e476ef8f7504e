/*
 * A stand-in for the SQLite Android bindings (org.sqlite.database.sqlite.SQLiteDatabase): the
 * members the app calls, handed on to Android's own android.database.sqlite.SQLiteDatabase, which
 * does the work. This build has no codec (no encryption), so hasCodec() answers false. Android's
 * SQLException is rethrown as org.sqlite.database.SQLException, as the bindings throw their own.
 */
package org.sqlite.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;

import org.sqlite.database.DatabaseErrorHandler;
import org.sqlite.database.SQLException;

public final class SQLiteDatabase {

    private android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase() {
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, CursorFactory factory,
            final DatabaseErrorHandler errorHandler) {
        final SQLiteDatabase result = new SQLiteDatabase();
        android.database.DatabaseErrorHandler onCorruption = null;
        if (errorHandler != null) {
            onCorruption = new android.database.DatabaseErrorHandler() {
                @Override
                public void onCorruption(android.database.sqlite.SQLiteDatabase dbObj) {
                    errorHandler.onCorruption(result);
                }
            };
        }
        try {
            result.db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory, onCorruption);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
        return result;
    }

    public static boolean hasCodec() {
        return false;
    }

    public static boolean deleteDatabase(File file) {
        return android.database.sqlite.SQLiteDatabase.deleteDatabase(file);
    }

    /**
     * Every Android failure becomes a plain SQLException here, whereas the bindings throw
     * subclasses such as SQLiteConstraintException, so a catch of such a subclass never matches.
     */
    private static SQLException wrap(android.database.SQLException e) {
        return new SQLException(e.getMessage(), e);
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            db.execSQL(sql, bindArgs);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return db.rawQuery(sql, selectionArgs);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        try {
            return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.insertOrThrow(table, nullColumnHack, values);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    /**
     * Unlike the members above, this call, and those below it, lets Android's exceptions through
     * unwrapped, where the bindings throw their own types.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean isDatabaseIntegrityOk() {
        return db.isDatabaseIntegrityOk();
    }

    public String getPath() {
        return db.getPath();
    }

    public void close() {
        db.close();
    }
}
