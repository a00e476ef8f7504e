/*
 * Converts between the P2M value model (objects, instances, resource values and notifications) and
 * SenML-style JSON wrapped in AndroidJSONValue. Encoders flatten a value tree into a JSONObject
 * whose "e" array holds one entry per leaf value. Each entry has a slash-joined integer path in
 * "n" and a string in "v", "sv" or "bv", with "bt"/"t" carrying times in seconds; a single-valued
 * resource is instead a bare JSON string. Decoders walk the "e" entries and check each name
 * against the path built so far, descending object id → instance id → resource id → multi-value
 * index. Value types come from resource descriptors, or are inferred from the fields when no
 * descriptors are given. JSONException and malformed input both surface as
 * IllegalArgumentException.
 */
package com.dallenia.p2m.sdk.transport.json;

import android.util.Base64;

import com.dallenia.p2m.core.data.P2MInstanceNotification;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MObjectValue;
import com.dallenia.p2m.core.data.P2MResourceNotification;
import com.dallenia.p2m.core.data.P2MResourceNotificationItem;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.IP2MResourceDesc;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.sdk.optional.Option;
import com.dallenia.p2m.util.Objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so calls share no state and need no particular order.
 */
public class SenmlJsonCodec {

    /**
     * Names are instance id then resource id, e.g. instance 0 resource 5 gives "0/5", and a
     * multi-value index adds a third segment such as "0/5/1". One descriptor map keyed by resource
     * id serves every instance; any resource id missing from it makes writeResources throw. The
     * result is {"e":[...]} with no "bt".
     */
    public static AndroidJSONValue encodeObject(Map<Integer, IP2MResourceDesc> descriptors, P2MObjectValue obj) {
        Objects.requireNonNull(descriptors);
        Objects.requireNonNull(obj);

        try {
            JSONArray array = new JSONArray();
            // Starting from an empty path makes joinPath emit the bare instance id with no leading
            // slash.
            writeInstances(array, "", descriptors, obj);

            JSONObject result = new JSONObject();
            result.put("e", array);
            return new AndroidJSONValue(result);
        } catch (JSONException ex) {
            // JSONException is checked, so it is rethrown unchecked to keep the public signature
            // free of it.
            throw new IllegalArgumentException("JSON problem", ex);
        }
    }

    /**
     * Same shape as encodeObject, but names start at the resource id, e.g. "5" or "5/1".
     */
    public static AndroidJSONValue encodeObjectInstance(Map<Integer, IP2MResourceDesc> descriptors, P2MObjInstanceValue obj) {
        Objects.requireNonNull(descriptors);
        Objects.requireNonNull(obj);

        try {
            JSONArray array = new JSONArray();
            writeResources(array, "", descriptors, obj);

            JSONObject result = new JSONObject();
            result.put("e", array);
            return new AndroidJSONValue(result);
        } catch (JSONException ex) {
            throw new IllegalArgumentException("JSON problem", ex);
        }
    }

    /**
     * Adds a "bt" to the object built by encodeObjectInstance; the entries get no "t", so every
     * resource shares that one time. The timestamp is in milliseconds and is cut to whole seconds,
     * e.g. 12345 gives "12".
     */
    public static AndroidJSONValue encodeInstanceNotification(Map<Integer, IP2MResourceDesc> descriptors, P2MInstanceNotification obj) {
        Objects.requireNonNull(descriptors);
        Objects.requireNonNull(obj);

        AndroidJSONValue jsonV = encodeObjectInstance(descriptors, obj.instance);
        // The put below changes this object in place, so the jsonV returned at the end already
        // holds "bt".
        JSONObject jsonO = jsonV.getJsonObject();
        try {
            jsonO.put("bt", Long.toString(obj.timestamp / 1000));
        }
        catch (JSONException ex) {
            throw new IllegalArgumentException("JSON problem", ex);
        }
        return jsonV;
    }

    /**
     * Names are relative to the resource itself: "" for a single-valued resource, "0", "1"… for
     * multi-value indexes. Several items become one "e" list with a shared "bt"; a lone item goes
     * through encodeResourceValue instead.
     */
    public static AndroidJSONValue encodeResourceNotification(IP2MResourceDesc resource, P2MResourceNotification notification) {
        Objects.requireNonNull(resource);
        Objects.requireNonNull(notification);

        if (notification.items.isEmpty()) {
            throw new IllegalArgumentException("Invalid resource notification with 0 items");
        }
        AndroidJSONValue result;
        if (notification.items.size() > 1) {
            // Several items: each entry carries its time relative to the base time.
            try {
                // Taken once before the loop so every item's offset uses the same reference; e.g.
                // base 100 s and an item at 95000 ms gives "t" of "-5".
                long baseTime = new Date().getTime() / 1000;
                JSONArray array = new JSONArray();
                for (P2MResourceNotificationItem item : notification.items) {
                    // For a multi-value resource one item yields one entry per non-empty index,
                    // and all of them carry that item's same "t".
                    writeResourceValue(array, "", resource, item.value, Option.of(Long.valueOf(item.timestamp / 1000 - baseTime)));
                }
                JSONObject json = new JSONObject();
                json.put("e", array);
                json.put("bt", Long.toString(baseTime));
                result = new AndroidJSONValue(json);
            } catch (JSONException ex) {
                throw new IllegalArgumentException("JSON problem", ex);
            }
        } else {
            P2MResourceNotificationItem item = notification.items.get(0);
            result = encodeResourceValue(resource, item.value);
            // A single-valued resource encodes as a bare string that cannot hold a field, so its
            // timestamp is only written when the result is an object (multi-value form).
            if (result.isJsonObject()) {
                JSONObject json = result.getJsonObject();
                try {
                    json.put("bt", Long.toString(item.timestamp / 1000));
                } catch (JSONException ex) {
                    throw new IllegalArgumentException("JSON problem", ex);
                }
            }
        }
        return result;
    }

    /**
     * Multi-ness and type both come from the descriptor, so the value must match what it declares.
     */
    public static AndroidJSONValue encodeResourceValue(IP2MResourceDesc resource, P2MValue obj) {
        Objects.requireNonNull(resource);
        Objects.requireNonNull(obj);

        return encodeValue(resource.isMulti(), resource.getType(), obj);
    }

    /**
     * The multi form is {"e":[{"n":"0",...},...]} with names that are just indexes, since the path
     * starts empty. The single form is a bare JSON string and is formatted from the value's own
     * getType(), not from valueType.
     */
    public static AndroidJSONValue encodeValue(boolean isMulti, P2MType valueType, P2MValue obj) {
        Objects.requireNonNull(valueType);
        Objects.requireNonNull(obj);

        try {
            if (isMulti) {
                JSONArray array = new JSONArray();
                writeMultiValues(array, "", valueType, obj, Option.none());

                JSONObject result = new JSONObject();
                result.put("e", array);
                return new AndroidJSONValue(result);
            } else {
                return encodeSingleValue(obj);
            }
        } catch (JSONException ex) {
            throw new IllegalArgumentException("JSON problem", ex);
        }
    }

    /**
     * Every type becomes a JSON string, numbers and booleans included; NONE yields an
     * AndroidJSONValue from the no-argument constructor. A type not listed here throws.
     */
    private static AndroidJSONValue encodeSingleValue(P2MValue obj) {
        AndroidJSONValue result;
        switch (obj.getType()) {
            case STRING:
                result = new AndroidJSONValue(obj.asString());
                break;
            case INTEGER:
                result = new AndroidJSONValue(Integer.toString(obj.asInteger()));
                break;
            case BOOLEAN:
                result = new AndroidJSONValue(obj.toString());
                break;
            case FLOAT:
                result = new AndroidJSONValue(obj.toString());
                break;
            case TIME:
                // Milliseconds are truncated to whole seconds, e.g. 12999 gives "12".
                result = new AndroidJSONValue(Long.toString(obj.asDate().getTime() / 1000));
                break;
            case OPAQUE:
                // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the
                // string.
                result = new AndroidJSONValue(Base64.encodeToString(obj.asOpaque(), Base64.NO_WRAP));
                break;
            case NONE:
                result = new AndroidJSONValue();
                break;
            default:
                throw new IllegalArgumentException("Invalid single data type");
        }
        return result;
    }

    /**
     * decodeObjectInstance runs first and rejects anything that is not an object with an "e"
     * array, so getJsonObject below has an object. A missing "bt" gives 0. The number is stored as
     * read, with no scaling of its units.
     */
    public static P2MInstanceNotification decodeInstanceNotification(Map<Integer, IP2MResourceDesc> descriptors, AndroidJSONValue data) {
        Objects.requireNonNull(descriptors);
        Objects.requireNonNull(data);

        P2MInstanceNotification notification = new P2MInstanceNotification();

        notification.instance = decodeObjectInstance(descriptors, data);
        notification.timestamp = data.getJsonObject().optLong("bt", 0);
        return notification;
    }

    /**
     * Accepts both encoder shapes: an object with "e" (and optional "bt") whose entries become
     * timed items, or a bare scalar string that becomes one item.
     */
    public static P2MResourceNotification decodeResourceNotification(IP2MResourceDesc resource, AndroidJSONValue data) {
        Objects.requireNonNull(resource);
        Objects.requireNonNull(data);

        P2MResourceNotification notification = new P2MResourceNotification();

        if (data.isJsonObject()) {
            JSONObject json = data.getJsonObject();
            JSONArray array = json.optJSONArray("e");
            if (array == null) {
                throw new IllegalArgumentException("Invalid SENML JSON - missing 'e'");
            }
            // With no "bt" the base is 0, so each entry's "t" is taken as an absolute time.
            long baseTime = json.optLong("bt", 0);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    throw new IllegalArgumentException("Invalid SENML JSON - item is not JSONObject");
                }
                // Names are matched against an empty path, as encodeResourceNotification writes
                // them.
                readResourceNotificationItem(item, "", resource, notification, baseTime);
            }
        } else {
            // A bare value carries no names or times, so it is parsed by the descriptor's type
            // alone.
            P2MValue singleValue = parseValue(resource.getType(), data);
            if (resource.isMulti()) {
                ArrayList<P2MValue> list = new ArrayList<>();
                list.add(singleValue);
                // A multi-value resource given a bare value gets a one-element list, so the value
                // sits at index 0.
                singleValue = new P2MValue(list, resource.getType());
            }
            P2MResourceNotificationItem item = new P2MResourceNotificationItem();
            item.value = singleValue;
            // The current time in seconds stands in, since a bare value has no time of its own.
            item.timestamp = new Date().getTime() / 1000;
            notification.items.add(item);
        }
        return notification;
    }

    /**
     * Entries for the same instance id merge into one instance, in any order. A resource id that
     * is missing from descriptors throws.
     */
    public static P2MObjectValue decodeObject(Map<Integer, IP2MResourceDesc> descriptors, AndroidJSONValue data) {
        Objects.requireNonNull(descriptors);
        Objects.requireNonNull(data);

        if (!data.isJsonObject()) {
            throw new IllegalArgumentException("Invalid SENML JSON");
        }
        JSONArray array = data.getJsonObject().optJSONArray("e");
        if (array == null) {
            throw new IllegalArgumentException("Invalid SENML JSON - missing 'e'");
        }
        P2MObjectValue result = new P2MObjectValue();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                throw new IllegalArgumentException("Invalid SENML JSON - item is not JSONObject");
            }
            readInstance(item, "", descriptors, result);
        }
        return result;
    }

    /**
     * With null descriptors, each resource's type is inferred from its value field, and it is
     * multi-valued when its name has an index segment.
     */
    public static P2MObjectValue decodeObject(AndroidJSONValue data) {
        Objects.requireNonNull(data);

        if (!data.isJsonObject()) {
            throw new IllegalArgumentException("Invalid SENML JSON");
        }
        JSONArray array = data.getJsonObject().optJSONArray("e");
        if (array == null) {
            throw new IllegalArgumentException("Invalid SENML JSON - missing 'e'");
        }
        P2MObjectValue result = new P2MObjectValue();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                throw new IllegalArgumentException("Invalid SENML JSON - item is not JSONObject");
            }
            readInstance(item, "", null, result);
        }
        return result;
    }

    /**
     * Entry names start at the resource id, e.g. "5" or "5/0"; a resource id that is missing from
     * descriptors throws.
     */
    public static P2MObjInstanceValue decodeObjectInstance(Map<Integer, IP2MResourceDesc> descriptors, AndroidJSONValue data) {
        Objects.requireNonNull(descriptors);
        Objects.requireNonNull(data);

        if (!data.isJsonObject()) {
            throw new IllegalArgumentException("Invalid SENML JSON");
        }
        JSONArray array = data.getJsonObject().optJSONArray("e");
        if (array == null) {
            throw new IllegalArgumentException("Invalid SENML JSON - missing 'e'");
        }
        P2MObjInstanceValue result = new P2MObjInstanceValue();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                throw new IllegalArgumentException("Invalid SENML JSON - item is not JSONObject");
            }
            readResource(item, "", descriptors, result);
        }
        return result;
    }

    /**
     * As the descriptor overload, but with types inferred per entry and multi-ness taken from the
     * name's index segment.
     */
    public static P2MObjInstanceValue decodeObjectInstance(AndroidJSONValue data) {
        Objects.requireNonNull(data);

        if (!data.isJsonObject()) {
            throw new IllegalArgumentException("Invalid SENML JSON");
        }
        JSONArray array = data.getJsonObject().optJSONArray("e");
        if (array == null) {
            throw new IllegalArgumentException("Invalid SENML JSON - missing 'e'");
        }
        P2MObjInstanceValue result = new P2MObjInstanceValue();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                throw new IllegalArgumentException("Invalid SENML JSON - item is not JSONObject");
            }
            readResource(item, "", null, result);
        }
        return result;
    }

    /**
     * Only the descriptor is checked here; decodeValue checks data.
     */
    public static P2MValue decodeResourceValue(IP2MResourceDesc resource, AndroidJSONValue data) {
        Objects.requireNonNull(resource);
        return decodeValue(resource.isMulti(), resource.getType(), data);
    }

    /**
     * In the multi form each entry name is an index placed by readMultiValueItem, so names "0" and
     * "2" give [v0, null, v2], and an empty name counts as index 0. The single form parses a bare
     * string by valueType.
     */
    public static P2MValue decodeValue(boolean isMulti, P2MType valueType, AndroidJSONValue data) {
        Objects.requireNonNull(valueType);
        Objects.requireNonNull(data);

        P2MValue result;
        if (isMulti) {
            if (!data.isJsonObject()) {
                throw new IllegalArgumentException("Invalid SENML JSON");
            }
            JSONObject json = data.getJsonObject();
            JSONArray array = json.optJSONArray("e");
            if (array == null) {
                throw new IllegalArgumentException("Invalid SENML JSON - missing 'e'");
            }
            ArrayList<P2MValue> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    throw new IllegalArgumentException("Invalid SENML JSON - item is not JSONObject");
                }
                readMultiValueItem(item, "", valueType, list);
            }
            result = new P2MValue(list, valueType);
        } else {
            result = parseValue(valueType, data);
        }
        return result;
    }

    /**
     * With no type information, the object form is read as a STRING list, so every entry must
     * carry "sv", since the STRING case in parseValueFromObject requires it. A bare scalar is kept
     * as text without conversion.
     */
    public static P2MValue decodeAnyValue(AndroidJSONValue data) {
        Objects.requireNonNull(data);

        P2MValue result;
        if (data.isJsonObject()) {
            // Multi-value, a.k.a. JSON object with 'e' array
            if (!data.isJsonObject()) {
                throw new IllegalArgumentException("Invalid SENML JSON");
            }
            JSONObject json = data.getJsonObject();
            JSONArray array = json.optJSONArray("e");
            if (array == null) {
                throw new IllegalArgumentException("Invalid SENML JSON - missing 'e'");
            }
            ArrayList<P2MValue> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    throw new IllegalArgumentException("Invalid SENML JSON - item is not JSONObject");
                }
                readMultiValueItem(item, "", P2MType.STRING, list);
            }
            // The list's type is fixed to STRING whatever the entries held.
            result = new P2MValue(list, P2MType.STRING);
        } else {
            // Single scalar value
            result = parseStringValue(data);
        }
        return result;
    }

    // ------------------------------------------------------------------------------------------------------------

    private static String joinPath(String base, int subPathAsInt) {
        // E.g. joinPath("", 3) gives "3" and joinPath("3", 5) gives "3/5".
        return base.isEmpty()                                               // If path is empty, just the number...
            ? Integer.toString(subPathAsInt)
            : base + "/" + Integer.toString(subPathAsInt)                   // ...otherwise, join with slash
        ;
    }

    /// It is an error if the path is empty.
    ///
    /// Returns the leading integer from "123" and "123/45" alike.
    private static int parseIdSegment(String idString) {
        // A segment that is not an integer throws NumberFormatException, which is itself an
        // IllegalArgumentException, so callers see one failure type.
        if (idString.isEmpty()) throw new IllegalArgumentException("Invalid SENML JSON - name does not match path");

        final int idx = idString.indexOf('/');
        // Only the text up to the first slash is kept, so "5/2" gives 5.
        idString = ( idx!=-1 )  ?  idString.substring(0,idx)  :  idString;

        return Integer.parseInt(idString);
    }

    /// Verifies that the path starts with the given prefix and returns the remaining portion without leading slash.
    /// Throws if the path doesn't start with prefix.
    ///
    /// Example: if prefix="a/b/c" and path is "a/b/c/x/y/z", returns "x/y/z".
    ///
    /// Returns an empty string if the paths are identical.
    private static String stripPathPrefix(String prefix, String path) {
        // An empty prefix returns the path unchanged. The slash check makes matching segment-wise:
        // prefix "3" with "3/5" gives "5", while "35" throws because its next character is '5',
        // not '/'.
        if( ! prefix.isEmpty() ) { // If we have a non-empty prefix...
            final int prefixLen = prefix.length();
            if( prefixLen>path.length() ) {
                throw new IllegalArgumentException("Invalid SENML JSON - name does not match path");
            }
            if( prefixLen==path.length() ) {
                if( ! path.equals(prefix) ) throw new IllegalArgumentException("Invalid SENML JSON - name does not match path");
                path = "";
            } else {
                if( path.charAt(prefixLen) != '/' ) throw new IllegalArgumentException("Invalid SENML JSON - name does not match path");
                path = path.substring(prefixLen + 1);
            }
        }
        return path;
    }

    // ------------------------------------------------------------------------------------------------------------

    private static void writeInstances(JSONArray list, String path, Map<Integer, IP2MResourceDesc> descriptors, P2MObjectValue obj) throws JSONException {
        // Instances are written in the map's iteration order, each with its id as the first path
        // segment.
        for (Map.Entry<Integer, P2MObjInstanceValue> entry : obj.instances.entrySet()) {
            int key = entry.getKey();
            P2MObjInstanceValue value = entry.getValue();
            String objPath = joinPath(path, key);
            writeResources(list, objPath, descriptors, value);
        }
    }

    private static void writeResources(JSONArray list, String path, Map<Integer, IP2MResourceDesc> descriptors, P2MObjInstanceValue obj) throws JSONException {
        for (Map.Entry<Integer, P2MValue> entry : obj.resources.entrySet()) {
            int key = entry.getKey();
            P2MValue value = entry.getValue();
            // Lookup is by resource id only, so the same descriptors apply to every instance.
            IP2MResourceDesc resource = descriptors.get(key);
            if (resource == null) {
                throw new IllegalArgumentException("Unknown resource ID: " + key);
            }
            // Option.none() means these entries get no "t" field.
            writeResourceValue(list, joinPath(path, key), resource, value, Option.none());
        }
    }

    /**
     * The descriptor, not the value, decides between list and scalar encoding.
     */
    private static void writeResourceValue(JSONArray list, String name, IP2MResourceDesc resource, P2MValue value, Option<Long> optTime) throws JSONException {
        if (resource.isMulti()) {
            writeMultiValues(list, name, resource.getType(), value, optTime);
        } else {
            writeSingleValue(list, name, resource.getType(), value, optTime);
        }
    }

    /// One multi-value entry is a JSONObject.
    /// Entries, one per non-empty index, are stored in JSONArray.
    private static void writeMultiValues(JSONArray list, String path, P2MType type, P2MValue value, Option<Long> optTime) throws JSONException {
        // The value must be list-backed for a multi-value resource.
        List<P2MValue> valueList = value.asList();
        for (int i = 0; i < valueList.size(); i++) {
            P2MValue item = valueList.get(i);
            // Skipped slots still use up their index, so positions survive: [a, null, c] at path
            // "p" gives names "p/0" and "p/2", and decoding pads the gap back with null.
            if ((item == null) || item.isEmpty()) {
                // Skip non-existent values
                continue;
            }

            JSONObject result = new JSONObject();
            // The index is always appended, so a multi-value entry's name is never equal to the
            // bare resource path.
            result.put("n", joinPath(path, i));
            writeValueField(result, type, item);
            if (optTime.isDefined()) {
                // The offset is written as the text of a Long, e.g. "-5".
                result.put("t", optTime.get().toString());
            }
            list.put(result);
        }
    }

    /// A single-value entry is a JSONObject.
    /// Entry is stored in JSONArray.
    private static void writeSingleValue(JSONArray list, String path, P2MType type, P2MValue value, Option<Long> optTime) throws JSONException {
        // An empty value produces no entry at all, so after decoding that resource is simply
        // absent.
        if (!value.isEmpty()) {
            JSONObject result = new JSONObject();
            result.put("n", path);
            writeValueField(result, type, value);
            if (optTime.isDefined()) {
                result.put("t", optTime.get().toString());
            }
            list.put(result);
        }
    }

    ///  Reads a single instance, in read/notif mode.
    ///
    /// An instance that already exists is reused.
    /// Reading continues, possibly overwriting existing values.
    ///
    /// If it encounters a resource definition that isn't in the descriptors, it throws an exception.
    ///
    // string  path: Prefix for this decoding session if it's just a portion. Empty string if not an arbitrary node.
    // Map<Integer,IP2MResourceDesc>  descriptors: If null, value types are inferred from the items.
    private static void readInstance(JSONObject item, String path, Map<Integer, IP2MResourceDesc> descriptors, P2MObjectValue result) {
        // Path and entry ID.
        final String name = item.optString("n", null);
        // Every entry must be named; optString with a null fallback distinguishes a missing "n"
        // from an empty one.
        if (name == null) {
            throw new IllegalArgumentException("Invalid SENML JSON - missing 'n'");
        }
        // With the empty top-level path this is the full name, e.g. "1/5/0".
        final String pathAfter = stripPathPrefix(path, name);
        // For "1/5/0" the instance id is 1, and the path passed down becomes "1", so readResource
        // strips it and sees "5/0".
        final int id = parseIdSegment(pathAfter);

        // Update full path after parsing id.
        path = joinPath(path, id);

        // Get the instance or init it if needed.
        P2MObjInstanceValue instance = result.instances.get(id);
        // Entries for one instance may be spread through the array; all of them land in the same
        // P2MObjInstanceValue.
        if( instance == null ) {
            instance = new P2MObjInstanceValue();
            result.instances.put(id, instance);
        }

        readResource(item, path, descriptors, instance);
    }

    ///  Reads a single resource, in read/notif mode.
    ///
    /// A single-value resource that already exists is overwritten.
    ///
    ///  If it encounters a resource definition that isn't in the descriptors, it throws an exception.
    ///
    // string  path: Prefix for this decoding session if it's just a portion. Empty string if not an arbitrary node.
    // Map<Integer,IP2MResourceDesc>  descriptors: If null, value types are inferred from the items.
    private static void readResource(JSONObject item, String path, Map<Integer, IP2MResourceDesc> descriptors, P2MObjInstanceValue result) {
        // Path and resource ID.
        final String name = item.optString("n", null);
        if (name == null) {
            throw new IllegalArgumentException("Invalid SENML JSON - missing 'n'");
        }
        // E.g. path "1" with name "1/5/0" leaves "5/0", so id is 5 and the path becomes "1/5" for
        // the value readers.
        final String pathAfter = stripPathPrefix(path, name);
        final int id = parseIdSegment(pathAfter);

        // Update full path after parsing id.
        path = joinPath(path, id);

        // A null type makes parseValueFromObject infer each value from its fields.
        P2MType resourceType  = null;
        boolean resourceIsMulti = false;

        // Fetched before the branch so later entries of a multi-value resource extend the list
        // begun by earlier ones.
        P2MValue existing = result.resources.get(id);

        if( descriptors != null ) {
            // Verify a descriptor is in place and get multi-ness.
            final IP2MResourceDesc resourceDesc = descriptors.get(id);
            if (resourceDesc == null) {
                throw new IllegalArgumentException("Unknown resource ID: " + id);
            }

            // Multi-ness for new items.
            resourceType  = resourceDesc.getType();
            // The descriptor's multi-ness overrides the name's shape; a single-valued resource
            // still accepts a trailing "/0" via readSingleItem.
            resourceIsMulti = resourceDesc.isMulti();
        } else {
            // Without descriptors, an index segment after the resource id marks a multi-value resource.
            resourceIsMulti = pathAfter.indexOf('/') != -1;
        }

        // How to handle the data.
        if (resourceIsMulti) {
            // Get or create list if needed.
            final ArrayList<P2MValue> list = (existing == null)  ?  new ArrayList<>(4)  :  (ArrayList<P2MValue>) existing.asList();

            // Append the data.
            readMultiValueItem(item, path, resourceType, list);
            // Only the first entry registers the list; later ones write through the list taken
            // from the existing value. Without a descriptor, the type comes from the element just
            // placed, which on a new list is always the last one, e.g. "v":"3" makes an INTEGER
            // list.
            if( existing==null ) result.resources.put(id, new P2MValue(list, (resourceType != null) ? resourceType : list.get(list.size() - 1).getType()));
        } else {
            // Create a property.
            P2MValue property = readSingleItem(item, path, resourceType);
            // A repeated single-value entry replaces the earlier one, so the last entry wins.
            result.resources.put(id, property);
        }
    }

    /**
     * The index is the first segment after the path, e.g. path "1/5" with name "1/5/2" gives 2,
     * and a name equal to the path gives 0. Gaps are padded with null, e.g. size 1 and index 3
     * adds two nulls, then the value; an index already present is overwritten.
     */
    private static void readMultiValueItem(JSONObject item, String path, P2MType resourceType, ArrayList<P2MValue> list) {
        final String name = item.optString("n", null);
        if (name == null) {
            throw new IllegalArgumentException("Invalid SENML JSON - missing 'n'");
        }
        final String pathAfter = stripPathPrefix(path, name);

        final int id = ! pathAfter.isEmpty()  ?  parseIdSegment(pathAfter)  :  0;
        final P2MValue property = parseValueFromObject(resourceType, item);
        if( id >= list.size() ) {
            while( list.size() < id ) list.add(null);
            list.add(property);
        } else {
            list.set(id, property);
        }
    }

    /**
     * A single-valued resource produces one item per entry, and a multi-valued one spreads its
     * entries over items by index.
     */
    private static void readResourceNotificationItem(
        JSONObject item, String path,
        IP2MResourceDesc resourceDesc, P2MResourceNotification result,
        long baseTime
    ) {
        // Path and entry id.
        final String name = item.optString("n", null);
        if (name == null) {
            throw new IllegalArgumentException("Invalid SENML JSON - missing 'n'");
        }
        final String pathAfter = stripPathPrefix(path, name);
        final int id =     !pathAfter.isEmpty()  ?  parseIdSegment(pathAfter)  :  0;

        // Entry names stay relative to the resource; the entry readers parse the index themselves.

        final P2MType resourceType = resourceDesc.getType();
        // Entry names are passed on with the path unchanged, so each reader strips it and parses
        // the index for itself.
        if (resourceDesc.isMulti()) {
            readMultiNotificationItem(item, path, resourceType, result, baseTime);
        } else {
            P2MResourceNotificationItem valueItem = new P2MResourceNotificationItem();
            valueItem.value = readSingleItem(item, path, resourceType);
            // Offsets are in seconds like "bt", e.g. "bt" 100 and "t" -5 give 95; a missing "t"
            // gives the base time itself.
            valueItem.timestamp = item.optLong("t", 0) + baseTime;
            result.items.add(valueItem);
        }
    }

    /**
     * Groups index entries into samples: each entry goes to the first item whose list has a free
     * slot at its index, and a new item starts only when every list already has that index. E.g.
     * names "0","1","0","1" give two items [a,b] and [c,d]. Entries are grouped by order alone;
     * "t" is read only from the entry that opens a new item.
     */
    private static void readMultiNotificationItem(JSONObject item, String path, P2MType resourceType, P2MResourceNotification result, long baseTime) {
        final String name = item.optString("n", null);
        if (name == null) {
            throw new IllegalArgumentException("Invalid SENML JSON - missing 'n'");
        }
        final String pathAfter = stripPathPrefix(path, name);
        final int id = !pathAfter.isEmpty() ? parseIdSegment(pathAfter) : 0;

        // Read data before setting up the result buffer.
        final P2MValue property = parseValueFromObject(resourceType, item);

        // Find the first list whose slot is still free - or create one if needed.
        List<P2MValue> list = null;
        // Scanning from the first item lets a later entry fill a gap left in an earlier sample
        // rather than open a new one.
        for( int i=0 ; i<result.items.size() ; i++ ) {
            final List<P2MValue> potential = result.items.get(i).value.asList();
            if( id >= potential.size()  ||  potential.get(id)==null ) { list = potential;  break; }
        }
        if( list==null ) {
            list = new ArrayList<>();
            P2MResourceNotificationItem resItem = new P2MResourceNotificationItem();
            resItem.value = new P2MValue(list, resourceType);
            resItem.timestamp = item.optLong("t", 0) + baseTime;
            result.items.add(resItem);
        }

        // Add the new item.
        if( id >= list.size() ) { while( list.size()<id ) list.add(null);  list.add(property); }
        else                    {                                          list.set(id,property); }
    }

    /**
     * Accepts a name equal to the path or the path plus "/0", e.g. path "1/5" takes "1/5" and
     * "1/5/0" but rejects "1/5/1". With an empty path it takes "" and "0".
     */
    private static P2MValue readSingleItem(JSONObject item, String path, P2MType resourceType) {
        final String name = item.optString("n", null);
        if (name == null) {
            throw new IllegalArgumentException("Invalid SENML JSON - missing 'n'");
        }
        final String pathAfter = stripPathPrefix(path, name);
        // Scalar value.
        if ( ! (pathAfter.isEmpty() || pathAfter.equals("0"))) {
            throw new IllegalArgumentException("Invalid SENML JSON - name does not match path");
        }
        return parseValueFromObject(resourceType, item);
    }

    // ------------------------------------------------------------------------------------------------------------

    private static void writeValueField(JSONObject item, P2MType type, P2MValue value) throws JSONException {
        // Mirrors parseValueFromObject: integers, floats and times go to "v" as text, strings and
        // Base64 opaque data to "sv", booleans to "bv", and NONE writes no value field.
        switch (type) {
            case STRING:
                item.put("sv", value.asString());
                break;
            case INTEGER:
                item.put("v", Integer.toString(value.asInteger()));
                break;
            case BOOLEAN:
                // The boolean and float text comes from the value's toString(), which the decoder
                // later parses back.
                item.put("bv", value.toString());
                break;
            case FLOAT:
                item.put("v", value.toString());
                break;
            case TIME:
                item.put("v", Long.toString(value.asDate().getTime() / 1000));
                break;
            case OPAQUE:
                item.put("sv", Base64.encodeToString(value.asOpaque(), Base64.NO_WRAP));
                break;
            case NONE:
                break;
            default:
                throw new InternalError("Invalid resource type");
        }
    }

    /**
     * Unlike inference, an explicit type fixes which field is read, and a missing field throws.
     * Numeric text that does not parse throws NumberFormatException, e.g. "3.5" for INTEGER.
     */
    private static P2MValue parseValueFromObject(P2MType valueType, JSONObject item) {
        P2MValue property;
        if( valueType == null ) {
            property = inferValueFromObject(item);
        } else {
            switch (valueType) {
                case STRING:
                    property = new P2MValue(getRequiredString(item, "sv"));
                    break;
                case INTEGER:
                    property = new P2MValue(Integer.valueOf(getRequiredString(item, "v")).intValue());
                    break;
                case BOOLEAN:
                    // Boolean.valueOf yields true only for "true" in any case; any other text
                    // becomes false instead of failing.
                    property = new P2MValue(Boolean.valueOf(getRequiredString(item, "bv")).booleanValue());
                    break;
                case FLOAT:
                    property = new P2MValue(Double.valueOf(getRequiredString(item, "v")).doubleValue());
                    break;
                case TIME:
                    // Seconds are scaled back to milliseconds, e.g. "12" gives 12000.
                    property = new P2MValue(new Date(Long.valueOf(getRequiredString(item, "v")).longValue() * 1000));
                    break;
                case OPAQUE:
                    property = new P2MValue(Base64.decode(getRequiredString(item, "sv"), Base64.DEFAULT));
                    break;
                case NONE:
                    // NONE yields a null value, which a multi-value list then holds as a null
                    // slot.
                    property = null;
                    break;
                default:
                    throw new InternalError("Invalid resource type");
            }
        }
        return property;
    }

    /// Infers the value type from the field present in the item.
    private static P2MValue inferValueFromObject(JSONObject item) {
        P2MValue property;

        // Checks "v" first, so an entry with both "v" and "sv" is read as a number. TIME and
        // OPAQUE are never inferred: a time comes back as integer seconds and opaque data as its
        // Base64 text.
        if (item.has("v")) {
            // optString also returns the text of a JSON number, so "v":3 reads as "3".
            String value = item.optString("v");
            // A dot picks double, otherwise int, e.g. "3.5" and "7"; exponent forms such as "1e3"
            // fail in parseInt with NumberFormatException.
            if (value.contains(".")) {
                property = new P2MValue(Double.parseDouble(value));
            } else {
                property = new P2MValue(Integer.parseInt(value));
            }
        } else if (item.has("sv")) {
            property = new P2MValue(item.optString("sv"));
        } else if (item.has("bv")) {
            String value = item.optString("bv");
            property = new P2MValue(Boolean.parseBoolean(value));
        } else {
            throw new IllegalArgumentException("Invalid SENML item");
        }

        return property;
    }

    private static String getRequiredString(JSONObject object, String value) {
        // The parameter is the key to read; the null fallback separates a missing key from an
        // empty string, and a numeric JSON value comes back as its text.
        String result = object.optString(value, null);
        if (result == null) {
            throw new IllegalArgumentException("Invalid SENML data");
        }
        return result;
    }

    /**
     * Bare scalar form, where the whole payload is one JSON string; a null type keeps it as text
     * via parseStringValue.
     */
    private static P2MValue parseValue(P2MType valueType, AndroidJSONValue data) {
        P2MValue property;
        if( valueType == null ) {
            property = parseStringValue(data);
        } else {
            // The data should contain a single JSON string to be parsed according to the data type
            if (!data.isNull() && !data.isString()) {
                throw new IllegalArgumentException("Invalid single data type - expecting string");
            }
            String singleData = data.getString();

            // Each case mirrors encodeSingleValue, so text that fails to parse throws
            // NumberFormatException, an IllegalArgumentException.
            switch (valueType) {
                case STRING:
                    property = new P2MValue(singleData);
                    break;
                case INTEGER:
                    property = new P2MValue(Integer.parseInt(singleData));
                    break;
                case BOOLEAN:
                    property = new P2MValue(Boolean.parseBoolean(singleData));
                    break;
                case FLOAT:
                    property = new P2MValue(Double.parseDouble(singleData));
                    break;
                case TIME:
                    // Epoch seconds.
                    property = new P2MValue(new Date(Long.parseLong(singleData)*1000));
                    break;
                case OPAQUE:
                    // Reverses the NO_WRAP Base64 written by encodeSingleValue.
                    property = new P2MValue(Base64.decode(singleData, Base64.DEFAULT));
                    break;
                case NONE:
                    property = null;
                    break;
                default:
                    throw new IllegalArgumentException("Bad request");
            }
        }

        return property;
    }

    /**
     * Wraps the text as a string value with no type conversion, so "42" stays a string.
     */
    private static P2MValue parseStringValue(AndroidJSONValue data) {
        if (!data.isNull() && !data.isString()) {
            throw new IllegalArgumentException("Invalid single data type - expecting string");
        }
        return new P2MValue(data.getString());
    }
}
