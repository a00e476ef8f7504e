/*
 * Single-letter codes that describeOperations joins into a resource's operations string.
 */
package com.dallenia.p2m.sdk.transport.json;

final class OperationFlags {
    public static final String READ = "R";
    public static final String WRITE = "W";
    public static final String EXECUTE = "E";


    private OperationFlags() {
    }
}
