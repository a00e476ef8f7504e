package com.dallenia.p2m.plugin.datacollector;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.plugin.framework.PluginRegistry;

import java.util.Collections;
import java.util.List;

/**
 * Data Collector plugin. Nothing in the tree tells what it collects, so it holds only what its
 * caller (CaptivateSdk's plugin list) needs: a name and a version. It has no objects and no
 * components.
 */
public class DataCollectorPlugin extends AbstractPlugin {

    @Override
    public List<IP2MObject> getObjects() {
        return Collections.emptyList();
    }

    @Override
    public PluginRegistry getRegistry() {
        return null;
    }

    @Override
    public IGenericActivity<? extends AbstractPlugin> getPluginActivity() {
        return null;
    }

    @Override
    public IGenericReceiver<? extends AbstractPlugin> getPluginReceiver() {
        return null;
    }

    @Override
    public IGenericService<? extends AbstractPlugin> getPluginService() {
        return null;
    }

    @Override
    public int getAPIMajorVersion() {
        return 1;
    }

    @Override
    public int getAPITargetMinorVersion() {
        return 0;
    }

    @Override
    public int getAPIRequiredMinorVersion() {
        return 0;
    }

    @Override
    public String pluginName() {
        return "Data Collector";
    }

    @Override
    public String pluginVersion() {
        return "1.0.0";
    }
}
