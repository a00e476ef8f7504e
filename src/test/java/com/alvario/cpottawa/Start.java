package com.alvario.cpottawa;

import static org.robolectric.Shadows.shadowOf;

import com.alvario.cpottawa.server.StandInServer;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the stand-in server, launches MainActivity under Robolectric the way Android does
 * (its CaptivatePlugin starts the SDK), then runs the page's actions given in app.actions, e.g.
 * {@code bootstrap("http://127.0.0.1:8080/bootstrap"); poll(); isBootstrapped()} (by default: bootstrap at the stand-in
 * server, then poll), the way Cordova's bridge runs cordova.exec, printing each callback's result; the server prints
 * the requests it serves and the device's replies. A bootstrap on the development server's address stores the bundled
 * certificate, but its exchange is dropped. The server's settings are system properties: server.port,
 * server.requests, server.request, server.psk, server.security, server.tls; server.seconds keeps doing Android's part
 * that long afterwards. Not a test (its name keeps it out of the test run); run it with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final Pattern ACTION = Pattern.compile("\\s*(\\w+)\\((.*?)\\)\\s*(;|$)");

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.fromSettings();
        App app = App.launch();
        System.out.println("launch URL: " + app.launchUrl());
        System.out.println("loaded URL: " + app.appView().getUrl());
        System.out.println("plugins created: " + app.createdPlugins().keySet());

        AndroidSystem android = new AndroidSystem();
        String actions = System.getProperty("app.actions",
                "bootstrap(\"" + server.url("/bootstrap") + "\"); poll()");
        for (Matcher action = ACTION.matcher(actions); action.find(); ) {
            String call = action.group(1) + "(" + action.group(2) + ")";
            try {
                PluginResult result = app.exec("CaptivatePlugin", action.group(1), "[" + action.group(2) + "]").poll(30, TimeUnit.SECONDS);
                System.out.println(call + " -> " + (result == null ? "no callback"
                        : (result.getStatus() == PluginResult.Status.OK.ordinal() ? "success " : "error ") + result.getMessage()));
            } catch (JSONException e) {
                System.out.println(call + " -> JSON_EXCEPTION " + e.getMessage());
            }
            if (action.group(2).contains("https://203.0.113.10")) {
                shadowOf(app.activity.getApplication()).clearStartedServices();
                System.out.println("   (the development server's address is not called here: the bootstrap is dropped)");
            }
            android.settle();
        }
        android.await(() -> null, Long.getLong("server.seconds", 0));
        server.stop();
    }
}
