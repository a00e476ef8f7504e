package com.dallenia.p2m.sdk.plugin.security;

public enum SecurityMode {
    PSK,
    RPK,
    CERT,
    NOSEC;

    public static SecurityMode fromValue(int value) {
        SecurityMode[] values = values();

        if (value >= 0 && value < values.length) {
            return values[value];
        }
        return null;
    }

    public static SecurityMode fromValueOrThrow(int value) {
        SecurityMode mode = fromValue(value);
        if (mode == null) {
            throw new EnumConstantNotPresentException(SecurityMode.class, String.valueOf(value));
        }
        return mode;
    }
}
