/*
 * Names the protocol operations, pairs each constant with the string used on the wire, and maps
 * such a string back to its constant.
 */
package com.dallenia.p2m.core.def;

public enum P2MMethod {

    CREATE("create"),

    DELETE("delete"),

    DISCOVER("discover"),

    EXECUTE("exec"),

    OBSERVE("observe"),

    OBSERVE_CANCEL("observeCancel"),

    NOTIFY("notify"),

    READ("read"),

    REGISTER("register"),

    WRITE("write"),

    WRITE_ATTRS("writeAttributes"),

    BOOTSTRAP("bootstrap"),

    ATOMIC("atomic");

    private String value;

    P2MMethod(String value) {
        this.value = value;
    }

    /**
     * Scans all constants and compares the wire string, not the constant name, so "exec" gives
     * EXECUTE while "EXECUTE" throws EnumConstantNotPresentException.
     */
    public static P2MMethod fromString(String str) {
        for (P2MMethod operation : values()) {
            if (operation.value.equals(str)) {
                return operation;
            }
        }

        throw new EnumConstantNotPresentException(P2MMethod.class, str);
    }

    public String getValue() {
        return value;
    }
}
