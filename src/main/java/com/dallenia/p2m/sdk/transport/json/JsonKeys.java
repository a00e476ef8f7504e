/*
 * Gathers the member names used to read and write JSON-RPC messages, so the codec spells each key
 * in one place.
 */
package com.dallenia.p2m.sdk.transport.json;

final class JsonKeys {
    public static final String SERIAL_NUMBER = "serialNumber";
    public static final String STATUS = "status";
    /**
     * Paired with a string of operation flags such as "RW".
     */
    public static final String SUPPORTED_OPERATIONS = "supportedOperations";
    public static final String SUPPORTS_ATOMIC = "supportsAtomic";
    /**
     * Written with a resource type's enum ordinal, as a number.
     */
    public static final String TYPE = "type";
    public static final String URI = "uri";
    public static final String CLIENT_ID = "clientId";
    public static final String CODE = "code";
    public static final String COUNTER = "counter";
    public static final String COMMANDS = "commands";
    public static final String TOKEN = "token";
    public static final String DATA = "data";
    public static final String ERROR = "error";
    public static final String SENDER_ID = "senderId";
    public static final String ID = "id";
    public static final String INSTANCES = "instances";
    /**
     * checkVersion requires this member to equal "2.0" on every parsed message.
     */
    public static final String JSONRPC = "jsonrpc";
    /**
     * MIN and MAX name optional integer bounds read from request params with getInt.
     */
    public static final String MAX = "max";
    public static final String MULTI = "multi";
    public static final String MANUFACTURER = "manufacturer";
    public static final String METHOD = "method";
    public static final String MESSAGE = "message";
    public static final String MIN = "min";
    public static final String MODEL_NUMBER = "modelNumber";
    public static final String NAME = "name";
    public static final String NOTIFICATION_URL = "notificationUrl";
    public static final String OBJECTS = "objects";
    public static final String OPERATIONS_URL = "operationsUrl";
    public static final String PARAMS = "params";
    public static final String POLL_URL = "pollUrl";
    public static final String RESOURCES = "resources";
    public static final String RESULT = "result";


    /**
     * The private constructor makes this a holder of constants that cannot be instantiated.
     */
    private JsonKeys() {
    }
}
