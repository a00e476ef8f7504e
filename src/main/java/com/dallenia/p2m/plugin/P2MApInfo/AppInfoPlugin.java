/*
 * Exposes an Application Info object with id 77 that combines two kinds of resource. Read-only
 * values come from P2M API parameters and the client package. Read/write multi-resources are
 * created from the P2M API, which handles their storage. onInit builds the object, and getObjects,
 * AppInfoObjectOperations and AppInfoResourceOperations all read it from the appObject field
 * afterwards. Single-resource reads of ids 0 to 4 and 10 reach AppInfoResourceOperations, while
 * whole-instance reads and writes go through AppInfoObjectOperations, which dispatches to each
 * resource in turn.
 */
package com.dallenia.p2m.plugin.P2MApInfo;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.callbacks.IP2MImmutableObjectOperations;
import com.dallenia.p2m.core.callbacks.IP2MResourceOperations;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.factory.P2MImmutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MResourceFactory;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.plugin.framework.PluginRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Application Info implementation.
 */
public class AppInfoPlugin extends AbstractPlugin {
    /**
     * Log tag used by AppInfoObjectOperations; some log calls there pass the same text as a
     * literal.
     */
    static final String TAG = "AppInfo";

    static final int OBJECT_ID = 77;

    /**
     * Resource ids are package-visible where the operations classes compare or build URIs with
     * them; id 9 is not assigned.
     */
    static final int RES_NAME = 0;
    static final int RES_VERSION = 1;
    static final int RES_SDK_VERSION = 2;
    static final int RES_LIBS = 3;
    static final int RES_LIBS_VERSION = 4;
    private static final int RES_PROFILES = 5;
    private static final int RES_PROFILES_VERSION = 6;
    private static final int RES_KEYS = 7;
    private static final int RES_VALUES = 8;
    static final int RES_APPLICATION_ID = 10;

    /**
     * Read operations for the read-only resources of this plugin.
     */
    private final IP2MResourceOperations resourceOperations = new AppInfoResourceOperations(this);
    /**
     * Both operations objects are created during field initialisation with this plugin, before
     * onInit builds the object they act on.
     */
    private final IP2MImmutableObjectOperations objectOperations = new AppInfoObjectOperations(this);
    /**
     * The Application Info object, created in onInit.
     */
    IP2MObject appObject;

    @Override
    protected void onInit(boolean fresh) {
        // The object is rebuilt on every onInit call, replacing any earlier instance in appObject;
        // the fresh flag is only passed to the superclass.
        super.onInit(fresh);
        appObject = P2MImmutableObjectFactory.createObject(
                OBJECT_ID, "Application Info", buildResources(), objectOperations);
    }

    @Override
    public List<IP2MObject> getObjects() {
        // Before onInit has run, the returned list holds a single null.
        return Collections.singletonList(appObject);
    }

    private List<IP2MResource> buildResources() {
        // A new list is built on every call; read-only entries share resourceOperations while the
        // stored multi-resources get the P2M API instead of an operations object.
        List<IP2MResource> resources = new ArrayList<>();

        resources.add(P2MResourceFactory.createReadOnlyResource
                (RES_NAME, "Name", P2MType.STRING, resourceOperations));
        resources.add(P2MResourceFactory.createReadOnlyResource
                (RES_VERSION, "Version", P2MType.STRING, resourceOperations));
        resources.add(P2MResourceFactory.createReadOnlyResource
                (RES_SDK_VERSION, "P2M SDK Version", P2MType.STRING, resourceOperations));
        resources.add(P2MResourceFactory.createReadOnlyMultiResource
                (RES_LIBS, "Libs", P2MType.STRING, resourceOperations));
        resources.add(P2MResourceFactory.createReadOnlyMultiResource
                (RES_LIBS_VERSION, "Libs version", P2MType.STRING, resourceOperations));

        // Read/write multi-resources whose values are stored through the P2M API.
        resources.add(P2MResourceFactory.createReadWriteStoredMultiResource
                (RES_PROFILES, "Profiles", P2MType.STRING, p2mApi()));
        resources.add(P2MResourceFactory.createReadWriteStoredMultiResource
                (RES_PROFILES_VERSION, "Profiles version", P2MType.STRING, p2mApi()));
        resources.add(P2MResourceFactory.createReadWriteStoredMultiResource
                (RES_KEYS, "Keys", P2MType.STRING, p2mApi()));
        resources.add(P2MResourceFactory.createReadWriteStoredMultiResource
                (RES_VALUES, "Values", P2MType.STRING, p2mApi()));

        resources.add(P2MResourceFactory.createReadOnlyResource
                (RES_APPLICATION_ID, "Application ID", P2MType.STRING, resourceOperations));

        return resources;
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
        return 1;
    }

    @Override
    public int getAPIRequiredMinorVersion() {
        return 0;
    }

    @Override
    public String pluginName() {
        return "Application Info";
    }

    @Override
    public String pluginVersion() {
        return "1.1.0";
    }

    /* package */ final String getAppName() {
        return p2mApi().getUtils().getParameterValue(p2mApi().getContext(), "AppName", String.class);
    }

    /* package */ final String getAppVersion() {
        return p2mApi().getUtils().getParameterValue(p2mApi().getContext(), "ApplicationVersion", String.class);
    }

    /* package */ final String getSdkVersion() {
        return p2mApi().getUtils().getParameterValue(p2mApi().getContext(), "SdkVersion", String.class);
    }

    /* package */ final List<String> getPluginNames() {
        // The parameter is fetched as a raw List and returned as List<String>, so elements are
        // assumed to be strings when toP2MValues iterates them.
        return p2mApi().getUtils().getParameterValue(p2mApi().getContext(), "PluginNames", List.class);
    }

    /* package */ final List<String> getPluginVersions() {
        return p2mApi().getUtils().getParameterValue(p2mApi().getContext(), "PluginVersions", List.class);
    }

    /* package */ final String getClientPackageName() {
        // Supplies the Application ID resource from the client's package name rather than from a
        // stored parameter.
        return p2mApi().getUtils().getClientPackageName(p2mApi().getContext());
    }

    /* package */
    static List<P2MValue> toP2MValues(List<String> list) {
        // Wraps each string into its own P2MValue, e.g. ["a", "b"] becomes two values in the same
        // order; a null list throws NullPointerException at size().
        List<P2MValue> l = new ArrayList<>(list.size());
        for ( String s : list ) {
            l.add(new P2MValue(s));
        }
        return l;
    }
}
