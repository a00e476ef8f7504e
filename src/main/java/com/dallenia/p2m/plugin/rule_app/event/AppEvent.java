package com.dallenia.p2m.plugin.rule_app.event;

import java.util.Date;

/**
 * Something that happened to an application at a given time, for the plugin's event record. Type 3
 * carries the usage-access state ("Enabled" or "Disabled") as its value.
 */
public final class AppEvent {
    private final String packageName;
    private final int type;
    private final Date time;
    private final String value;

    public AppEvent(String packageName, int type, Date time, String value) {
        this.packageName = packageName;
        this.type = type;
        this.time = time;
        this.value = value;
    }

    @Override
    public String toString() {
        return "AppEvent{package=" + packageName + ", type=" + type + ", time=" + time + ", value=" + value + "}";
    }
}
