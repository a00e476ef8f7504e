/*
 * Builds one GoogleApiClient with the location and activity-recognition APIs and registers the
 * wrapper as its connection callback, so each onConnected is passed on to every listener added
 * through addListener. Callers check isConnected, call connect, and use getClient for location
 * calls.
 */
package com.dallenia.p2m.plugin.rule_geo;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationServices;
import com.dallenia.p2m.plugin.framework.IPluginLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the one location client of the plugin (location and activity recognition) and tells every
 * listener when it connects.
 */
class GoogleApiWrapper implements GoogleApiClient.ConnectionCallbacks {
    private static final String TAG = "GoogleApiWrapper";
    private final GoogleApiClient client;
    private final IPluginLog log;
    /**
     * A copy-on-write list lets a listener be added while onConnected is looping, with no
     * ConcurrentModificationException; the loop sees the list as it was when it began.
     */
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<ConnectionListener>();

    GoogleApiWrapper(Context context, IPluginLog log) {
        this.log = log;
        // A connection made before any listener is added still reaches onConnected, but finds the
        // list empty.
        client = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .build();
    }

    void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    boolean isConnected() {
        return client.isConnected();
    }

    void connect() {
        client.connect();
    }

    GoogleApiClient getClient() {
        return client;
    }

    @Override
    public void onConnected(Bundle bundle) {
        log.d(TAG, "connected");
        // Listeners are called in the order they were added.
        for (ConnectionListener listener : listeners) {
            listener.onConnected(bundle);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // the client reconnects by itself, and onConnected follows
        log.d(TAG, "connection suspended: " + cause);
    }
}
