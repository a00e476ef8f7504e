/*
 * Base for plugin receivers: keeps the owning plugin and forwards p2mApi() and pluginLog() to it,
 * which stay null until the plugin's init has run.
 */
package com.dallenia.p2m.plugin.framework;

public abstract class AbstractGenericReceiver<T extends AbstractPlugin> implements IGenericReceiver<T> {

    protected T plugin;

    public AbstractGenericReceiver(T plugin) {
        this.plugin = plugin;
    }

    public T getPlugin() {
        return plugin;
    }

    public IP2MApi p2mApi() {
        return plugin.p2mApi();
    }

    public IPluginLog pluginLog() {
        return plugin.pluginLog();
    }
}
