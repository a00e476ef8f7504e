package com.dallenia.p2m.plugin.framework;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.IPluginAPIRegistry;

import java.util.List;

/**
 * Base of every plugin. The framework creates the plugin, registers its APIs
 * (onRegisterPluginAPI), initializes it (init, which runs onInit), adds its objects to the core
 * and finally calls onInitFinished.
 */
public abstract class AbstractPlugin {

    private IP2MApi p2mApi;
    private IPluginLog pluginLog;

    /**
     * Keeps the api and the log, then runs onInit, so p2mApi() and pluginLog() are usable there.
     */
    public void init(IP2MApi api, IPluginLog log, boolean firstRun) {
        this.p2mApi = api;
        this.pluginLog = log;
        onInit(firstRun);
    }

    protected void onInit(boolean firstRun) {
    }

    public void onInitFinished(boolean firstRun) {
    }

    public void onRegisterPluginAPI(IPluginAPIRegistry registry) {
    }

    public IP2MApi p2mApi() {
        return p2mApi;
    }

    public IPluginLog pluginLog() {
        return pluginLog;
    }

    public abstract List<IP2MObject> getObjects();

    public abstract PluginRegistry getRegistry();

    public abstract IGenericActivity<?> getPluginActivity();

    public abstract IGenericReceiver<?> getPluginReceiver();

    public abstract IGenericService<?> getPluginService();

    public IPluginCallback<?> getPluginCallback() {
        return null;
    }

    public abstract int getAPIMajorVersion();

    public abstract int getAPITargetMinorVersion();

    public abstract int getAPIRequiredMinorVersion();

    public abstract String pluginName();

    public abstract String pluginVersion();
}
