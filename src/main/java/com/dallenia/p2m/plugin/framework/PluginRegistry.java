package com.dallenia.p2m.plugin.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions one plugin answers to: activity, broadcast receiver, service and callback actions.
 * The framework matches them ignoring case.
 */
public class PluginRegistry {

    public final List<String> activities = new ArrayList<String>();
    public final List<String> receiverActions = new ArrayList<String>();
    public final List<String> services = new ArrayList<String>();
    public final List<String> callbacks = new ArrayList<String>();

    public PluginRegistry withReceiver(String action) {
        receiverActions.add(action);
        return this;
    }
}
