// Stand-in for Google Play services' PendingResult (play-services-basement). The stand-in's calls finish at once
// on Android's LocationManager, so the result is known when this is made and a callback gets it when it is set.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
