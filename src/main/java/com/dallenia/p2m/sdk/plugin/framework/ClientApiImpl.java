/*
 * Implements the plugin API: it builds package-scoped intents for plugin activities, services and
 * broadcasts, routes queued activity starts through an ActivityQueue, and stores resource values
 * in SharedPreferences. Each object id has its own private preferences file named by that id, and
 * a resource's key is the P2MUri string of object, instance and resource. Multi-valued resources
 * are flattened into per-index keys "key/i" plus an element count under "key_SIZE". The
 * resource-level read and delete overloads look up the resource description in the core to get
 * type and multiplicity, then delegate to the string-keyed overloads. Database access and querying
 * are not offered.
 */
package com.dallenia.p2m.sdk.plugin.framework;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.dallenia.p2m.core.ICore;
import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MObjectValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.data.P2MValueType;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.framework.IClientUtils;
import com.dallenia.p2m.plugin.framework.IDbHelper;
import com.dallenia.p2m.plugin.framework.IP2MApi;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.intent.PluginIntents;
import com.dallenia.p2m.util.Logger;
import com.dallenia.p2m.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ClientApiImpl implements IP2MApi {
    private static final String TAG = "P2M_ClientApiImpl";

    public static final String ACTION_DELETE = "com.dallenia.p2m.sdk.plugin.intent.action.INTENT_ACTION_DELETE";
    public static final String ACTION_VIEW = "com.dallenia.p2m.sdk.plugin.intent.action.INTENT_ACTION_VIEW";

    /**
     * Appended to a list's key to hold its element count, which the read and delete paths use to
     * know how many "key/i" entries exist.
     */
    private static final String SIZE_SUFFIX = "_SIZE";
    
    private final Context context;
    private final P2MCore core;
    /**
     * One ClientUtilsImpl is returned to every caller of getUtils.
     */
    private final IClientUtils clientUtils = new ClientUtilsImpl();
    /**
     * Owned by this instance, so queueing only orders activities started through this
     * ClientApiImpl object.
     */
    private final ActivityQueue activityQueue;

    public ClientApiImpl(Context context, P2MCore core) {
        // The application context is kept instead of the caller's; activities started from a
        // non-activity context need FLAG_ACTIVITY_NEW_TASK, which the activity intent builders
        // set.
        this.context = context.getApplicationContext();
        this.core = core;
        activityQueue = new ActivityQueue();
    }

    @Override
    public void pluginServiceFinished(int id) {
        Logger.d(TAG, "pluginServiceFinished called");
        PluginServiceManager pluginServiceManager = PluginServiceManager.getInstance(context);
        pluginServiceManager.removeActivePluginService(context, id, false);
    }

    @Override
    public Intent getPluginActivityIntent(String action) {
        Intent intent = new Intent(PluginIntents.ACTION_GENERIC_PLUGIN_ACTIVITY);
        intent.putExtra("PluginActionActivity", action);
        // NEW_TASK is required because startActivity is called with the application context;
        // MULTIPLE_TASK together with it lets each launch open its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // Restricts delivery to components in this app's own package.
        intent.setPackage(getContext().getPackageName());
        return intent;
    }

    @Override
    public void startQueuedPluginActivity(Intent intent, String[] discardableExtras) {
        // Accepts only intents whose action is one of the three generic plugin activity actions,
        // the same actions the activity builders above use.
        if (!isSupportedAction(intent))
            throw new IllegalArgumentException("Action "+intent.getAction()+" not supported.");
        Logger.d(TAG, "startQueuedPluginActivity intent:"+intent.getAction());
        activityQueue.enqueueActivity(context, intent, discardableExtras);
    }

    @Override
    public void finishedQueuedPluginActivity(String action) {
        Logger.d(TAG, "finishedQueuedPluginActivity action:"+action);
        activityQueue.onActivityFinished(context, action);
    }

    @Override
    public Intent getPluginPortraitActivityIntent(String action) {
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
        // Broadcasts carry their action under "PluginAction", unlike the activity and service
        // intents, which use their own extra keys.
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

    /** Verify that intent is asking to start one of the plugin activities.
     */
    private static boolean isSupportedAction(Intent intent) {
        return Arrays.asList(PluginIntents.ACTION_GENERIC_PLUGIN_ACTIVITY,
                PluginIntents.ACTION_GENERIC_PLUGIN_PORTRAIT_ACTIVITY,
                PluginIntents.ACTION_GENERIC_PLUGIN_DIALOG_ACTIVITY)
                .contains(intent.getAction());
    }
    
    @Override
    public Bundle callPlugin(Intent pluginIntent) {
        return CallbackDispatcher.dispatchIntent(context, pluginIntent);
    }

    @Override
    public IClientUtils getUtils() {
        return clientUtils;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public ICore getObjectCore() {
        return core;
    }

    @Override
    public P2MValue readFromStorage(int objectId, String id, P2MValueType type) {
        Objects.requireNonNull(id);
        Objects.requireNonNull(type);
        
        // The file name is the object id, so every read, write and delete for one object works on
        // the same file.
        SharedPreferences sp = context.getSharedPreferences(String.valueOf(objectId), Context.MODE_PRIVATE);

        P2MValue ret;
        
        if (type.isMultiType()) {
            // A missing count reads as 0, which yields an empty list rather than an empty value.
            int size = sp.getInt(id + SIZE_SUFFIX, 0);
            List<P2MValue> array = new ArrayList<>(size);
            // Each element is read as a single value of the list's element type under "id/i".
            P2MValueType singleType = P2MValueType.forSingle(type.getType());
            for (int i = 0; i < size; i++) {
                P2MValue v = readFromStorage(objectId, id + "/" + i, singleType);
                // A missing element comes back from the single-value branch as an empty P2MValue
                // and is stored as null, which keeps positions: a count of 3 with only "id/1"
                // present gives [null, v1, null].
                if (v != null && !v.isEmpty())
                    array.add(v);
                else // "forget" empty objects by adding a null element
                    array.add(null);
            }
            ret = new P2MValue(array, type.getType());
            
        } else {
            // The contains check means the getter defaults below are never used; an absent key
            // gives an empty P2MValue instead of 0, false or "".
            if (sp.contains(id)) {
                switch (type.getType()) {
                case STRING:
                    ret = new P2MValue(sp.getString(id, ""));
                    break;
                case INTEGER:
                    ret = new P2MValue(sp.getInt(id, 0));
                    break;
                case FLOAT:
                    // Floats are stored as 32-bit floats; writeValue narrows the double, so
                    // precision beyond float is not kept.
                    ret = new P2MValue(sp.getFloat(id, 0));
                    break;
                case BOOLEAN:
                    ret = new P2MValue(sp.getBoolean(id, false));
                    break;
                case TIME:
                    // TIME is stored as epoch milliseconds in a long.
                    ret = new P2MValue(new Date(sp.getLong(id, 0)));
                    break;
                case OPAQUE:
                    // Decodes with NO_WRAP, the same flag writeValue encodes with.
                    ret = new P2MValue(Base64.decode(sp.getString(id, null), Base64.NO_WRAP));
                    break;
                case NONE:
                    throw new IllegalArgumentException("Cannot read a value of type NONE from storage");
                default:
                    throw new IllegalArgumentException("readFromStorage() encountered unrecognized type of value: " + type);
                }
            } else {
                ret = new P2MValue();
            }
        }
        
        return ret;
    }
    
    @Override
    public P2MValue readFromStorage(int objectId, int instanceId, int resourceId) {
        // Type and multiplicity come from the resource description registered in the core, so the
        // caller supplies only ids.
        IP2MResource resource = core.getObject(objectId).getResources().get(resourceId);
        IP2MResourceDesc resdesc = resource.getDesc();
        
        String id = new P2MUri(objectId, instanceId, resourceId).toString();
        P2MValueType type = new P2MValueType(resdesc.getType(), resdesc.isMulti());
        return readFromStorage(objectId, id, type);
    }

    @Override
    public P2MObjInstanceValue readFromStorage(int objectId, int instanceId) {
        IP2MObject object = core.getObject(objectId);
        return readInstance(object, instanceId);
    }

    @Override
    public P2MObjectValue readFromStorage(int objectId) {
        IP2MObject object = core.getObject(objectId);
                
        P2MObjectValue objectValue = new P2MObjectValue();

        // Each instance the object's operations report is read, and the result is keyed by
        // instance id.
        for (int instanceId: object.getOperations().getInstances()) {
            P2MObjInstanceValue instanceValue = readInstance(object, instanceId);
            objectValue.instances.put(instanceId, instanceValue);
        }
        
        return objectValue;
    }
    
    private P2MObjInstanceValue readInstance(IP2MObject object, int instanceId) {
        int objectId = object.getId();
        P2MObjInstanceValue instanceValue = new P2MObjInstanceValue();
        for (IP2MResource resource : object.getResources().values()) {
            IP2MResourceDesc resdesc = resource.getDesc();
            // Resources that are not readable are left out of the instance map entirely rather
            // than stored as empty values.
            if (resdesc.isReadable()) {
                int id = resdesc.getId();
                String key = new P2MUri(objectId, instanceId, id).toString();
                P2MValueType type = new P2MValueType(resdesc.getType(), resdesc.isMulti());
                
                P2MValue value = readFromStorage(objectId, key, type);
                instanceValue.resources.put(id, value);
            }
        }
        return instanceValue;
    }
    
    @Override
    public boolean writeToStorage(int objectId, String id, P2MValue value) {
        SharedPreferences sp = context.getSharedPreferences(String.valueOf(objectId), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        writeValue(id, value, editor);
        // commit writes synchronously, and its success flag is passed back to the caller.
        return editor.commit();
    }

    /**
     * Lists recurse per item under id + "/" + i; null items are not written and their keys are
     * removed, so they read back as empty.
     */
    private void writeValue(String id, P2MValue value, SharedPreferences.Editor editor) {
        Objects.requireNonNull(id);
        Objects.requireNonNull(value);
        
        // A list is written element by element under "id/i", followed by its count.
        if (value.isMulti()) {
            List<P2MValue> array = value.asList();
            int size = array.size();
            for (int i = 0; i < size; i++) {
                P2MValue item = array.get(i);
                
                if (item != null) {// "forget" empty objects by not writing them at all
                    writeValue(id + "/" + i, item, editor);
                } else {
                    // Null elements have their key removed: writing [a, null] over a stored [x, y]
                    // removes "id/1", so it reads back as [a, null].
                    editor.remove(id + "/" + i);
                }
            }
            // The count is stored as an INTEGER through the single-value branch under "id_SIZE".
            writeValue(id + SIZE_SUFFIX, new P2MValue(size), editor);
        } else { // single values
            switch (value.getType()) {
            case STRING:
                editor.putString(id, value.asString());
                break;
            case INTEGER:
                editor.putInt(id, value.asInteger());
                break;
            case FLOAT:
                // Narrowed to float to match the getFloat read.
                editor.putFloat(id, (float) value.asDouble());
                break;
            case BOOLEAN:
                editor.putBoolean(id, value.asBoolean());
                break;
            case TIME:
                editor.putLong(id, value.asDate().getTime());
                break;
            case OPAQUE:
                editor.putString(id,
                        Base64.encodeToString(value.asOpaque(), Base64.NO_WRAP));
                break;
            case NONE:
                throw new IllegalArgumentException("Cannot write a value of type NONE into storage");
            default:
                throw new IllegalArgumentException("writeValueToStorage(): Unsupported type: " 
                        + value.getType() + ", value: " + value);
            }
        }
    }
    
    @Override
    public boolean writeToStorage(int objectId, int instanceId, int resourceId, P2MValue value) {
        String id = new P2MUri(objectId, instanceId, resourceId).toString();
        return writeToStorage(objectId, id, value);
    }
    
    @Override
    public boolean writeToStorage(int objectId, int instanceId, P2MObjInstanceValue instanceValue) {
        SharedPreferences sp = context.getSharedPreferences(String.valueOf(objectId), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        
        // Only resources present in the map are written; other stored resources of the instance
        // are left as they are.
        Map<Integer, P2MValue> resources = instanceValue.resources;

        for (Map.Entry<Integer, P2MValue> e: resources.entrySet()) {
            int id = e.getKey();
            P2MValue value = e.getValue();
            
            String key = new P2MUri(objectId, instanceId, id).toString();

            // All resources share one editor, so the whole instance is persisted by a single
            // commit.
            writeValue(key, value, editor);
        }

        return editor.commit();
    }

    @Override
    public boolean deleteFromStorage(int objectId, String id, boolean multi) {
        SharedPreferences sp = context.getSharedPreferences(String.valueOf(objectId), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        
        // For lists, the stored count decides which "id/i" keys are removed, then the count key
        // itself goes; a single value removes just its key.
        if (multi) {
            String sizeKey = id + SIZE_SUFFIX;
            int size = sp.getInt(sizeKey, 0);
            for (int i = 0; i < size; i++) {
                editor.remove(id + "/" + i);
            }
            editor.remove(sizeKey);
        } else {
            editor.remove(id);
        }
        
        return editor.commit();
    }
    
    @Override
    public boolean deleteFromStorage(int objectId, int instanceId, int resourceId) {
        IP2MResource resource = core.getObject(objectId).getResources().get(resourceId);
        IP2MResourceDesc resdesc = resource.getDesc();
        
        String id = new P2MUri(objectId, instanceId, resourceId).toString();
        boolean multi = resdesc.isMulti();
        return deleteFromStorage(objectId, id, multi);
    }

    @Override
    public boolean deleteFromStorage(int objectId, int instanceId) {
        
        // Every key of this object's file that starts with the instance's URI is removed, which
        // also covers list element keys and "_SIZE" count keys.
        String keyPrefix = new P2MUri(objectId, instanceId).toString();

        SharedPreferences sp = context.getSharedPreferences(String.valueOf(objectId), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        Map<String, ?> all = sp.getAll();
        for (String key : all.keySet()) {
            if (key.startsWith(keyPrefix)) {
                editor.remove(key);
            }
        }

        return editor.commit();
    }
    
    @Override
    public boolean createInStorage(int objectId, String id, P2MValue value) {
        // Creating is the same as writing; no check is made for an existing value.
        return writeToStorage(objectId, id, value);
    }

    @Override
    public boolean createInStorage(int objectId, int instanceId, int resourceId, P2MValue value) {
        return writeToStorage(objectId, instanceId, resourceId, value);
    }

    @Override
    public boolean createInStorage(int objectId, int instanceId, P2MObjInstanceValue instanceValue) {
        return writeToStorage(objectId, instanceId, instanceValue);
    }
    
    @Override
    public IDbHelper getDbHelper() {
        // DB operations are not supported
        return null;
    }
    
    @Override
    public boolean isQueryingSupported() {
        return false;
    }
    
    @Override
    public Map<Integer, P2MObjInstanceValue> doQuery(int objectId, Set<Integer> resourceIdSet,
            String whereConditionRawSql) {
        // isQueryingSupported returns false, so callers are expected to check it before calling
        // this.
        throw new UnsupportedOperationException("Querying is not supported");
    }

    @Override
    public void onObjectUpdated(int objectId) {
        // no need to do anything
    }
}
