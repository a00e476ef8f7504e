/*
 * Wraps a single JSON value (null, string, boolean, number, object or array) in an immutable
 * holder, so request and response data can travel without the codec knowing its shape. Values come
 * in through the typed constructors, through wrap, which checks an object handed over by org.json,
 * or through parse, which converts text according to a requested AndroidJSONType. Callers ask
 * getType or an isX check for the kind, then call the matching getX, which only casts the stored
 * object.
 */
package com.dallenia.p2m.sdk.transport.json;

import com.dallenia.p2m.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// JSON value as per rule: value ::=  object | array | string | number | "true" | "false" | "null"
public class AndroidJSONValue {
    /**
     * Only ever holds null, a String, a Boolean, a Number, a JSONObject or a JSONArray, and
     * getType relies on this.
     */
    private final Object value;

    /**
     * Declaration order sets the ordinals that fromOrdinal maps back, so reordering the constants
     * changes which number means which type.
     */
    public enum AndroidJSONType {
        typeNull,       /* null */
        typeString,     /* string */
        typeBool,       /* boolean */
        typeNumber,     /* number */
        typeJSONObj,    /* object */
        typeJSONArr;    /* array */

        public static AndroidJSONType fromOrdinal(int ordinal) {
            // Ordinal 3 gives typeNumber, and a negative ordinal raises IllegalArgumentException
            // here. An ordinal of 6 or more fails in the array lookup with
            // ArrayIndexOutOfBoundsException instead.
            if (ordinal < 0) throw new IllegalArgumentException();
            return AndroidJSONType.values()[ordinal];
        }
    }

    /**
     * Anything outside the six accepted classes is rejected, including the JSONObject.NULL
     * sentinel that org.json returns for an explicit JSON null.
     */
    public static AndroidJSONValue wrap(Object obj) {
        if (obj == null ||
                obj instanceof String ||
                obj instanceof Number ||
                obj instanceof Boolean ||
                obj instanceof JSONObject ||
                obj instanceof JSONArray) {
            return new AndroidJSONValue(obj);
        }
        throw new IllegalArgumentException("Invalid JSON value");
    }

    /**
     * A null string always gives a null value, whatever instType asks for, and typeString falls to
     * the default branch unchanged. Unparsable object, array or number text surfaces as
     * IllegalArgumentException.
     */
    public static AndroidJSONValue parse(String value, AndroidJSONType instType) {
        AndroidJSONValue v;
        if (value == null) {
            v = new AndroidJSONValue(value);
        } else {
            switch (instType) {
                case typeBool:
                    // Only "true" in any letter case gives true, so text such as "yes" or "1"
                    // becomes false rather than an error.
                    v = new AndroidJSONValue(Boolean.parseBoolean(value));
                    break;
                case typeJSONArr:
                    try {
                        JSONArray j = new JSONArray(value);
                        v = new AndroidJSONValue(j);
                    } catch (JSONException ex) {
                        throw new IllegalArgumentException("Invalid JSON value " + ex.toString());
                    }
                    break;
                case typeJSONObj:
                    try {
                        JSONObject j = new JSONObject(value);
                        v = new AndroidJSONValue(j);
                    } catch (JSONException ex) {
                        throw new IllegalArgumentException("Invalid JSON value " + ex.toString());
                    }
                    break;
                case typeNull:
                    // The cast selects the String constructor, because a bare null would match
                    // several overloads and fail to compile.
                    v = new AndroidJSONValue((String) null);
                    break;
                case typeNumber:
                    try {
                        // Integer is tried first so whole numbers keep an integral type. For
                        // example "42" gives Integer 42, "3000000000" (beyond int range) gives
                        // Long, while "4.5" falls through to Float.
                        Integer i = Integer.parseInt(value);
                        v = new AndroidJSONValue(i);
                    } catch (NumberFormatException ex) {
                        try {
                            Long l = Long.parseLong(value);
                            v = new AndroidJSONValue(l);
                        } catch (NumberFormatException exLong) {
                            try {
                                // Float.parseFloat trims surrounding whitespace and the integer
                                // parsers do not, so " 42" ends up as Float 42.0 rather than
                                // Integer 42.
                                Float f = Float.parseFloat(value);
                                v = new AndroidJSONValue(f);
                            } catch (NumberFormatException ex2) {
                                throw new IllegalArgumentException("Invalid JSON value");
                            }
                        }
                    }
                    break;
                default:
                    v = new AndroidJSONValue(value);
            }
        }

        return v;
    }

    public AndroidJSONValue() {
        this.value = null;      /* null */
    }

    public AndroidJSONValue(String v) {
        this.value = v;         /* string */
    }

    public AndroidJSONValue(boolean b) {
        this.value = b;           /* boolean */
    }

    public AndroidJSONValue(Number n) {
        this.value = n;           /* number */
    }

    public AndroidJSONValue(JSONObject obj) {
        this.value = obj;       /* object */
    }

    public AndroidJSONValue(JSONArray arr) {
        this.value = arr;       /* array */
    }

    private AndroidJSONValue(Object obj) {
        this.value = obj;       /* use with caution! */
    }

    public Object getValue() {
        return value;
    }

    /**
     * Every Number subtype reports Number.class, so an Integer and a Float look the same here, and
     * null reports void.class instead of throwing.
     */
    public Class<?> getValueClass() {
        if (value == null) return void.class;
        if (value instanceof Number) return Number.class;
        return value.getClass();
    }

    public boolean isNull() {
        return value == null;
    }

    public boolean isString() {
        return value instanceof String;
    }

    public boolean isBoolean() {
        return value instanceof Boolean;
    }

    public boolean isNumber() {
        return value instanceof Number;
    }

    public boolean isJsonObject() {
        return value instanceof JSONObject;
    }

    public boolean isJsonArray() {
        return value instanceof JSONArray;
    }

    public AndroidJSONType getType() {
        return isString() ? AndroidJSONType.typeString :
                isBoolean() ? AndroidJSONType.typeBool :
                        isNumber() ? AndroidJSONType.typeNumber :
                                isJsonObject() ? AndroidJSONType.typeJSONObj :
                                        isJsonArray() ? AndroidJSONType.typeJSONArr :
                                                AndroidJSONType.typeNull;
    }

    public String getString() {
        return (String) value;
    }

    public boolean getBoolean() {
        // Unboxing throws NullPointerException on a null value and ClassCastException on any other
        // kind. The other getters throw ClassCastException on a mismatch but return null for a
        // null value.
        return (boolean) value;
    }

    public Number getNumber() {
        return (Number) value;
    }


    public JSONObject getJsonObject() {
        return (JSONObject) value;
    }

    public JSONArray getJsonArray() {
        return (JSONArray) value;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AndroidJSONValue)) {
            return false;
        }
        AndroidJSONValue rhs = (AndroidJSONValue) obj;
        return Objects.equals(this.value, rhs.value);
    }

    @Override
    public String toString() {
        return Objects.toString(value);
    }
}
