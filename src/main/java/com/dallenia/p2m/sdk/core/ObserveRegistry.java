/*
 * Stores observations, their logged notifications and per-resource attributes in SQLite tables,
 * which createTables sets up once, and offers static helpers that turn cursor rows and key
 * arguments into objects. Observation rows are unique per server and token and indexed by target
 * (object, instance, resource), where -1 stands for an unset instance or resource id. Notification
 * payloads are written through Externalizable.writeExternal into a Base64 string by serialize and
 * read back into a caller-supplied holder by deserialize. getStore hands out a ScopedTransaction
 * bound to this registry, and getChangeCount reports the rows changed by the last statement on the
 * connection.
 */
package com.dallenia.p2m.sdk.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import com.dallenia.p2m.core.data.P2MInstanceNotification;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MResourceNotificationItem;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MUri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 *  Persistent observation and notification registry used to keep track of observations.
 */
public class ObserveRegistry implements P2MObserveRegistry {

    public final static String TAG = "P2M_ObserveRegistry";

    final SQLiteDatabase db;

    ScopedTransaction session = null;

    public ObserveRegistry(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Each creation step checks sqlite_master first, so calling this on an existing database
     * leaves its tables and data unchanged.
     */
    final void createTables() {
        createObservationTables();
        createCacheTable();
    }

    private void createCacheTable() {
        // The cache table holds a single row whose alarmTime starts at 0; the row is inserted only
        // when the table is first created, so a restart keeps the stored time.
        if (!tableExists("p2m_obs_cache")) {
            db.execSQL("CREATE TABLE p2m_obs_cache (alarmTime LONG)");
            ContentValues data = new ContentValues(1);
            data.put("alarmTime", Integer.valueOf(0));
            db.insertOrThrow("p2m_obs_cache", null, data);
        }
    }

    @Override
    public ObserveStore getStore() {
        // Each call returns a new ScopedTransaction over this registry.
        return new ScopedTransaction(this);
    }

    /**
     * Turns the -1 sentinel used in key columns back into null; for example, 5 stays 5 and -1
     * becomes null.
     */
    private static Integer toNullableId(int value) {
        return value == -1 ? null : value;
    }

    /**
     * Inverse of toNullableId: null maps to -1 so the value fits the NOT NULL key columns.
     */
    static int unboxId(Integer value) {
        return value == null ? -1 : value;
    }

    /**
     * The value writes itself through writeExternal into an ObjectOutputStream over an in-memory
     * buffer, and I/O failures are rethrown unchecked. The result is Base64 with no line breaks,
     * so it fits a single text column.
     */
    static String serialize(Externalizable value) {
        ByteArrayOutputStream baStream = new ByteArrayOutputStream();
        try {
            ObjectOutputStream stream = null;
            try {
                stream = new ObjectOutputStream(baStream);
                value.writeExternal(stream);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } finally {
            try {
                baStream.close();
            } catch (IOException ignored) {
            }
        }
        // The bytes are read only after the object stream is closed, which matters because
        // ObjectOutputStream buffers block data until it is flushed or closed.
        return Base64.encodeToString(baStream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Decodes Base64 and lets the holder fill itself through readExternal, so the holder must be
     * the type that serialize wrote. IOException and ClassNotFoundException are rethrown as
     * RuntimeException.
     */
    private static void deserialize(String value, Externalizable holder) {
        ByteArrayInputStream baStream = new ByteArrayInputStream(Base64.decode(value, Base64.DEFAULT));
        try {
            ObjectInputStream stream = null;
            try {
                stream = new ObjectInputStream(baStream);
                holder.readExternal(stream);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            } catch (ClassNotFoundException ex) {
                throw new RuntimeException(ex);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } finally {
            try {
                baStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void createObservationTables() {
        // All four tables and both indices are created together behind this one check on
        // p2m_obs_observation.
        if (!tableExists("p2m_obs_observation")) {
            // For primary columns, -1 indicate unset number.
            db.execSQL("CREATE TABLE p2m_obs_observation (" +
                       "obsId INTEGER PRIMARY KEY," +
                       "serverId INTEGER NOT NULL," +
                       "token STRING NOT NULL," +
                       // Target
                       "objId INTEGER NOT NULL," +
                       "instId INTEGER NOT NULL," +
                       "resId INTEGER NOT NULL," +
                       // Sending info
                       "notiCount INTEGER NOT NULL DEFAULT(0)," +
                       "sendingCount INTEGER NOT NULL DEFAULT(0),"+
                       "priority INTEGER NOT NULL," +
                       "pmin INTEGER NOT NULL DEFAULT(1)," +
                       "pmax INTEGER," +
                       "lastNotification TIMESTAMP NOT NULL," +
                       "lastSent TIMESTAMP NOT NULL," +
                       "lastValue DOUBLE," +
                       "attrGt DOUBLE," +
                       "attrLt DOUBLE," +
                       "attrStep DOUBLE" +
                       ")");
            // Create index to lookup observation by server and token
            db.execSQL("CREATE UNIQUE INDEX idx_p2m_obs_observation_key1 ON p2m_obs_observation(serverId, token)");
            // Create index to lookup observation by target
            db.execSQL("CREATE INDEX idx_p2m_obs_observation_key2 ON p2m_obs_observation(objId, instId, resId)");

            // Table keeping log of notifications for instance (object + several resources).
            db.execSQL("CREATE TABLE p2m_obs_instance_noti (" +
                       "notiId INTEGER PRIMARY KEY AUTOINCREMENT," +
                       "obsId INTEGER NOT NULL REFERENCES p2m_obs_observation(obsId) ON DELETE CASCADE ON UPDATE RESTRICT," +
                       "instId INTEGER NOT NULL," +
                       "time TIMESTAMP NOT NULL," +
                       "jsonValue STRING NOT NULL" +
                       ")");
            // Table keeping log of notifications for one resource.
            db.execSQL("CREATE TABLE p2m_obs_resource_noti_item (" +
                       "notiId INTEGER PRIMARY KEY AUTOINCREMENT," +
                       "obsId INTEGER NOT NULL REFERENCES p2m_obs_observation(obsId) ON DELETE CASCADE ON UPDATE RESTRICT," +
                       "time TIMESTAMP NOT NULL," +
                       "jsonValue STRING NOT NULL" +
                       ")");

            // Table with persisted attributes bound to resources
            db.execSQL("CREATE TABLE p2m_obs_attributes (" +
                       "serverId INTEGER NOT NULL," +
                       "objId INTEGER NOT NULL," +
                       "instId INTEGER NOT NULL," +
                       "resId INTEGER NOT NULL," +
                       "pmin INTEGER," +
                       "pmax INTEGER," +
                       "gt DOUBLE," +
                       "lt DOUBLE," +
                       "step DOUBLE" +
                       ")");
            // Create unique attribute index
            db.execSQL("CREATE UNIQUE INDEX idx_p2m_obs_attributes_key ON p2m_obs_attributes(serverId, objId, instId, resId)");
        }
    }

    /**
     * Matches the unique attributes key (serverId, objId, instId, resId); use it with getKeyArgs,
     * whose array follows the same order.
     */
    static String getKeyWhereClause() {
        return "serverId=? AND objId=? AND instId=? AND resId=?";
    }

    /**
     * Unset instance or resource parts of the URI become -1. For example, server 0 with an
     * object-only URI for object 3 gives {"0", "3", "-1", "-1"}.
     */
    static String[] getKeyArgs(int server, P2MUri uri) {
        return new String[] {
            Integer.toString(server),
            Integer.toString(uri.getObjectId()),
            Integer.toString(uri.isInstanceSet() ? uri.getInstanceId() : -1),
            Integer.toString(uri.isResourceSet() ? uri.getResourceId() : -1)
        };
    }

    /**
     * A row with resId -1 targets an object or instance and becomes an IntegerObservation, whose
     * instance id is turned into null when it is -1. Any other resId becomes a DoubleObservation
     * carrying the full target plus nullable columns. The shared fields are then filled from the
     * remaining columns in both cases.
     */
    static ObservationBase readObservation(Cursor cur) {
        ObservationBase value;
        int resourceId = cur.getInt(cur.getColumnIndex("resId"));
        if (resourceId == -1) {
            IntegerObservation obs = new IntegerObservation();
            value = obs;
            obs.index = cur.getInt(cur.getColumnIndex("objId"));
            obs.value = toNullableId(cur.getInt(cur.getColumnIndex("instId")));
        } else {
            DoubleObservation obs = new DoubleObservation();
            value = obs;
            obs.objectId = cur.getInt(cur.getColumnIndex("objId"));
            obs.instanceId = cur.getInt(cur.getColumnIndex("instId"));
            obs.resourceId = resourceId;
            obs.lowerLimit = getNullableDouble(cur, "lastValue");
            obs.upperLimit = getNullableDouble(cur, "attrGt");
            obs.stepValue = getNullableDouble(cur, "attrLt");
            obs.periodValue = getNullableDouble(cur, "attrStep");
        }
        value.timestamp = cur.getLong(cur.getColumnIndex("obsId"));
        value.count = cur.getInt(cur.getColumnIndex("serverId"));
        value.token = cur.getString(cur.getColumnIndex("token"));
        value.sentTime = cur.getLong(cur.getColumnIndex("lastNotification"));
        value.expireTime = cur.getLong(cur.getColumnIndex("lastSent"));
        value.flags = cur.getInt(cur.getColumnIndex("notiCount"));
        value.state = cur.getInt(cur.getColumnIndex("sendingCount"));
        value.lastSeen = cur.getLong(cur.getColumnIndex("priority"));
        value.version = cur.getInt(cur.getColumnIndex("pmin"));
        value.sequence = getNullableInt(cur, "pmax");
        return value;
    }

    /**
     * Reads columns by position, so it expects the p2m_obs_instance_noti order: index 2 is instId,
     * 3 is time and 4 is jsonValue.
     */
    static InstanceNotice readInstanceNotification(Cursor cur) {
        InstanceNotice notice = new InstanceNotice();
        notice.notification = new P2MInstanceNotification();
        notice.notification.instance = new P2MObjInstanceValue();
        notice.instanceId = cur.getInt(2);
        notice.notification.timestamp = cur.getLong(3);
        deserialize(cur.getString(4), notice.notification.instance);
        return notice;
    }

    /**
     * Also reads by position, matching p2m_obs_resource_noti_item: index 2 is time and 3 is
     * jsonValue.
     */
    static P2MResourceNotificationItem readResourceNotification(Cursor cur) {
        P2MResourceNotificationItem notice = new P2MResourceNotificationItem();
        notice.value = new P2MValue();
        notice.timestamp = cur.getLong(2);
        deserialize(cur.getString(3), notice.value);
        return notice;
    }

    /**
     * Any of the five attributes may be NULL in the table and is passed on as null.
     */
    static AttributeRange readAttributes(Cursor cur) {
        return new AttributeRange(
            getNullableInt(cur, "pmin"),
            getNullableInt(cur, "pmax"),
            getNullableDouble(cur, "gt"),
            getNullableDouble(cur, "lt"),
            getNullableDouble(cur, "step"));
    }

    private boolean tableExists(String name) {
        // Queries sqlite_master by type and name; any returned row means the table exists.
        try (Cursor cur = db.query("sqlite_master", new String[] { "name" }, "type='table' AND name=?", new String[] { name }, null, null, null)) {
            return cur.moveToFirst();
        }
    }

    private static Integer getNullableInt(Cursor cur, String name) {
        // getColumnIndexOrThrow fails fast on a missing column, whereas getColumnIndex returns -1.
        int index = cur.getColumnIndexOrThrow(name);
        return cur.isNull(index) ? null : Integer.valueOf(cur.getInt(index));
    }

    private static Long getNullableLong(Cursor cur, String name) {
        int index = cur.getColumnIndexOrThrow(name);
        return cur.isNull(index) ? null : Long.valueOf(cur.getLong(index));
    }

    private static Double getNullableDouble(Cursor cur, String name) {
        int index = cur.getColumnIndexOrThrow(name);
        return cur.isNull(index) ? null : Double.valueOf(cur.getDouble(index));
    }

    /**
     * SQLite changes() counts the rows modified by the most recent INSERT, UPDATE or DELETE on
     * this connection, so call this right after the statement it should measure; an empty result
     * is treated as an error.
     */
    final int getChangeCount() {
        try (Cursor cursor = db.rawQuery("SELECT changes()", null)) {
            if (!cursor.moveToFirst()) {
                throw new RuntimeException("Cannot get affected count");
            }
            return cursor.getInt(0);
        }
    }
}
