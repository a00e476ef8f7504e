package com.dallenia.p2m.sdk.optional;

/**
 * Represents the result of a successful operation
 *
 * @param <T> type of wrapped element
 */
final class Some<T> extends Option<T> {

    /**
     * The actual wrapped value
     */
    private final T value;

    /**
     * Package-private, so outside code reaches Some only through Option.of, which never passes
     * null.
     */
    Some(final T value) {
        this.value = value;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Returns the value, since this contains a result.
     */
    @Override
    public T get() {
        return value;
    }

    /**
     * Returns the value, since this contains a result.
     */
    @Override
    public T getOrElse(final T ignoredFallback) {
        // The fallback is ignored even when it differs from the wrapped value.
        return value;
    }

    @Override
    public String toString() {
        // Only Some overrides toString; None prints the default Object form.
        return "Some{" +
                "value=" + value +
                '}';
    }
}
