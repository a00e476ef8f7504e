/*
 * Stores plugin data in a local SQLite database, loaded through the native sqliteX library, and
 * also implements the framework's intent-building, activity-queue and callback calls. Two table
 * shapes are used. Key/value tables KV_<objID> hold key_str/value text rows, and a list is split
 * into one row per element plus a size row. Object tables OBJ_<objID> use the row id as the
 * instance ID and one R<resId> column per readable or writable resource, with a list packed into a
 * single text column. Tables are created on first write, their existence is memoised in
 * tableExistsCache, and they are dropped when their last row is deleted. Object table layouts are
 * built from the resources registered in the object core, and onObjectUpdated later adds missing
 * columns and rebuilds the indexes.
 */
package com.dallenia.p2m.sdk.plugin.framework.database;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;

import com.dallenia.p2m.core.ICore;
import com.dallenia.p2m.core.IP2MDbIndex;
import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.P2MResourceOrder;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MObjectValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.data.P2MValueType;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.plugin.framework.IClientUtils;
import com.dallenia.p2m.plugin.framework.IDbHelper;
import com.dallenia.p2m.plugin.framework.IP2MApi;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.intent.PluginIntents;
import com.dallenia.p2m.sdk.plugin.framework.ActivityQueue;
import com.dallenia.p2m.sdk.plugin.framework.CallbackDispatcher;
import com.dallenia.p2m.sdk.plugin.framework.ClientUtilsImpl;
import com.dallenia.p2m.sdk.plugin.framework.PluginServiceManager;
import com.dallenia.p2m.sdk.util.AesWrapper;
import com.dallenia.p2m.util.HexUtil;
import com.dallenia.p2m.util.Logger;
import com.dallenia.p2m.util.Objects;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * One process-wide instance owns the open database handle. Every storage method runs its SQL
 * straight on that handle and shares the tableExistsCache map, which has no locking of its own.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
final public class ClientApiDbImpl implements IP2MApi
{
    private static final String logTag = "P2M_ClientApiDbImpl";
    private static final boolean debugEnabled = false;
    private static final String dbFileName = "P2M_db";
    /**
     * Prefix for key/value tables. A negative objID is written with a leading "0" instead of a
     * minus sign: objID 5 maps to KV_5 and objID -5 maps to KV_05.
     */
    static final String kvTablePrefix = "KV_";
    static final String objTablePrefix = "OBJ_";
    /**
     * Resource 5 is stored in column R5. readInstance and doQuery rebuild resource IDs by
     * stripping this prefix from column names, so any rename must keep the prefix and the numeric
     * ID together.
     */
    static final String resourceColumnPrefix = "R";
    /**
     * A list stored under key "foo" keeps its element count in the row "foo_SIZE".
     */
    private static final String sizeSuffix = "_SIZE";
    /**
     * Element i of a list under key "foo" is stored under "foo[:]i", for example "foo[:]0",
     * "foo[:]1".
     */
    private static final String indexSeparator = "[:]";

    /**
     * Key/value table layout. Values are stored as text whatever their type, and readFromStorage
     * relies on SQLite's conversions when it reads them back as numbers.
     */
    private static final String createTableSql =  "CREATE TABLE \"%s\" ( id INTEGER PRIMARY KEY, key_str TEXT NOT NULL, value TEXT NOT NULL )";
    private static final String createIndexSql = "CREATE INDEX \"%s\" ON \"%s\" (key_str)";
    /**
     * The key_str index is named "<table>_key_str_idx". dropKvTableIfEmpty drops it by this exact
     * name before dropping the table.
     */
    private static final String keyIndexSuffix = "_key_str_idx";

    private final Context context;
    private final IClientUtils utils = new ClientUtilsImpl();
    /**
     * The handle is assigned once in the constructor and is also returned by getDatabase.
     */
    SQLiteDatabase database;
    private final P2MCore objectRegistry;
    private final ActivityQueue activityQueue;

    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile ClientApiDbImpl instance = null;

    /**
     * Caches negative answers as well as positive ones. Every create or drop therefore removes the
     * table's entry, so the next tableExists call queries sqlite_master again instead of returning
     * a stale value.
     */
    final HashMap<String, Boolean> tableExistsCache = new HashMap<String, Boolean>();

    static {
        // The org.sqlite.database classes depend on this native library, so it is loaded when the
        // class initialises, before any database call.
        System.loadLibrary("sqliteX");
    }

    private ClientApiDbImpl(Context context, P2MCore objectRegistry) {
        // Keeps the application context, so the long-lived singleton does not hold on to an
        // activity or service passed in by a caller.
        this.context = context.getApplicationContext();
        this.objectRegistry = objectRegistry;
        activityQueue = new ActivityQueue();
        // The database is opened, keyed and checked during construction, so the first getInstance
        // call pays that cost.
        database = openDatabase();
    }

    /**
     * Only the first successful call creates the instance. Later calls return it unchanged and
     * ignore their context and objectRegistry arguments.
     */
    public static ClientApiDbImpl getInstance(Context context, P2MCore objectRegistry) {
        if (instance == null) {
            synchronized (ClientApiDbImpl.class) {
                if (instance == null) {
                    instance = new ClientApiDbImpl(context, objectRegistry);
                }
            }
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the handle if this object is ever garbage-collected.
        if (database != null) {
            database.close();
        }
        super.finalize();
    }


    private static String joinPath(String a, String b) {
        // Adds a separator only when neither side supplies one. For example, ("/data/files",
        // "P2M_db") and ("/data/files/", "P2M_db") both give "/data/files/P2M_db".
        boolean fromEnd = a.length() > 0 && a.charAt(a.length() - 1) == File.separatorChar;
        fromEnd = fromEnd || (b.length() > 0 && b.charAt(0) == File.separatorChar);
        return fromEnd ? (a + b) : (a + File.separatorChar + b);
    }


    /**
     * Opens or creates the file in the app's private files directory, passing a CorruptionHandler
     * that receives this instance and the path. Keying and the integrity check only log on
     * failure, so a database handle is returned in every case that openOrCreateDatabase itself
     * does not throw.
     */
    private SQLiteDatabase openDatabase() {
        SQLiteDatabase database;
        final byte[] key = { (byte)0x00, (byte)0x00 };
        String password;

        String fullPath = joinPath(context.getFilesDir().getAbsolutePath(), dbFileName);
        database = SQLiteDatabase.openOrCreateDatabase(fullPath, null, new CorruptionHandler(this, fullPath));

        // Keying is attempted only when the linked SQLite build reports codec support. Otherwise
        // the database is used without a key and a warning is logged.
        if (SQLiteDatabase.hasCodec()) {
            // Derives 32 bytes from the seed array through AesWrapper, hex-encodes them into 64
            // characters, and appends them to a constant prefix. The whole string is passed to the
            // codec as a hex key.
            password = "6165733235363a" + HexUtil.bytesToHexString(AesWrapper.getInstance(context).deriveBytes(key, 32), false);
            try {
                // A failure here is only logged, and the open handle is still returned and used by
                // every later statement.
                database.execSQL("PRAGMA hexkey = '" + password + "'");
            } catch (Exception e) {
                Logger.e(logTag, e);
            }
        } else {
            Logger.w(logTag, "Database isn't encryptable");
        }

        try {
            // The integrity result is only logged. Nothing is repaired or recreated here.
            if (!database.isDatabaseIntegrityOk()) {
                Logger.w(logTag, "Database integrity is bad");
            }
        } catch (Exception e) {
            Logger.e(logTag, e);
        }

        return database;
    }

    // IP2MApi implementation
    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public ICore getObjectCore() {
        return objectRegistry;
    }

    @Override
    public void pluginServiceFinished(int objId) {
        Logger.d(logTag, "pluginServiceFinished called");
        // Removes the finished service's entry for objId from the PluginServiceManager singleton,
        // passing false as its flag.
        PluginServiceManager.getInstance(context).removeActivePluginService(context, objId, false);
    }

    @Override
    public Intent getPluginActivityIntent(String action) {
        // The requested plugin action travels in the "PluginActionActivity" extra, and the
        // setPackage call keeps the intent inside this app. NEW_TASK is required because the
        // intent is started from the application context rather than an activity.
        Intent intent = new Intent(PluginIntents.ACTION_GENERIC_PLUGIN_ACTIVITY);
        intent.putExtra("PluginActionActivity", action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.setPackage(getContext().getPackageName());
        return intent;
    }

    @Override
    public void startQueuedPluginActivity(Intent intent, String discardableActivityActions[]) {
        // Only the three generic activity actions are accepted here, so an intent built by
        // getPluginBroadcastIntent or getPluginServiceIntent is rejected with
        // IllegalArgumentException.
        if (!isSupportedAction(intent)) {
            throw new IllegalArgumentException("Action " + intent.getAction() + " not supported.");
        }
        Logger.d(logTag, "startQueuedPluginActivity intent:" + intent.getAction());
        // The queue decides when the intent is actually started, and discardableActivityActions is
        // passed through to it unchanged.
        activityQueue.enqueueActivity(context, intent, discardableActivityActions);
    }

    @Override
    public void finishedQueuedPluginActivity(String action) {
        Logger.d(logTag, "finishedQueuedPluginActivity action:" + action);
        // Reports the finished action to the same ActivityQueue that enqueueActivity used, so the
        // queue's state stays paired across these two calls.
        activityQueue.onActivityFinished(context, action);
    }

    @Override
    public Intent getPluginPortraitActivityIntent(String action) {
        // Same shape as getPluginActivityIntent but with the portrait activity action. The two
        // flags are added in separate calls, which gives the same combined flags.
        Intent intent = new Intent(PluginIntents.ACTION_GENERIC_PLUGIN_PORTRAIT_ACTIVITY);
        intent.putExtra("PluginActionActivity", action);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(getContext().getPackageName());
        return intent;
    }

    @Override
    public Intent getPluginDialogActivityIntent(String action) {
        Intent intent = new Intent(PluginIntents.ACTION_GENERIC_PLUGIN_DIALOG_ACTIVITY);
        intent.putExtra("PluginActionActivity", action);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(getContext().getPackageName());
        return intent;
    }

    @Override
    public Intent getPluginBroadcastIntent(String action) {
        Intent intent = new Intent(PluginIntents.ACTION_GENERIC_PLUGIN);
        // Broadcast intents carry the action in the "PluginAction" extra, while activity and
        // service intents use "PluginActionActivity" and "PluginActionService". A receiver must
        // read the matching key.
        intent.putExtra("PluginAction", action);
        intent.setPackage(getContext().getPackageName());
        return intent;
    }

    @Override
    public Intent getPluginServiceIntent(String action) {
        Intent intent = new Intent(PluginIntents.ACTION_GENERIC_PLUGIN_SERVICE);
        intent.putExtra("PluginActionService", action);
        intent.setPackage(getContext().getPackageName());
        return intent;
    }

    private static boolean isSupportedAction(Intent intent) {
        // A null action is not in the list, so an intent without an action also returns false.
        return Arrays.asList(
            PluginIntents.ACTION_GENERIC_PLUGIN_ACTIVITY,
            PluginIntents.ACTION_GENERIC_PLUGIN_PORTRAIT_ACTIVITY,
            PluginIntents.ACTION_GENERIC_PLUGIN_DIALOG_ACTIVITY)
            .contains(intent.getAction());
    }

    @Override
    public Bundle callPlugin(Intent intent) {
        // Hands the intent to CallbackDispatcher on the caller's thread and returns whatever
        // Bundle it produces.
        return CallbackDispatcher.dispatchIntent(context, intent);
    }

    @Override
    public IClientUtils getUtils() {
        return utils;
    }

    // Internal
    private boolean tableExists(final String tableName)
    {
        // Answers from tableExistsCache when possible. Otherwise it counts sqlite_master rows of
        // type "table" with this name and caches the result. The do/while(true) always runs
        // exactly once and leaves through one of its two breaks.
        boolean result = false;
        Cursor resultSet = null;

        if (tableExistsCache.containsKey(tableName)) {
            result = tableExistsCache.get(tableName);
            return result;
        }
        else {
            do {
                // The table name is bound as a parameter here, so odd characters in it cannot
                // change this lookup query.
                resultSet = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] { "table", tableName });
                if (resultSet.moveToFirst()) {
                    int cnt = resultSet.getInt(0);
                    resultSet.close();
                    result = (cnt > 0);
                    break;
                }
                else {
                    break;
                }
            }
            while (true);
            tableExistsCache.put(tableName, result);
            return result;
        }
    }

    /**
     * Creates a key/value table together with its key_str index. If either statement fails the
     * error is logged and false is returned, and the table may already exist without its index.
     */
    private boolean createTable(final String tableName)
    {
        boolean result = true;

        try {
            database.execSQL(String.format(Locale.US, createTableSql, tableName));

            database.execSQL(String.format(Locale.US, createIndexSql, tableName + keyIndexSuffix, tableName));
        }
        catch (Exception e) {
            Logger.e(logTag, e);
            result = false;
        }

        // Clears any cached "false" for this name, so the next tableExists call sees the new
        // table.
        tableExistsCache.remove(tableName);
        return result;
    }

    /**
     * Multi values are always TEXT because packMultiValue turns the whole list into one string.
     * Single values map INTEGER, BOOLEAN and TIME to INTEGER, FLOAT to REAL, and STRING and OPAQUE
     * to TEXT. Any other type, such as NONE, throws IllegalArgumentException.
     */
    private String sqlType(P2MType type, boolean isMulti) {
        String sqlType;

        if (isMulti) {
            sqlType = "TEXT";
        } else {
            switch (type) {
                case INTEGER:
                case BOOLEAN:
                case TIME:
                    sqlType = "INTEGER";
                    break;

                case FLOAT:
                    sqlType = "REAL";
                    break;

                case STRING:
                case OPAQUE:
                    sqlType = "TEXT";
                    break;

                default:
                    throw new IllegalArgumentException("Cannot convert type to SQL type: " + type);
            }
        }
        return sqlType;
    }

    /**
     * Builds the object table from the registered resources, for example "CREATE TABLE OBJ_7 ( id
     * INTEGER PRIMARY KEY, R0 INTEGER, R1 TEXT )", then creates the declared indexes. Only
     * SQLException is caught. The UnsupportedOperationException for an uninitialised object and
     * sqlType's IllegalArgumentException reach the caller.
     */
    private boolean createObjectTable(int objID) {
        boolean result = true;
        String tableName = objTablePrefix + objID;
        StringBuilder createStmt = new StringBuilder(256);

        try {
            // Construct CREATE TABLE statement
            createStmt.append("CREATE TABLE ").append(tableName).append(" ( id INTEGER PRIMARY KEY,");

            IP2MObject object = objectRegistry.getObject(objID);
            if (object == null || object.getResources() == null) {
                throw new UnsupportedOperationException(String.format("Object %d isn't initialized, avoid writing to storage before plugin.onInitFinished() is called!", objID));
            }

            Map<Integer, IP2MResource> resourceMap = object.getResources();
            for (Integer resId : resourceMap.keySet()) {
                IP2MResourceDesc resourceDesc = resourceMap.get(resId).getDesc();

                // store only R or RW resources
                if (resourceDesc.isReadable() || resourceDesc.isWritable()) {
                    // Map iteration order decides the column order. Nothing depends on positions,
                    // because every read looks up columns by name or selects a single named
                    // column.
                    createStmt.append(" ")
                        .append(resourceColumnPrefix).append(resId.toString())
                        .append(" ")
                        .append(sqlType(resourceDesc.getType(), resourceDesc.isMulti()))
                        .append(",");
                }
            }
            // Removes the trailing comma. When no resource qualifies, this removes the comma after
            // the id column and gives the valid "( id INTEGER PRIMARY KEY )".
            createStmt.setLength(createStmt.length()-1);

            createStmt.append(" )");

            String createStatement = createStmt.toString();
            database.execSQL(createStatement);

            // Index failures are logged inside createIndexes and do not change this method's
            // result.
            createIndexes(object);
        }
        catch (SQLException e) {
            Logger.e(logTag, e);
            result = false;
        }

        tableExistsCache.remove(tableName);
        return result;
    }


    /**
     * Index names follow "OBJ_<objId>_<indexId>", and onObjectUpdated checks for exactly these
     * names. A single try wraps the loop, so one failing index stops the creation of all later
     * ones.
     */
    private void createIndexes(IP2MObject object) {
        String tableName = objTablePrefix + object.getId();
        StringBuilder createStmt = new StringBuilder(128);

        List<IP2MDbIndex> indexes = object.getDbIndices();
        if (indexes == null) {
            return;
        }

        try {
            for (IP2MDbIndex index : indexes)
            {
                createStmt.setLength(0);
                createStmt
                    .append("CREATE ");
                if (index.isUnique())
                    createStmt.append("UNIQUE ");
                createStmt
                    .append("INDEX ").append(tableName).append("_").append(index.getId())
                    .append(" ON ")
                    .append("\"").append(tableName).append("\" (");
                // Raw SQL from the index definition is used verbatim as the column list and
                // replaces the resource-based columns.
                if (index.getRawSQL() != null) {
                    createStmt.append(index.getRawSQL());
                } else {
                    boolean first = true;
                    for (Pair<IP2MResourceDesc, P2MResourceOrder> indexRes : index.getIndexedResources()) {
                        if (!first)
                            createStmt.append(", ");
                        // For example, index 2 over resource 3 ascending and resource 5 descending
                        // gives "CREATE INDEX OBJ_7_2 ON \"OBJ_7\" (R3 ASC, R5 DESC )". An order
                        // other than the two handled adds no keyword.
                        createStmt.append(resourceColumnPrefix).append(indexRes.first.getId());
                        switch (indexRes.second) {
                            case ASCENDING:
                                createStmt.append(" ASC");
                                break;
                            case DESCENDING:
                                createStmt.append(" DESC");
                                break;
                        }
                        first = false;
                    }
                }
                createStmt.append(" )");

                String createStatement = createStmt.toString();
                database.execSQL(createStatement);

            }
        } catch (Exception e) {
            Logger.e(logTag, "Creating table indexes failed!");
            Logger.e(logTag, e);
        }

    }


    /**
     * Object-table encoding: a list becomes one "count:item;item" string, and a single value is
     * encoded without the Base64 wrapping of strings.
     */
    private String packValue(P2MValue value) {
        if (value.isMulti())
            return packMultiValue(value);
        else
            return packSingleValue(value, false);
    }

    /**
     * In object tables, a multi column goes to unpackMultiValue even when it is NULL, which yields
     * an empty list. A NULL single column yields an empty value. FLOAT is read directly as a
     * double because its column is REAL, and every other type is read as text and parsed.
     */
    private P2MValue readValueFromCursor(Cursor resultSet, int resultPos, P2MType valueType, boolean multi) {
        P2MValue value;

        if (multi) {
            value = unpackMultiValue(resultSet.getString(resultPos), valueType);
        } else {
            if (resultSet.isNull(resultPos)) {
                value = new P2MValue();
            } else {
                switch (valueType) {
                    case FLOAT:
                        double valDouble = resultSet.getDouble(resultPos);
                        value = new P2MValue(valDouble);
                        break;

                    default:
                        String valStr = resultSet.getString(resultPos);
                        value = unpackSingleValue(valStr, valueType, false);
                        break;
                }
            }
        }
        return value;
    }

    /**
     * Encodes one value as text. BOOLEAN becomes "1" or "0", TIME becomes epoch milliseconds,
     * OPAQUE is always Base64, and STRING is Base64-encoded only as a list element. This keeps ';'
     * and ':' in a string from being read as list separators. The result is null for NONE and for
     * a multi input.
     */
    private String packSingleValue(P2MValue value, boolean multi) {
        String valueStr = null;

        if (!value.isMulti()) {
            switch (value.getType()) {
                case FLOAT:
                case INTEGER:
                    valueStr = value.toString();
                    break;

                case STRING:
                    valueStr = multi ? Base64.encodeToString(value.asString().getBytes(), Base64.NO_WRAP) : value.asString();
                    break;

                case BOOLEAN:
                    valueStr = (value.asBoolean() == true ? "1" : "0");
                    break;

                case TIME:
                    long timeLong = value.asDate().getTime(); // time in millis
                    valueStr = String.valueOf(timeLong);
                    break;

                case OPAQUE:
                    byte bb[] = value.asOpaque();
                    valueStr = Base64.encodeToString(bb, Base64.NO_WRAP);
                    break;

                case NONE:
                    // NOP - none type is equal to empty value
                    break;

                default:
                    throw new IllegalArgumentException("packSingleValue() encountered unrecognized type of value: " + value.getType());
            }
        }
        return valueStr;
    }

    /**
     * Decodes text produced by packSingleValue for the given type. A NumberFormatException is
     * logged and turned into an empty value, so an INTEGER text outside int range such as
     * "3000000000" reads back as empty. Any positive number means true for BOOLEAN.
     */
    private P2MValue unpackSingleValue(String s, P2MType type, boolean multi) {
        P2MValue value;

        if (s == null) {
            // SQL NULL means empty value
            value = new P2MValue();
        }
        else {
            try {
                switch (type) {

                    case FLOAT:
                        value = new P2MValue(Double.parseDouble(s));
                        break;

                    case INTEGER:
                        value = new P2MValue(Integer.parseInt(s));
                        break;

                    case STRING:
                        // Base64.DEFAULT decoding accepts the NO_WRAP output used when packing, so
                        // list strings round-trip. A single string is stored and returned as plain
                        // text.
                        value = multi ? new P2MValue(new String(Base64.decode(s, Base64.DEFAULT))) : new P2MValue(s);
                        break;

                    case BOOLEAN:
                        value = new P2MValue(Integer.parseInt(s) > 0);
                        break;

                    case TIME:
                        // TIME is stored as milliseconds since the epoch, as written by
                        // packSingleValue.
                        long timeLong = Long.parseLong(s);
                        Date date = new Date(timeLong);
                        value = new P2MValue(date);
                        break;

                    case OPAQUE:
                        byte bb[] = Base64.decode(s, Base64.DEFAULT);
                        value = new P2MValue(bb);
                        break;

                    case NONE:
                        throw new IllegalArgumentException("Cannot unpack a value of type NONE");

                    default:
                        throw new IllegalArgumentException("packSingleValue() encountered unrecognized type of value: " + type);
                }
            }
            catch (NumberFormatException e) {
                Logger.e(logTag, "unpackSingleValueFromString: " + s + ", ex: " + e.toString());
                value = new P2MValue();
            }
        }
        return value;
    }

    /**
     * For example, INTEGER [1, 2, 3] becomes "3:1;2;3" and an empty list becomes "0:". String
     * elements are Base64-encoded by packSingleValue, so ';' can only appear as the separator.
     */
    private String packMultiValue(P2MValue value) {
        // Basic syntax: <NumOfElements>:value1;value2;value3;value4
        List<P2MValue> list;
        String valueStr = null;

        if (!value.isMulti()) return valueStr;

        list = value.asList();
        StringBuilder result = new StringBuilder(256);
        result.append(list.size()).append(':');

        for (int i = 0; i < list.size(); i++) {
            if (i > 0)
                result.append(';');
            result.append(packSingleValue(list.get(i), true));
        }
        valueStr = result.toString();

        return valueStr;
    }

    /**
     * Parses "count:item;item" back into a list of the given element type. A NULL column gives an
     * empty list. When the prefix before ':' is missing or not a number, the whole string is split
     * as items instead.
     */
    private P2MValue unpackMultiValue(String s, P2MType type) {
        // Basic syntax: <NumOfElements>:value1;value2;value3;value4
        P2MValue result;

        if (s == null) {
            result = new P2MValue(Collections.<P2MValue>emptyList(), type);
            return result;
        }

        int separator = s.indexOf(':');
        Integer numOfElements = null;
        // The prefix is parsed only when ':' appears after the first character, so ":1;2" keeps
        // its leading colon and the items are split from the full text.
        if (separator > 0) {
            try {
                String numStr = s.substring(0, separator );
                numOfElements = Integer.parseInt(numStr);
                s = s.substring(separator + 1);
            } catch (NumberFormatException e) {
                Logger.w(logTag, "couldn't parse multivalue's element number from: " + s);
            }
        }

        // An explicit count of zero must return here, because "".split(";") yields one empty item
        // that would otherwise be decoded as a single element.
        if (numOfElements != null && numOfElements == 0) {
            result = new P2MValue(Collections.<P2MValue>emptyList(), type);
            return result;
        }

        String items[] = s.split(";");
        // A count that differs from the number of items is only logged, and the parsed items win.
        // For example, "3:1;2" gives a list of two elements.
        if (numOfElements != null && items.length != numOfElements) {
            Logger.w(logTag, "Declared number of elements in multivalue(" + numOfElements + ") differs from parsed value(" + items.length + ")! Preparsed value: " + s);
        }
        List<P2MValue> list = new ArrayList<P2MValue>(items.length);

        for (int i = 0; i < items.length; i++) {
            list.add(i, unpackSingleValue(items[i], type, true /* multi */));
        }
        result = new P2MValue(list, type);

        return result;
    }

    /**
     * The value returned when nothing is stored: an empty list for a multi type, otherwise an
     * empty single value.
     */
    private static P2MValue defaultValue(P2MValueType type) {
        return emptyValue(type.getType(), type.isMultiType());
    }

    private static P2MValue emptyValue(P2MType type, boolean isMulti) {
        P2MValue result;

        if(isMulti) {
            result = new P2MValue(Collections.<P2MValue>emptyList(), type);
        } else {
            result = new P2MValue();
        }

        return result;
    }

    /**
     * Reads a key/value entry from KV_<objID>, or the default value when the table or row is
     * missing. Lists are rebuilt from the size row and per-element rows rather than a packed
     * string, so this layout differs from the object tables.
     */
    @Override
    public P2MValue readFromStorage(int objID, String key, P2MValueType valueType) {
        Cursor resultSet = null;
        P2MValue result;

        Objects.requireNonNull(key);
        Objects.requireNonNull(valueType);

        String tableName = kvTablePrefix + (objID >= 0 ? objID : "0" + (-objID));

        // Return default if the table for the object doesn't exist.
        if (!tableExists(tableName)) {
            return defaultValue(valueType);
        }

        if (valueType.isMultiType()) {
            // The count is read through a recursive single INTEGER read of "key_SIZE". A missing
            // size row counts as zero and gives an empty list.
            P2MValue sizeValue = readFromStorage(objID, key + sizeSuffix, P2MValueType.forSingle(P2MType.INTEGER));
            int size = !sizeValue.isEmpty() ? sizeValue.asInteger() : 0;
            List<P2MValue> values = new ArrayList<P2MValue>(size);
            if (size > 0) {
                P2MValueType elementStorageType = P2MValueType.forSingle(valueType.getType());
                for (int i = 0; i < size; i++) {
                    // Elements are read one by one as "key[:]0", "key[:]1", and so on. A missing
                    // or empty element is kept as a null entry so later elements stay at their
                    // indices.
                    P2MValue item = readFromStorage(objID, key + indexSeparator + i, elementStorageType);
                    if (item != null && !item.isEmpty()) {
                        values.add(item);
                    } else {
                        values.add(null);
                    }
                }
            }

            result = new P2MValue(values, valueType.getType());
        } else {
            try {
                do {
                    // Each branch of the do/while(true) ends in a break, so the lookup runs once.
                    // The key is bound as a parameter, while the table name is built from the
                    // numeric objID.
                    String sqlQuery = "SELECT value FROM " + tableName + " WHERE key_str=?";
                    resultSet = database.rawQuery(sqlQuery, new String[]{key});
                    if (resultSet.moveToFirst()) {
                        switch (valueType.getType()) {
                            case FLOAT:
                                // The value column is declared TEXT, so these typed getters depend
                                // on SQLite converting the stored text. For example, the "1"
                                // written for true is read back through getShort as 1.
                                double valDouble = resultSet.getDouble(0);
                                result = new P2MValue(valDouble);
                                break;

                            case INTEGER:
                                int valInteger = resultSet.getInt(0);
                                result = new P2MValue(valInteger);
                                break;

                            case TIME:
                                long valDate = resultSet.getLong(0);
                                result = new P2MValue(new Date(valDate));
                                break;

                            case BOOLEAN:
                                short valShort = resultSet.getShort(0);
                                result = new P2MValue(valShort > 0);
                                break;

                            case OPAQUE:
                                String base64 = resultSet.getString(0);
                                // OPAQUE rows hold the NO_WRAP Base64 text that writeToStorage
                                // produced, so they are decoded here. STRING rows are returned as
                                // stored.
                                byte bb[] = Base64.decode(base64, Base64.DEFAULT);

                                result = new P2MValue(bb);
                                break;

                            case STRING:
                                String valStr = resultSet.getString(0);
                                result = new P2MValue(valStr);
                                break;

                            case NONE:
                                throw new IllegalArgumentException("Cannot read a value of type NONE from storage");

                            default:
                                throw new IllegalArgumentException("readFromStorage() encountered unrecognized type of value: " + valueType);
                        }
                        break;
                    } else {
                        result = defaultValue(valueType);
                        break;
                    }
                }
                while (true);
            } finally {
                if (resultSet != null) {
                    resultSet.close();
                }
            }
        }
        return result;
    }

    /**
     * Reads one resource of one instance from OBJ_<objID>. The object and resource must be
     * registered, because their descriptor is dereferenced before the table check. A missing
     * table, a missing row or any exception during the query gives an empty value of the
     * resource's shape.
     */
    @Override
    public P2MValue readFromStorage(int objID, int instanceID, int resourceID)
    {
        String tableName = objTablePrefix + objID;

        IP2MObject object = objectRegistry.getObject(objID);
        Map<Integer, IP2MResource> resources = object.getResources();
        IP2MResource r = resources.get(resourceID);
        IP2MResourceDesc resourceDesc = r.getDesc();

        if (!tableExists(tableName)) {
            return emptyValue(resourceDesc.getType(), resourceDesc.isMulti());
        }

        P2MValue value;
        Cursor resultSet = null;
        try {
            do
            {
                StringBuilder sqlQuery = new StringBuilder(256);
                // Selects only the requested column plus id, so the value is always at position 0
                // of the row, for example "SELECT R3, id FROM OBJ_7 WHERE id=?".
                sqlQuery.append("SELECT ").append(resourceColumnPrefix).append(resourceID)
                    .append(", ").append("id")
                    .append(" FROM ").append(tableName)
                    .append(" WHERE id=?");

                resultSet = database.rawQuery(sqlQuery.toString(), new String[]{"" + instanceID});
                if (resultSet.moveToFirst()) {
                    int resultPosition = 0;
                    value = readValueFromCursor(resultSet, resultPosition, resourceDesc.getType(), resourceDesc.isMulti());
                    break;
                }
                else {
                    value = emptyValue(resourceDesc.getType(), resourceDesc.isMulti());
                    break;
                }
            } while (true);
        } catch (Exception e) {
            Logger.e(logTag, e);
            value = emptyValue(resourceDesc.getType(), resourceDesc.isMulti());
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }
        return value;
    }


    @Override
    public P2MObjInstanceValue readFromStorage(int objID, int instanceID) {
        IP2MObject object = objectRegistry.getObject(objID);
        // An unregistered object gives null. A registered object whose table or row is missing
        // gives an instance value with no resources.
        return (object == null ? null : readInstance(object, instanceID));
    }


    @Override
    public P2MObjectValue readFromStorage(int objID) {
        IP2MObject object = objectRegistry.getObject(objID);
        P2MObjectValue objectValue = new P2MObjectValue();
        // Instance IDs come from the object's operations rather than the table, so rows for IDs
        // not listed there are not read.
        for (int instanceID : object.getOperations().getInstances()) {
            P2MObjInstanceValue instanceValue = readInstance(object, instanceID);
            if (instanceValue != null)
                objectValue.instances.put(instanceID, instanceValue);
        }
        return objectValue;
    }


    /**
     * Loads every readable resource column of one row into a new instance value. Write-only
     * resources are skipped. A missing table, a missing row or a query error leaves the instance
     * value with no resources.
     */
    private P2MObjInstanceValue readInstance(IP2MObject object, int instanceID) {
        Cursor resultSet = null;
        int objectID = object.getId();
        String tableName = objTablePrefix + objectID;
        P2MObjInstanceValue instanceValue = new P2MObjInstanceValue();

        if (!tableExists(tableName))
            return instanceValue;

        try {
            StringBuilder sqlQuery = new StringBuilder(256);
            sqlQuery.append("SELECT * FROM ").append(tableName)
                .append(" WHERE id=?");

            resultSet = database.rawQuery(sqlQuery.toString(), new String[]{"" + instanceID});
            if (resultSet.moveToFirst()) {
                // Instance found, now retrieve all resources
                P2MValue resourceValue;
                Map<Integer, IP2MResource> resources = object.getResources();
                for (IP2MResource r : resources.values()) {
                    IP2MResourceDesc resourceDesc = r.getDesc();
                    // Read only R or RW resources
                    if (resourceDesc.isReadable()) {
                        int resourceID = resourceDesc.getId();
                        // Columns are found by name in the SELECT * result. A resource registered
                        // after the table was built has no column until onObjectUpdated adds one,
                        // and is only logged here.
                        int resultPosition = resultSet.getColumnIndex(resourceColumnPrefix + resourceID);
                        if (resultPosition > -1) {
                            resourceValue = readValueFromCursor(resultSet, resultPosition, resourceDesc.getType(), resourceDesc.isMulti());
                            instanceValue.resources.put(resourceID, resourceValue);
                        }
                        else {
                            Logger.w(logTag, "Resource id " + resourceID + " of object " + objectID + " has no table column associated with it!");
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(logTag, e);
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }
        return instanceValue;
    }


    /**
     * Writes a key/value entry, creating KV_<objID> if needed. A list is written as one row per
     * element followed by the "key_SIZE" row. A single value is encoded as text and either updates
     * the existing key_str row or inserts a new one.
     */
    @Override
    public boolean writeToStorage(int objID, String key, P2MValue value)
    {
        Cursor resultSet = null;
        String valueStr;
        boolean result = false;

        Objects.requireNonNull(key);
        Objects.requireNonNull(value);

        String tableName = kvTablePrefix + (objID >= 0 ? objID : "0" + (-objID));

        if (!tableExists(tableName)) {
            if (!createTable(tableName)) {
                return false;
            }
        }

        if (value.isMulti()) {
            List<P2MValue> list = value.asList();

            // A null element deletes its "key[:]i" row rather than writing one, which matches
            // readFromStorage turning a missing element into a null entry.
            for (int i = 0, sz = list.size(); i < sz; i++) {
                P2MValue item = list.get(i);
                if (item != null) {
                    writeToStorage(objID, key + indexSeparator + i, item);
                } else {
                    deleteFromStorage(objID, key + indexSeparator + i, false);
                }
            }
            // The size row is written after the elements. For example, ["a", null, "c"] under "k"
            // writes "k[:]0", deletes "k[:]1", writes "k[:]2" and stores 3 under "k_SIZE".
            writeToStorage(objID, key + sizeSuffix, new P2MValue(list.size()));
            result = true;
        } else {
            switch (value.getType()) {
                case INTEGER:
                case FLOAT:
                case STRING:
                    // Unlike list elements in object tables, strings are stored here as plain text
                    // without Base64, because each value has its own row.
                    valueStr = value.toString();
                    break;

                case BOOLEAN:
                    valueStr = value.asBoolean() ? "1" : "0";
                    break;

                case TIME:
                    valueStr = String.valueOf(value.asDate().getTime());
                    break;

                case OPAQUE:
                    byte bb[] = value.asOpaque();
                    valueStr = Base64.encodeToString(bb, Base64.NO_WRAP);
                    break;

                case NONE:
                    throw new IllegalArgumentException("Cannot write a value of type NONE into storage");

                default:
                    throw new IllegalArgumentException("writeValueToStorage(): Unsupported type: " + value.getType() + ", value: " + value);
            }


            try {
                do {
                    String sqlQuery = "SELECT COUNT(*) FROM " + tableName + " WHERE key_str=?";
                    resultSet = database.rawQuery(sqlQuery, new String[]{key});
                    // Update when a row with this key already exists, otherwise insert. The
                    // do/while(true) leaves on either branch, so exactly one statement runs.
                    if (resultSet.moveToFirst() && resultSet.getInt(0) != 0) {
                        database.execSQL("UPDATE " + tableName + " SET value=? WHERE key_str=?", new String[]{valueStr, key});
                        break;
                    } else {
                        database.execSQL("INSERT INTO " + tableName + " (key_str, value) VALUES (?, ?)", new String[]{key, valueStr});
                        break;
                    }
                }
                while (true);
                result = true;
            } catch (Exception e) {
                Logger.e(logTag, e);
                result = false;
            } finally {
                if (resultSet != null) {
                    resultSet.close();
                }
            }
        }

        return result;
    }

    /**
     * NONE matches every resource type, so an empty value can be written into any resource to
     * clear it.
     */
    private static boolean typeMatches(P2MType valueType, P2MType resourceType)
    {
        return valueType.equals(P2MType.NONE) || valueType.equals(resourceType);
    }

    /**
     * Writes one resource of one instance. If the table is missing, it is built from the
     * registered object and a warning is logged. When the object is registered, the value's type
     * and single/list shape are checked first, and a mismatch returns false without touching the
     * table.
     */
    @Override
    public boolean writeToStorage(int objID, int instanceID, int resourceID, P2MValue value) {

        Objects.requireNonNull(value);

        Cursor c = null;
        boolean result = false;

        String tableName = objTablePrefix + objID;

        if (!tableExists(tableName)) {

            Logger.w(logTag, String.format("writeToStorage(%d, %d, %d) - no table is created, use createInStorage()",
                    objID, instanceID, resourceID));

            if (!createObjectTable(objID)) {
                return false;
            }
        }

        Map<Integer, IP2MResource> resources;
        IP2MObject object = objectRegistry.getObject(objID);
        if (object != null) {
            resources = object.getResources();
        } else {
            resources = null;
        }

        if (resources != null) {
            IP2MResourceDesc rDesc = resources.get(resourceID).getDesc();

            if (!typeMatches(value.getType(), rDesc.getType())) {
                Logger.e(logTag, "Writing value of type " + value.getType().toString() + " into resource of type " + rDesc.getType().toString());
                return false;
            }
            else if (!P2MType.NONE.equals(value.getType()) && value.isMulti() != rDesc.isMulti()) {
                Logger.e(logTag, "Mismatched multi/single values");
                return false;
            }

        }

        try {
            String queryString;
            do {
                queryString = "SELECT COUNT(*) FROM " + tableName + " WHERE id=?";
                c = database.rawQuery(queryString, new String[]{String.valueOf(instanceID)});
                // The instance row is inserted with only its id if absent, leaving the other
                // resource columns NULL, and the single column is then set by the UPDATE.
                if (c.moveToFirst() && c.getInt(0) != 0) {
                    break;
                }
                queryString = "INSERT INTO " + tableName + " (id) VALUES (?)";
                database.execSQL(queryString, new Long[]{(long) instanceID});
                break;
            } while (true);
            queryString = "UPDATE " + tableName +
                " SET " + resourceColumnPrefix + resourceID + "=?" +
                " WHERE id=?";
            String packedValue = packValue(value);
            // For example, INTEGER 42 into resource 3 of instance 0 binds "42" and "0" to "UPDATE
            // OBJ_7 SET R3=? WHERE id=?". The text is bound, and the column's INTEGER affinity
            // stores it as a number.
            database.execSQL(queryString, new String[]{packedValue, "" + instanceID});
            result = true;
        }
        catch (Exception e) {
            Logger.e(logTag, e);
            result = false;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }


    /**
     * Writes several resources of one instance in a single UPDATE. All values are checked and
     * packed before any SQL runs, so one mismatch returns false with the row unchanged. Unlike the
     * single-resource overload, the shape check here also applies to NONE values.
     */
    @Override
    public boolean writeToStorage(int objID, int instanceID, P2MObjInstanceValue instance) {

        Cursor c = null;
        boolean result = false;
        String tableName = objTablePrefix + objID;

        if (!tableExists(tableName)) {

            Logger.w(logTag, String.format("writeToStorage(%d, %d, inst) - no table is created, use createInStorage()",
                    objID, instanceID));

            if (!createObjectTable(objID)) {
                return false;
            }
        }
        ArrayList<Integer> resourceIDs = new ArrayList<Integer>(instance.resources.size());
        // resourceIDs and packedValues are filled in the same loop with the same index, so the
        // i-th "R<id>=?" in the UPDATE binds the i-th packed value.
        String[] packedValues = new String[instance.resources.size()];

        Map<Integer,IP2MResource> resources;
        IP2MObject object = objectRegistry.getObject(objID);
        if (object != null) {
            resources = object.getResources();
        } else {
            resources = null;
        }

        int i = 0;
        for (Map.Entry<Integer, P2MValue> entry : instance.resources.entrySet()) {
            int resourceID = entry.getKey();
            P2MValue value = entry.getValue();

            if (resources != null) {
                IP2MResourceDesc rDesc = resources.get(resourceID).getDesc();
                if (!typeMatches(value.getType(), rDesc.getType())) {
                    Logger.e(logTag, "Writing value of type " + value.getType().toString() + " into resource of type " + rDesc.getType().toString());
                    return false;
                }
                else if (value.isMulti() != rDesc.isMulti()) {
                    Logger.e(logTag, "Mismatched multi/single values");
                    return false;
                }
            }

            resourceIDs.add(resourceID);
            packedValues[i++] = packValue(value);
        }

        try {
            do {
                String queryString = "SELECT COUNT(*) FROM " + tableName + " WHERE id=?";
                c = database.rawQuery(queryString, new String[]{String.valueOf(instanceID)});
                if (c.moveToFirst() && c.getInt(0) != 0)
                    break;
                queryString = "INSERT INTO " + tableName + " (id) VALUES (?)";
                database.execSQL(queryString, new Long[]{(long) instanceID});
                break;
            } while (true);

            StringBuilder queryBuilder = new StringBuilder(256);
            queryBuilder.append("UPDATE ").append(tableName).append(" SET ");
            for (i = 0; i < resourceIDs.size(); i++) {
                if (i > 0) {
                    queryBuilder.append(", ");
                }
                queryBuilder
                    .append(resourceColumnPrefix).append(resourceIDs.get(i)).append("=?");
            }
            // The instance ID is appended directly into the SQL rather than bound, because every
            // bind argument slot is taken by packedValues.
            queryBuilder.append(" WHERE id=").append(instanceID);
            String queryString = queryBuilder.toString();

            database.execSQL(queryString, packedValues);
            result = true;
        }
        catch (Exception e) {
            Logger.e(logTag, e);
            result = false;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }


    /**
     * Deletes a key/value entry and drops KV_<objID> once its last row is gone. A missing table, a
     * missing key or an error gives false. With isMulti set, the element rows named by the stored
     * count are deleted first, then the "key_SIZE" row.
     */
    @Override
    public boolean deleteFromStorage(int objID, String key, boolean isMulti)
    {
        Cursor resultSet = null;
        boolean result = false;

        Objects.requireNonNull(key);

        String tableName = kvTablePrefix + (objID >= 0 ? objID : "0" + (-objID));

        // If the table for the object doesn't exist then there is nothing to delete from it
        if (!tableExists(tableName))
            return result;

        do {
            if (isMulti) {
                String baseKey = key;
                // From here on, key refers to the size row, while baseKey keeps the name used to
                // build the element keys.
                key += sizeSuffix;
                try {
                    String sqlQuery = "SELECT id, value FROM " + tableName + " WHERE key_str=?";
                    resultSet = database.rawQuery(sqlQuery, new String[]{key});
                    if (resultSet.moveToFirst()) {
                        int rowId = resultSet.getInt(0);
                        // The count is parsed from the size row's text value. Non-numeric text
                        // throws, and the catch then returns false before the size row is deleted.
                        int size = Integer.valueOf(resultSet.getString(1));
                        for (int i = 0; i < size; i++) {
                            // Each element is deleted through a recursive single delete. That call
                            // also runs dropKvTableIfEmpty, but the table survives it because the
                            // size row is still present.
                            deleteFromStorage(objID, baseKey + indexSeparator + i, false);
                        }
                        database.execSQL("DELETE FROM " + tableName + " WHERE id=?", new String[]{String.valueOf(rowId)});
                    }
                    else {
                        break;
                    }
                }
                catch (Exception e) {
                    Logger.e(logTag, e);
                    result = false;
                    break;
                } finally {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                }
            } else {
                try {
                    resultSet = database.rawQuery("SELECT id FROM " + tableName + " WHERE key_str=?", new String[]{key});
                    if (resultSet.moveToFirst()) {
                        int rowId = resultSet.getInt(0);
                        // The cursor is closed before the DELETE runs, and the finally block
                        // checks isClosed so it is not closed twice.
                        resultSet.close();

                        try {
                            database.execSQL("DELETE FROM " + tableName + " WHERE id=?", new String[]{String.valueOf(rowId)});
                        }
                        catch (Exception e) {
                            Logger.e(logTag, e);
                            result = false;
                            break;
                        }
                    }
                    else {
                        break;
                    }
                } finally {
                    if (resultSet != null && !resultSet.isClosed()) {
                        resultSet.close();
                    }
                }
            }

            // Exit infinite loop
            result = true;
            break;
        }
        while (true);

        if (result) {
            dropKvTableIfEmpty(objID);
        }

        return result;

    }

    /**
     * Drops KV_<objID> when it has no rows left. The key_str index is dropped first by the same
     * name that createTable gave it, and the cached entry is removed so tableExists re-queries.
     */
    private boolean dropKvTableIfEmpty(int objID)
    {
        boolean result = false;
        Cursor resultSet = null;
        String tableName = kvTablePrefix + (objID >= 0 ? objID : "0" + (-objID));

        if (!tableExists(tableName)) {
            return result;
        }

        try {
            resultSet = database.rawQuery("SELECT COUNT(*) FROM \"" + tableName + "\"", null);
            if (!resultSet.moveToFirst()) {
                return result;
            }
            if (resultSet.getLong(0) <= 0) {
                database.execSQL("DROP INDEX " + tableName + keyIndexSuffix);
                database.execSQL("DROP TABLE " + tableName);
                tableExistsCache.remove(tableName);

                result = true;
            }
        }
        catch (Exception e) {
            Logger.e(logTag, e);
        }
        finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }

        return result;
    }

    @Override
    public boolean deleteFromStorage(int objID, int instanceID, int resourceID) {

        // Clearing a resource writes an empty value through the single-resource write. The
        // instance row remains, and only this column is overwritten. This relies on typeMatches
        // accepting NONE for every resource type.
        P2MValue value = new P2MValue();

        return writeToStorage(objID, instanceID, resourceID, value);

    }

    /**
     * Deletes the instance row and then drops the table if that was its last row. False is
     * returned when the table or row does not exist or when the query or delete fails.
     */
    @Override
    public boolean deleteFromStorage(int objID, int instanceID) {

        boolean res = false;
        Cursor c = null;
        String tableName = objTablePrefix + objID;

        if (!tableExists(tableName)) {
            return res;
        }

        try {
            String queryString = "SELECT COUNT(*) FROM " + tableName + " WHERE id=?";
            c = database.rawQuery(queryString, new String[]{String.valueOf(instanceID)});
            if (c.moveToFirst() && c.getInt(0) != 0) {
                queryString = "DELETE FROM " + tableName + " WHERE id=?";
                database.execSQL(queryString, new String[]{String.valueOf(instanceID)});
            } else {
                return false;
            }

            // The return value of the drop is ignored, so a failed drop still reports the delete
            // as successful.
            dropObjectTableIfEmpty(objID);

            res = true;
        } catch (Exception e) {
            Logger.e(logTag, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return res;
    }

    /**
     * Lists the names of every index that sqlite_master records for this table. The result is
     * empty and immutable when there are none or when the query fails.
     */
    private List<String> listIndexNames(String tableName) {
        List<String> indexNames = Collections.emptyList();
        Cursor c = null;
        try {
            c = database.rawQuery("SELECT name FROM sqlite_master WHERE type == 'index' AND tbl_name == ?",
                                  new String[] { tableName });
            if (c.moveToFirst()) {
                indexNames = new ArrayList<String>(c.getCount());
                do {
                    indexNames.add(c.getString(0));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Logger.e(logTag, e);
        } finally {
            if (c != null)
                c.close();
        }

        return indexNames;
    }

    /**
     * Drops the listed indexes in order. The first failure stops the loop, so later indexes stay
     * in place and false is returned.
     */
    private boolean dropIndexes(String tableName) {
        boolean res = true;

        List<String> indexes = listIndexNames(tableName);
        try {
            for (String index : indexes) {
                database.execSQL("DROP INDEX " + index);
            }
        } catch (Exception e) {
            Logger.e(logTag, "Deleting index failed!");
            Logger.e(logTag, e);
            res = false;
        }

        return res;
    }

    /**
     * Same idea as dropKvTableIfEmpty, but an object table may carry any number of declared
     * indexes. They are found through listIndexNames rather than by a fixed name.
     */
    private boolean dropObjectTableIfEmpty(int objID)
    {
        Cursor c = null;
        String tableName = objTablePrefix + objID;
        boolean res = false;

        if (!tableExists(tableName)) {
            return res;
        }

        try {

            c = database.rawQuery("SELECT COUNT(*) FROM \"" + tableName + "\"", null);
            if (!c.moveToFirst()) {
                return res;
            }
            if (c.getLong(0) <= 0) {
                dropIndexes(tableName);
                database.execSQL("DROP TABLE " + tableName);
                tableExistsCache.remove(tableName);

                res = true;
            }
        }
        catch (Exception e) {
            Logger.e(logTag, e);
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return res;
    }


    @Override
    public boolean createInStorage(int objID, String key, P2MValue value)
    {
        // A key/value entry is created by the same upsert that writes it, so create and write
        // behave identically.
        return writeToStorage(objID, key, value);
    }

    @Override
    public boolean createInStorage(int objID, int instanceID, int resourceID, P2MValue value)
    {
        String tableName = objTablePrefix + objID;

        // Building the table here means the write that follows finds it and does not log the "use
        // createInStorage()" warning.
        if (!tableExists(tableName) && !createObjectTable(objID)) {
            return false;
        }
        return writeToStorage(objID, instanceID, resourceID, value);
    }

    @Override
    public boolean createInStorage(int objID, int instanceID, P2MObjInstanceValue value)
    {
        String tableName = objTablePrefix + objID;

        if (!tableExists(tableName) && !createObjectTable(objID)) {
            return false;
        }
        return writeToStorage(objID, instanceID, value);
    }

    @Override
    public boolean isQueryingSupported() {
        // Tells callers that doQuery can run conditions against the object tables.
        return true;
    }


    /*
        Column "id" contains instance ID.
        Resource columns are prefixed with (constant) resourceColumnPrefix.
    */
    @Override
    public Map<Integer, P2MObjInstanceValue>  doQuery(int objId, Set<Integer> resourceIdSet, String whereConditionRawSql) {

        // Returns instance values keyed by instance ID for the rows matching a raw WHERE clause. A
        // null resource set selects every column. For example, the set {1, 4} with "R1 > 5" gives
        // "SELECT id, R1, R4 FROM OBJ_7 WHERE R1 > 5", and the clause must use the R<id> column
        // names.
        String tableName = objTablePrefix + objId;

        if (!tableExists(tableName)) {
            return Collections.emptyMap();
        }

        Cursor c = null;

        IP2MObject object = objectRegistry.getObject(objId);
        Map<Integer, IP2MResource> resources;
        if (object != null) {
            resources = object.getResources();
        } else {
            resources = null;
        }

        try {
            StringBuilder queryBuilder = new StringBuilder(256);
            queryBuilder.append("SELECT ");

            if (resourceIdSet == null) {
                queryBuilder.append("*");
            } else {
                queryBuilder.append("id, ");
                for (Integer resId : resourceIdSet) {
                    queryBuilder.append(resourceColumnPrefix).append(resId).append(", ");
                }
                // Removes the trailing ", ". An empty set leaves "SELECT id", which returns
                // instances with no resources.
                queryBuilder.setLength(queryBuilder.length() - 2);
            }

            queryBuilder.append(" FROM ").append(objTablePrefix).append(objId);
            if (whereConditionRawSql != null) {
                // The condition is appended verbatim, so the caller is responsible for its SQL
                // syntax and quoting.
                queryBuilder.append(" WHERE ").append(whereConditionRawSql);
            }

            String queryString = queryBuilder.toString();
            c = database.rawQuery(queryString, null);
            if (c.getCount() <= 0)
                return Collections.emptyMap();

            Map<Integer, P2MObjInstanceValue> resultMap = new HashMap<Integer, P2MObjInstanceValue>();

            String[] columnNames = c.getColumnNames();
            int instanceIdColumnNum = -1;
            // One slot per result column: the resource ID parsed from an R<id> name, or -1 for id
            // and any column that does not parse.
            int[] resourceIdColumns = new int[c.getColumnCount()];
            Arrays.fill(resourceIdColumns, -1);

            if (columnNames != null) {
                for (int i = 0; i < columnNames.length; i++) {
                    if (instanceIdColumnNum == -1 && columnNames[i].equals("id")) {
                        instanceIdColumnNum = i;
                    } else if (columnNames[i].startsWith(resourceColumnPrefix)) {
                        try {
                            int resId = Integer.parseInt(columnNames[i].substring(resourceColumnPrefix.length()));
                            resourceIdColumns[i] = resId;
                        } catch (Exception e) {
                            Logger.e(logTag, e);
                        }
                    }
                }
            }
            if (instanceIdColumnNum < 0) {
                // This RuntimeException is not a SQLException, so it is not caught below and
                // reaches the caller.
                throw new RuntimeException("Result missing primary key column");
            }

            // A new cursor sits before the first row, so moveToNext visits every row, starting
            // with the first.
            while (c.moveToNext()) {
                P2MObjInstanceValue instanceData = new P2MObjInstanceValue();
                int curInstanceID;
                P2MValue value;
                int resourceId;

                curInstanceID = c.getInt(instanceIdColumnNum);

                for (int i = 0; i < c.getColumnCount(); i++) {
                    if (resourceIdColumns[i] >= 0) {
                        resourceId = resourceIdColumns[i];

                        IP2MResource resource = resources.get(resourceId);
                        // Columns whose resource is not registered on the object are skipped
                        // rather than decoded without a type.
                        if (resource == null) {
                            continue;
                        }
                        IP2MResourceDesc r = resource.getDesc();

                        value = readValueFromCursor(c, i, r.getType(), r.isMulti());

                        instanceData.resources.put(resourceId, value);
                    }
                }
                resultMap.put(curInstanceID, instanceData);
            }

            return resultMap;
        } catch (SQLException e) {
            Logger.e(logTag, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return Collections.emptyMap();
    }


    /**
     * Brings an existing object table in line with the object's current resources. Missing R<id>
     * columns are added, and indexes are rebuilt when their names or count differ. Columns are
     * only ever added, never dropped or retyped, so a removed resource keeps its column.
     */
    @Override
    public void onObjectUpdated(int objID) {

        String tableName = objTablePrefix + objID;
        Cursor c = null;

        if (!tableExists(tableName)) {
            return;
        }

        String command = String.format(Locale.US, "PRAGMA table_info(%s)", tableName);

        // Get list of existing columns in the table
        Set<String> oldColumns;
        try {
            c = database.rawQuery(command, null);

            if (!c.moveToFirst()) {
                Logger.w(logTag, "Getting Table info failed! Obj " + objID);
                return;
            }

            oldColumns = new HashSet<String>(c.getCount()*2);

            // Column 1 of table_info holds the column name
            do {
                // Existing column names are gathered into a set so each resource can be checked
                // against it.
                String columnName = c.getString(1);
                oldColumns.add(columnName);
            } while (c.moveToNext());

        }
        catch (Exception e) {
            Logger.e(logTag, e);
            return;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Loop through object resources to create list of new columns to add
        IP2MObject object = objectRegistry.getObject(objID);
        Map<Integer, IP2MResource> allResources = object.getResources();
        ArrayList<IP2MResource> newResources = new ArrayList<IP2MResource>();

        for (IP2MResource r : allResources.values()) {
            IP2MResourceDesc desc = r.getDesc();
            // Only R or RW resources
            if (desc.isReadable() || desc.isWritable()) {
                // The expected column name for this resource, using the same prefix as
                // createObjectTable.
                String key = resourceColumnPrefix + desc.getId();

                if (!oldColumns.contains(key)) {
                    newResources.add(r);
                }
            }
        }

        if (newResources.size() == 0) {
            // Test if expected indices exist
            List<IP2MDbIndex> expectedIndexes = object.getDbIndices();
            if (expectedIndexes == null) {
                expectedIndexes = Collections.emptyList();
            }
            List<String> actualIndexes = listIndexNames(tableName);
            boolean indexesMatch = true;
            // The match must be exact: the same count, and every expected "OBJ_<id>_<indexId>"
            // present. Any difference drops every index on the table and recreates them from the
            // definition.
            if (expectedIndexes.size() == actualIndexes.size()) {
                for (IP2MDbIndex index : expectedIndexes) {
                    String indexName = tableName + "_" + index.getId();
                    if (!actualIndexes.contains(indexName)) {
                        indexesMatch = false;
                        break;
                    }
                }
            } else {
                indexesMatch = false;
            }
            if (!indexesMatch) {
                dropIndexes(tableName);
                createIndexes(object);
            }

            // No new columns to add
            return;
        }


        // Drop old indexes
        dropIndexes(tableName);

        // Add new resources/columns, one ALTER TABLE statement per column
        for (IP2MResource r : newResources) {
            // One ALTER TABLE per new column, for example "ALTER TABLE OBJ_7 ADD R9 TEXT" for a
            // list resource. A failing column is logged and the remaining ones are still added.
            IP2MResourceDesc resourceDesc = r.getDesc();
            StringBuilder builder = new StringBuilder(128);
            builder.append("ALTER TABLE ").append(tableName).append(" ADD ")
                .append(resourceColumnPrefix).append(resourceDesc.getId())
                .append(" ")
                .append(sqlType(resourceDesc.getType(), resourceDesc.isMulti()));

            String recreateStatement = builder.toString();

            try {
                database.execSQL(recreateStatement);
            }
            catch (Exception e) {
                Logger.e(logTag, e);
            }
        }

        // Recreate indexes
        createIndexes(object);
    }

    @Override
    public IDbHelper getDbHelper() {
        // The helper comes from DbHelperImpl.create on each call rather than from a field of this
        // class.
        return DbHelperImpl.create();
    }

}
