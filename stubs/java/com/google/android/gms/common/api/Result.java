// Stand-in for Google Play services' Result (play-services-basement): the outcome a PendingResult delivers.
package com.google.android.gms.common.api;

public interface Result {
}
