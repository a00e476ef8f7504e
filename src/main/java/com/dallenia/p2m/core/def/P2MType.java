package com.dallenia.p2m.core.def;

import java.util.Date;

public enum P2MType {
    /**
     * Resources of this type have no value
     */
    NONE,
    /**
     * Stores a Java {@link String} value
     */
    STRING,
    /**
     * Stores a Java {@link Integer} value
     */
    INTEGER,
    /**
     * Stores a floating point value ({@link Float} or {@link Double})
     */
    FLOAT,
    /**
     * Stores a Java {@link Boolean} value
     */
    BOOLEAN,
    /**
     * Stores an opaque {@link Byte} value
     */
    OPAQUE,
    /**
     * Stores a Java {@link Date} value
     */
    TIME;

    /**
     * Only the boxed classes are recognised, so int.class throws IllegalArgumentException. Float
     * and Double both collapse to FLOAT, and nothing maps to NONE.
     */
    public static P2MType getType(Class<?> type) {
        // get P2MType
        if (type.equals(String.class)) {
            return STRING;
        } else if (type.equals(Integer.class)) {
            return INTEGER;
        } else if (type.equals(Float.class)) {
            return FLOAT;
        } else if (type.equals(Double.class)) {
            return FLOAT;
        } else if (type.equals(Boolean.class)) {
            return BOOLEAN;
        } else if (type.equals(Byte.class)) {
            return OPAQUE;
        } else if (type.equals(Date.class)) {
            return TIME;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Not an exact inverse of getType. FLOAT always gives Double.class, so a Float round trip
     * comes back as Double. NONE gives Void.class, which getType rejects.
     */
    public static Class<?> getTypeEnum(P2MType type) {
        switch (type) {
            case NONE:
                return Void.class;
            case STRING:
                return String.class;
            case INTEGER:
                return Integer.class;
            case FLOAT:
                return Double.class;
            case BOOLEAN:
                return Boolean.class;
            case OPAQUE:
                return Byte.class;
            case TIME:
                return Date.class;
            default:
                throw new IllegalArgumentException("Unknown type " + type);
        }
    }
}
