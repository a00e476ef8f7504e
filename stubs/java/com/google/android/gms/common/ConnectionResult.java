// Stand-in for Google Play services' ConnectionResult (play-services-basement): the result codes the stand-in reports.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    /** The device has no location service for the stand-in to hand on to. */
    public static final int SERVICE_MISSING = 1;
}
