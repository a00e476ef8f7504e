package com.dallenia.p2m.plugin.framework;

/**
 * The log a plugin writes to; the methods follow android.util.Log.
 */
public interface IPluginLog {

    int d(String tag, String msg);

    int i(String tag, String msg);

    int w(String tag, String msg);

    int w(String tag, String msg, Throwable tr);

    int e(String tag, String msg);

    int e(String tag, String msg, Throwable tr);

    int println(int priority, String tag, String msg);

    void setLogEnabled(boolean enabled, boolean fileEnabled);
}
