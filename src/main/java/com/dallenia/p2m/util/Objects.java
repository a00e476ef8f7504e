/*
 * Static helpers that each hand straight to the same-named method of java.util.Objects, so the
 * JDK's rules hold: requireNonNull throws NullPointerException on null, equals counts two nulls as
 * equal, and hashCode of null is 0.
 */
package com.dallenia.p2m.util;

/**
 * Null-safe helpers, as java.util.Objects offers them.
 */
public final class Objects {

    private Objects() {
    }

    public static <T> T requireNonNull(T obj) {
        return java.util.Objects.requireNonNull(obj);
    }

    public static <T> T requireNonNull(T obj, String message) {
        return java.util.Objects.requireNonNull(obj, message);
    }

    public static boolean equals(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }

    public static int hashCode(Object o) {
        return java.util.Objects.hashCode(o);
    }

    /**
     * A null gives "null".
     */
    public static String toString(Object o) {
        return java.util.Objects.toString(o);
    }
}
