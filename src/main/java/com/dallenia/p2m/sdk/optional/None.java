package com.dallenia.p2m.sdk.optional;

import java.util.NoSuchElementException;

/**
 * Represents the failure absence of a value.
 * <p>
 * Has no state and may safely be a singleton.
 */
final class None<T> extends Option<T> {

    /**
     * Throws a {@link java.util.NoSuchElementException}.
     *
     * @return nothing
     * @throws java.util.NoSuchElementException
     */
    @Override
    public T get() {
        // The message names the call, so a stack trace shows that an empty option was read.
        throw new NoSuchElementException("None.get");
    }

    /**
     * Returns a fallback value, since this contains no result.
     *
     * @param fallback value
     * @return fallback value
     */
    @Override
    public T getOrElse(final T fallback) {
        // The fallback is returned exactly as given, including null.
        return fallback;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }
}
