/*
 * Bridges JavaScript calls to CaptivateSdk. pluginInitialize builds one CaptivateSdk from the
 * application context and initializes it. execute then maps each action name to a Runnable that
 * calls the SDK and reports through the callback. Arguments are read from the JSON array on the
 * calling thread, so a missing or wrongly typed argument throws JSONException before any work is
 * queued. The SDK call itself runs later on Cordova's thread pool, and boolean results reach
 * JavaScript as 1 or 0.
 */
package com.dallenia.p2m.cordova.plugin;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class provides an interface between the native Captivate SDK functionality
 * and the JavaScript code.
 */
public final class CaptivatePlugin extends CordovaPlugin
{
    /**
     * Action names are compared with case-sensitive equals, so they must match the strings sent
     * from JavaScript exactly.
     */
    private static final String ACTION_BOOTSTRAP = "bootstrap";
    private static final String ACTION_POLL = "poll";
    private static final String ACTION_GET_BOOTSTRAP_URL = "getBootstrapUrl";
    private static final String ACTION_IS_BOOTSTRAPPED = "isBootstrapped";
    private static final String ACTION_SET_DEBUG_LOGS_ENABLED = "setDebugLogsEnabled";
    private static final String ACTION_IS_DEBUG_LOGS_ENABLED = "isDebugLogsEnabled";

    public static final String MY_LOG = "P2M_Cordova";


    /**
     * Created in pluginInitialize and shared by every queued operation, which may run on different
     * pool threads.
     */
    private CaptivateSdk captivateSdk;

    @Override
    protected void pluginInitialize()
    {
        super.pluginInitialize();
        captivateSdk = CaptivateSdk.newInstance(getApplicationContext());
        captivateSdk.initSdk();
        Log.d(MY_LOG, "P2M Cordova plugin initialized");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(MY_LOG, "P2M Cordova plugin destroyed");
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
            throws JSONException
    {
        Runnable operation;

        if (action.equals(ACTION_BOOTSTRAP)) {
            // Read here rather than inside run, so a missing or non-string argument fails the exec
            // call at once instead of on the pool thread.
            final String bootstrapUrl = args.getString(0);
            operation = new Runnable() {
                public void run() {
                    captivateSdk.bootstrap(bootstrapUrl);
                    callbackContext.success();
                }
            };
        } else if (action.equals(ACTION_POLL)) {
            operation = new Runnable() {
                public void run() {
                    captivateSdk.poll();
                    callbackContext.success();
                }
            };
        } else if (action.equals(ACTION_GET_BOOTSTRAP_URL)) {
            operation = new Runnable() {
                public void run() {
                    String bootstrapUrl = captivateSdk.getBootstrapUrl();
                    callbackContext.success(bootstrapUrl);
                }
            };
        } else if (action.equals(ACTION_IS_BOOTSTRAPPED)) {
            operation = new Runnable() {
                public void run() {
                    boolean isBootstrapped = captivateSdk.isBootstrapped();
                    // success(int) sends a number, so true arrives in JavaScript as 1 and false as
                    // 0.
                    callbackContext.success(convertBooleanToInt(isBootstrapped));
                }
            };
        } else if (action.equals(ACTION_IS_DEBUG_LOGS_ENABLED)) {
            operation = new Runnable() {
                public void run() {
                    boolean isDebugLogsEnabled = captivateSdk.isDebugLogsEnabled();
                    callbackContext.success(convertBooleanToInt(isDebugLogsEnabled));
                }
            };
        } else if (action.equals(ACTION_SET_DEBUG_LOGS_ENABLED)) {
            final boolean enabled = args.getBoolean(0);
            operation = new Runnable() {
                public void run() {
                    captivateSdk.setDebugLogsEnabled(enabled);
                    callbackContext.success();
                }
            };
        } else {
            // Unknown actions get an explicit error callback, and the false return also makes
            // Cordova treat the action as not found.
            Log.e(MY_LOG, "Invalid action: " + action);
            callbackContext.error("Invalid action: " + action);
            return false;
        }

        ExecutorService executorService = cordova.getThreadPool();
        // The work runs off the calling thread. execute returns true at once, and the result comes
        // later through callbackContext when run finishes.
        executorService.execute(operation);
        return true;
    }
    // PRIVATE

    private Context getApplicationContext()
    {
        // The application context outlives the activity, so the SDK and the launcher built from it
        // do not keep a reference to the activity.
        return cordova.getActivity().getApplicationContext();
    }

    private static int convertBooleanToInt(boolean b)
    {
        return b ? 1 : 0;
    }
}
