package com.dallenia.p2m.sdk.optional;

/**
 * {@link Option} represents optional values. Instances of {@link Option} are either an instance of
 * {@link Some} or the {@link None} object.
 */
public abstract class Option<T> {

    /**
     * Single instance, since None carries no information
     */
    private static final None NONE = new None();

    /**
     * @return None if given value is null, Some of given value otherwise.
     */
    public static <T> Option<T> of(final T val) {
        // A null argument always maps to the shared NONE instance, so this factory never builds a
        // Some around null.
        return val == null ? NONE : new Some<T>(val);
    }

    /**
     * Every None is this one object, so a None can be recognised by reference comparison as well
     * as by isEmpty.
     */
    public static Option none() {
        return NONE;
    }

    /**
     * Is this Some
     *
     * @return if this is Some
     */
    public final boolean isDefined() {
        return !isEmpty();
    }

    /**
     * Is this None
     *
     * @return if this is None
     */
    public abstract boolean isEmpty();

    /**
     * Get contained value or throw exception if this is None.
     *
     * @throws NoSuchElementException
     */
    public abstract T get();

    /**
     * Get contained value or return default if this is None.
     */
    public abstract T getOrElse(T ifNone);
}
