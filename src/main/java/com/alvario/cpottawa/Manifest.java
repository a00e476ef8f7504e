/*
 * Holds permission names as string constants for code that checks or declares these permissions.
 */
package com.alvario.cpottawa;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.alvario.cpottawa.permission.C2D_MESSAGE";

        public static final String permission = "com.dallenia.p2m.permission";
    }
}
