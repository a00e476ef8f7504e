/*
 * Defines the result codes that resource callbacks and storage operations return, each constant
 * carrying an integer code in the 2xx, 4xx or 5xx ranges, plus 0 for no error. A static map built
 * once from values() lets fromInt turn an integer back into its constant. isSuccess classifies a
 * constant by its code alone.
 */
package com.dallenia.p2m.core.def;

import java.util.HashMap;
import java.util.Map;

public enum P2MError {

    P2M_NO_ERROR(0),

    P2M_201_CREATED(201),                                     // Success
    P2M_202_DELETED(202),                                     // Success
    P2M_203_NOT_MODIFIED(203),                                // Success
    P2M_204_CHANGED(204),                                     // Success
    P2M_205_CONTENT(205),                                     // Success

    P2M_400_BAD_REQUEST(400),                                 // Bad Request
    P2M_401_UNAUTHORIZED(401),                                // Bad Request
    P2M_402_BAD_OPTION(402),                                  // Bad Request
    P2M_403_FORBIDDEN(403),                                   // Bad Request
    P2M_404_NOT_FOUND(404),                                   // Bad Request
    P2M_405_METHOD_NOT_ALLOWED(405),                          // Bad Request
    P2M_406_NOT_ACCEPTABLE(406),                              // Bad Request
    P2M_412_BAD_REQUEST(412),                                 // Bad Request
    P2M_413_REQUEST_ENTITY_TOO_LARGE(413),                    // Bad Request
    P2M_415_UNSUPPORTED_MEDIA_TYPE(415),                      // Bad Request

    P2M_500_INTERNAL_SERVER_ERROR(500),                       // Server Error
    P2M_501_NOT_IMPLEMENTED(501),                             // Server Error
    P2M_502_BAD_GATEWAY(502),                                 // Server Error
    P2M_503_SERVICE_UNAVAILABLE(503),                         // Server Error
    P2M_504_GATEWAY_TIMEOUT(504),                             // Server Error
    P2M_505_PROXYING_NOT_SUPPORTED(505);                      // Server Error

    /**
     * Filled by the static block below. Enum constants are created before this static initializer
     * runs, so values() is complete when the loop reads it. If two constants ever shared a code,
     * the later one would replace the earlier in the map.
     */
    private static final Map<Integer, P2MError> CODE_TO_ERROR = new HashMap<Integer, P2MError>();

    static {
        for (P2MError e : values()) {
            CODE_TO_ERROR.put(e.code, e);
        }
    }

    private final int code;

    P2MError(int code) {
        this.code = code;
    }

    /**
     * Lookup is exact. An unknown code such as 200 or 407 throws EnumConstantNotPresentException
     * instead of returning null.
     */
    public static P2MError fromInt(int errCode) {
        P2MError err = CODE_TO_ERROR.get(errCode);
        if (err == null) {
            throw new EnumConstantNotPresentException(P2MError.class, String.valueOf(errCode));
        }
        return err;
    }

    public int getCode() {
        return code;
    }

    /**
     * Anything below 300 counts, so P2M_NO_ERROR (0) is a success, as are 201 to 205.
     */
    public boolean isSuccess() {
        return code < 300;
    }

}
