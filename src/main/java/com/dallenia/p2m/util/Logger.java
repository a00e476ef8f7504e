package com.dallenia.p2m.util;

import android.util.Log;

import com.dallenia.p2m.plugin.framework.IPluginLog;

/**
 * Logger class is designed to provide unified access to android logging mechanism and possibly with additional capabilities.
 * It provides set of static functions e/i/w/v/d according to respective log levels.
 * It also provides configureLogs method that enables to setup application wide logging.
 * At first all logs are disabled, they should be configured using configureLogs method.
 * When a plugin log is set, the tag passed to it is prefixed with TAG.
 */
public final class Logger {
    public static final String TAG = "P2M_";

    /**
     * Starts false, so nothing is logged until configureLogs(true, ...) is called.
     */
    private static boolean enabled = false;

    /**
     * This configures the logging environment.
     * Note that this configuration is global and should be set at entry point of application.
     *
     * @param enable        - decides if enable all logs.
     * @param overrideLevel - passed on to the plugin log, if one is set.
     */
    public static void configureLogs(boolean enable, boolean overrideLevel) {
        // Only a plugin log already set receives this. setPluginLog does not pass the current
        // state on, so configure after setting it.
        enabled = enable;
        if (pluginLog != null) {
            pluginLog.setLogEnabled(enable, overrideLevel);
        }
    }

    /**
     * @return true if logs are enabled
     */
    public static boolean isLogEnabled() {
        return enabled;
    }

    /**
     * Send an info message.
     *
     * @param msg - The message you would like logged.
     */

    public static int i(String msg) {
        // The one-argument forms use TAG as the tag.
        return i(TAG, msg);

    }

    /**
     * Send an info message.
     *
     * @param tag - Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param msg - The message you would like logged.
     */
    public static int i(String tag, String msg) {
        return println(Log.INFO, tag, msg);
    }

    /**
     * Send a warn message.
     *
     * @param msg - The message you would like logged.
     */
    public static int w(String msg) {
        return w(TAG, msg);
    }

    /**
     * Send a warn message.
     *
     * @param tag - Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param msg - The message you would like logged.
     */
    public static int w(String tag, String msg) {
        return println(Log.WARN, tag, msg);
    }

    /**
     * Send a verbose message.
     *
     * @param msg - The message you would like logged.
     */
    public static int v(String msg) {
        return v(TAG, msg);
    }

    /**
     * Send a verbose message.
     *
     * @param tag - Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param msg - The message you would like logged.
     */
    public static int v(String tag, String msg) {
        return println(Log.VERBOSE, tag, msg);
    }

    /**
     * Send a debug message.
     *
     * @param msg - The message you would like logged.
     */
    public static int d(String msg) {
        return d(TAG, msg);
    }

    /**
     * Send a debug message.
     *
     * @param tag - Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param msg - The message you would like logged.
     */
    public static int d(String tag, String msg) {
        return println(Log.DEBUG, tag, msg);
    }


    /**
     * Send an error message.
     *
     * @param msg - The message you would like logged.
     */
    public static int e(String msg) {
        return e(TAG, msg);
    }

    /**
     * Send an error message.
     *
     * @param tag - Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param msg - The message you would like logged.
     */
    public static int e(String tag, String msg) {
        return println(Log.ERROR, tag, msg);
    }


    /**
     * Send an error message.
     *
     * @param tag - Used to identify the source of a log message.  It usually identifies
     *                the class or activity where the log call occurs.
     * @param ex - throwable.
     */
    public static int e(String tag, Throwable ex) {
        // The stack trace is logged at error level, behind the same enabled check.
        return println(Log.ERROR, tag, Log.getStackTraceString(ex));
    }

    /**
     * Send a message with specified log level.
     *
     * @param priority - Log level.
     * @param tag - Logging tag.
     * @param msg - Logging message.
     */
    public static int println(int priority, String tag, String msg) {
        // When disabled, returns 0 without reaching the plugin or android.util.Log.
        if (!enabled)
            return 0;
        if (pluginLog != null) {
            // The plugin path prefixes TAG again. For example, "P2M_FileUtils" arrives as
            // "P2M_P2M_FileUtils", and the one-argument forms give "P2M_P2M_".
            return pluginLog.println(priority, TAG + tag, msg);
        } else {
            // Without a plugin, the tag is passed unchanged.
            return Log.println(priority, tag, msg);
        }
    }

    private static IPluginLog pluginLog = null;

    /**
     * Sets the plugin log that receives all messages; without one, messages go to android.util.Log.
     *
     * @param log - implementation of IPluginLog.
     */
    public static void setPluginLog(IPluginLog log) {
        // Passing null sends output back to android.util.Log. The current enabled state is not
        // pushed to the new plugin.
        pluginLog = log;
    }
}
