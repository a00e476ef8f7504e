package com.alvario.cpottawa;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;

/** Starts the app under Robolectric as Android does, and reads what Cordova made of it. */
public final class App {
    public final MainActivity activity;

    private App(MainActivity activity) {
        this.activity = activity;
    }

    public static App launch() {
        return new App(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    public String launchUrl() {
        return (String) field("launchUrl");
    }

    public CordovaWebView appView() {
        return (CordovaWebView) field("appView");
    }

    @SuppressWarnings("unchecked")
    public Map<String, CordovaPlugin> createdPlugins() {
        try {
            Field f = PluginManager.class.getDeclaredField("pluginMap");
            f.setAccessible(true);
            return (Map<String, CordovaPlugin>) f.get(appView().getPluginManager());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls a plugin's action as Cordova's bridge does for the page's cordova.exec (PluginManager.exec: the plugin's
     * execute with the raw JSON arguments and a CallbackContext); the results sent to that callback come to the queue.
     */
    public BlockingQueue<PluginResult> exec(String service, String action, String rawArgs) throws JSONException {
        BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        appView().getPluginManager().getPlugin(service).execute(action, rawArgs, new CallbackContext(action, appView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
        return results;
    }

    private Object field(String name) {
        try {
            Field f = CordovaActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
