package com.dallenia.p2m.sdk.transport.json;

/**
 * Unchecked: a JSON-RPC text that can't be parsed or doesn't have the expected form.
 */
public class MalformedJsonException extends RuntimeException {

    public MalformedJsonException(Throwable cause) {
        super(cause);
    }
}
