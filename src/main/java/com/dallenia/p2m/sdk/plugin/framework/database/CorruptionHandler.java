/*
 * Recovers from a corrupted SQLite database by deleting it and opening an empty one in its place,
 * then swaps the new handle into the owning ClientApiDbImpl.
 */
package com.dallenia.p2m.sdk.plugin.framework.database;

import com.dallenia.p2m.util.Logger;

import java.io.File;

import org.sqlite.database.DatabaseErrorHandler;
import org.sqlite.database.sqlite.SQLiteDatabase;

class CorruptionHandler implements DatabaseErrorHandler {
    final String dbPath;
    final ClientApiDbImpl outer;

    CorruptionHandler(ClientApiDbImpl dbImpl, String path) {
        outer = dbImpl;
        dbPath = path;
    }

    @Override
    public void onCorruption(SQLiteDatabase corruptedDb) {
        // Only the database held by outer is rebuilt, and other paths are ignored. The cache is
        // cleared because the new file has no tables. The reopen passes this handler, so later
        // corruption is handled the same way.
        if (corruptedDb.getPath().equals(outer.database.getPath())) {
            Logger.e("P2M_ClientApiDbImpl", "Database is corrupted, recreating db!");
            String dbLocation = outer.database.getPath();
            outer.database.close();
            outer.tableExistsCache.clear();
            File dbFile = new File(dbLocation);
            SQLiteDatabase.deleteDatabase(dbFile);
            outer.database = SQLiteDatabase.openOrCreateDatabase(dbPath, null, this);
        }
    }

}
