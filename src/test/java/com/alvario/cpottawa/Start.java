package com.alvario.cpottawa;

import android.content.Context;

import com.alvario.cpottawa.server.StandInServer;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.sdk.P2MSDK;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches MainActivity under Robolectric the way Android does and prints what Cordova did,
 * then starts the stand-in server, and bootstraps the SDK against it, which then polls the requests queued on the
 * server (its settings are system properties: server.port, server.requests, server.request, server.psk,
 * server.security; server.seconds keeps doing Android's part that long afterwards).
 * Not a test (its name keeps it out of the test run); run it with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        App app = App.launch();
        System.out.println("launch URL: " + app.launchUrl());
        System.out.println("loaded URL: " + app.appView().getUrl());
        System.out.println("plugins created: " + app.createdPlugins().keySet());

        StandInServer server = StandInServer.fromSettings();
        AndroidSystem android = new AndroidSystem();
        Context context = app.activity.getApplicationContext();
        P2MSDK.init(context, Collections.<AbstractPlugin>emptyList());
        P2MSDK.bootstrap(context, server.url("/bootstrap"));
        android.settle();
        while (server.pending() > 0) {
            P2MSDK.retry(context);
            android.settle();
        }
        android.await(() -> null, Long.getLong("server.seconds", 0));
        System.out.println("bootstrapped: " + P2MSDK.isBootstrapped(context));
        server.stop();
    }
}
