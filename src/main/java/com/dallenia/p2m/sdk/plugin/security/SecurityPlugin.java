/*
 * Defines the Security Object (object 0) with seven stored resources, registers itself as the
 * SecurityInstanceStore API, and on the first run creates a bootstrap instance at instance 0.
 * onInit must build securityObject before the lookup and delete methods run, because they walk its
 * current instance IDs and read each server ID resource straight from IP2MApi storage.
 * SecurityInstance objects are created fresh on every request and load their fields lazily, so the
 * plugin caches nothing between calls.
 */
package com.dallenia.p2m.sdk.plugin.security;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.IPluginAPIRegistry;
import com.dallenia.p2m.core.bean.CreateResult;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MMutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MResourceFactory;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.plugin.framework.IPluginCallback;
import com.dallenia.p2m.plugin.framework.PluginRegistry;
import com.dallenia.p2m.sdk.transport.TransportInfo;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SecurityPlugin extends AbstractPlugin implements SecurityInstanceStore {

    /**
     * The object ID of the Security Object.
     */
    public static final int SECURITY_OBJECT_ID = 0;

    /**
     * The resource ID of Security Object's "Server URL" field.
     */
    final static int RES_SERVER_URL = 0;

    /**
     * The resource ID of Security Object's "Bootstrap server" field.
     */
    final static int RES_BOOTSTRAP = 1;

    /**
     * The resource ID of Security Object's "Security Mode" field.
     */
    final static int RES_SECURITY_MODE = 2;

    /**
     * The resource ID of Security Object's "Client Identity" field.
     */
    final static int RES_CLIENT_IDENTITY = 3;

    /**
     * The resource ID of Security Object's "Server Identity" field.
     */
    final static int RES_SERVER_IDENTITY = 4;

    /**
     * The resource ID of Security Object's "Private Key" field.
     */
    final static int RES_PRIVATE_KEY = 5;

    /**
     * The resource ID of Security Object's "Short server ID" field.
     */
    final static int RES_SERVER_ID = 10;

    /**
     * The default server ID.
     */
    public final static int DEFAULT_SERVER_ID = 10;

    /**
     * The name of the Security Object.
     */
    final static String SECURITY_OBJECT_NAME = "Security";

    private static final String LOG_TAG = "P2M_Security_Plugin";

    public static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The Security Object created at plugin startup.
     */
    private IP2MObject securityObject;

    /**
     * Holds only the single Security Object after onInit, and getObjects hands out a read-only
     * view. It is not the list of security instances, which getInstances builds from instance IDs.
     */
    private List<IP2MObject> instances = new ArrayList<>();

    /**
     * securityObject stays null until this method ends, so it must finish before onInitFinished
     * and before any store method that walks instances.
     */
    @Override
    protected void onInit(boolean isFirstRun) {
        super.onInit(isFirstRun);
        List resources = new ArrayList<>();

        // One resource per RES_ constant, each typed to match what SecurityInstance reads back:
        // STRING for the URL, BOOLEAN for the flag, INTEGER for mode and server ID, and OPAQUE for
        // identities and key.
        resources.add(P2MResourceFactory.createWriteOnlyStoredResource(RES_SERVER_URL, "Server URL", P2MType.STRING, p2mApi()));
        resources.add(P2MResourceFactory.createWriteOnlyStoredResource(RES_BOOTSTRAP, "Bootstrap server", P2MType.BOOLEAN, p2mApi()));
        resources.add(P2MResourceFactory.createWriteOnlyStoredResource(RES_SECURITY_MODE, "Security mode", P2MType.INTEGER, p2mApi()));
        resources.add(P2MResourceFactory.createWriteOnlyStoredResource(RES_CLIENT_IDENTITY, "Client identity", P2MType.OPAQUE, p2mApi()));
        resources.add(P2MResourceFactory.createWriteOnlyStoredResource(RES_SERVER_IDENTITY, "Server identity", P2MType.OPAQUE, p2mApi()));
        resources.add(P2MResourceFactory.createWriteOnlyStoredResource(RES_PRIVATE_KEY, "Private key", P2MType.OPAQUE, p2mApi()));
        resources.add(P2MResourceFactory.createWriteOnlyStoredResource(RES_SERVER_ID, "Server ID", P2MType.INTEGER, p2mApi()));

        SecurityObjectOperations securityObjectOperations = new SecurityObjectOperations(this);
        this.securityObject = P2MMutableObjectFactory.createObject(SECURITY_OBJECT_ID, SECURITY_OBJECT_NAME, resources, p2mApi(), securityObjectOperations);
        instances.add(this.securityObject);
    }

    @Override
    public void onInitFinished(boolean isFirstRun) {
        if (isFirstRun) {
            createBootstrapInstance();
        }
    }

    @Override
    public void onRegisterPluginAPI(IPluginAPIRegistry registry) {
        registry.registerPluginAPI(SecurityInstanceStore.class, this);
    }

    private void createBootstrapInstance() {
        P2MObjInstanceValue newVal = buildBootstrapValue();
        // Instance 0 of object 0 is used for the bootstrap server, and the create goes through the
        // object's own operations rather than straight to storage.
        P2MUri newUri = new P2MUri(SECURITY_OBJECT_ID, 0);
        CreateResult result = securityObject.getOperations().onCreateInst(newUri, newVal);
        // A failure is only logged and start-up continues;
        // findInstanceIdByServerId(DEFAULT_SERVER_ID) then finds nothing unless another instance
        // carries that ID.
        if (result.getStatus().isSuccess()) {
            pluginLog().i(LOG_TAG, "Bootstrap security instance created successfully at uri " + newUri);
        } else {
            pluginLog().e(LOG_TAG, "Could not create bootstrap security instance. Error: " + result.getStatus());
        }
    }

    /**
     * Server identity is the one resource left unset here; setServerIdentity can write it.
     */
    private P2MObjInstanceValue buildBootstrapValue() {
        P2MObjInstanceValue newVal = new P2MObjInstanceValue();
        newVal.resources.put(RES_SERVER_URL, new P2MValue(""));
        newVal.resources.put(RES_BOOTSTRAP, new P2MValue(true));
        // Stored as ordinal 0, which SecurityMode.fromValue turns back into PSK.
        newVal.resources.put(RES_SECURITY_MODE, new P2MValue(SecurityMode.PSK.ordinal()));
        byte[] clientId = TransportInfo.getClientId(p2mApi().getContext()).getBytes(UTF8);
        newVal.resources.put(RES_CLIENT_IDENTITY, new P2MValue(clientId));
        byte[] key = "PSK_PLACEHOLDER0".getBytes(UTF8);
        newVal.resources.put(RES_PRIVATE_KEY, new P2MValue(key));
        // deleteNonBootstrapInstances and hasNonBootstrapInstances recognise this instance by
        // DEFAULT_SERVER_ID (10), which equals RES_SERVER_ID only in value.
        newVal.resources.put(RES_SERVER_ID, new P2MValue(DEFAULT_SERVER_ID));
        return newVal;
    }

    @Override
    public List<IP2MObject> getObjects() {
        return Collections.unmodifiableList(instances);
    }

    @Override
    public List<SecurityInstance> getInstances() {
        // Builds one SecurityInstance per current instance ID without reading storage; each object
        // loads its resources on first access. This local list shadows the instances field.
        List<SecurityInstance> instances = new ArrayList<>();
        for (int id : this.securityObject.getOperations().getInstances()) {
            instances.add(new SecurityInstance(id, p2mApi()));
        }
        return instances;
    }

    @Override
    public SecurityInstance getInstanceByServerId(int serverId) {
        // A miss is logged at error level and returned as null, so callers check for null rather
        // than NOT_FOUND.
        int instanceId = findInstanceIdByServerId(serverId);
        if (instanceId == SecurityInstanceStore.NOT_FOUND) {
            pluginLog().e(LOG_TAG, "findInstanceIdByServerId(" + serverId + ") returning null.");
            return null;
        }
        return getInstance(instanceId);
    }

    @Override
    public SecurityInstance getInstance(int instanceId) {
        // Does not check that the instance exists; the object simply reads storage lazily under
        // this ID.
        return new SecurityInstance(instanceId, p2mApi());
    }

    @Override
    public int findInstanceIdByServerId(int serverId) {
        P2MValue value;
        // Linear scan in the order getInstances yields: the first matching server ID wins, and
        // instances without one are skipped. With instances 0 (ID 10) and 1 (ID 123), serverId 123
        // gives 1 and serverId 5 gives NOT_FOUND.
        for (int id : this.securityObject.getOperations().getInstances()) {
            value = p2mApi().readFromStorage(SECURITY_OBJECT_ID, id, RES_SERVER_ID);
            if (!value.isEmpty()) {
                int val = value.asInteger();
                if (serverId == val) {
                    return id;
                }
            }
        }
        return SecurityInstanceStore.NOT_FOUND;
    }

    /**
     * Writes one resource straight to storage, bypassing the object's operations, and returns
     * storage's success flag; a SecurityInstance that already cached the old value keeps returning
     * it.
     */
    @Override
    public boolean setServerIdentity(int instanceId, byte[] identity) {
        P2MValue serverIdentityValue = new P2MValue(identity);
        return p2mApi().writeToStorage(SECURITY_OBJECT_ID, instanceId, RES_SERVER_IDENTITY, serverIdentityValue);
    }

    @Override
    public boolean setServerUrl(int instanceId, String url) {
        P2MValue serverUrlValue = new P2MValue(url);
        return p2mApi().writeToStorage(SECURITY_OBJECT_ID, instanceId, RES_SERVER_URL, serverUrlValue);
    }

    @Override
    public void deleteNonBootstrapInstances() {
        pluginLog().d(LOG_TAG, "Deleting non-bootstrap security instances");
        // IDs are collected first and deleted in a second loop, so instances are not removed while
        // getInstances is being iterated.
        List<Integer> nonBootstrapInstances = new ArrayList<>();
        P2MValue shortId;
        for (int id : this.securityObject.getOperations().getInstances()) {
            shortId = p2mApi().readFromStorage(SecurityPlugin.SECURITY_OBJECT_ID, id, SecurityPlugin.RES_SERVER_ID);
            // The test is the stored server ID, not the bootstrap flag: an instance with no server
            // ID or any ID other than 10 is deleted. Server ID 123 goes, while the default
            // bootstrap instance stays.
            if (shortId.isEmpty() || shortId.asInteger() != SecurityPlugin.DEFAULT_SERVER_ID) {
                nonBootstrapInstances.add(id);
            }
        }
        for (int id : nonBootstrapInstances) {
            P2MUri delUri = new P2MUri(SecurityPlugin.SECURITY_OBJECT_ID, id);
            // Deletion goes through the object's operations rather than storage directly, and the
            // returned status is not checked.
            securityObject.getOperations().onDeleteInst(delUri);
        }
    }

    @Override
    public boolean hasNonBootstrapInstances() {
        P2MValue shortId;
        for (int id : this.securityObject.getOperations().getInstances()) {
            shortId = p2mApi().readFromStorage(SECURITY_OBJECT_ID, id, RES_SERVER_ID);
            // Uses the same test as deleteNonBootstrapInstances and returns on the first instance
            // that would be deleted there.
            if (shortId.isEmpty() || shortId.asInteger() != SecurityPlugin.DEFAULT_SERVER_ID) {
                return true;
            }
        }
        return false;
    }

    /**
     * This plugin provides no registry, activity, receiver, service or plugin callback, so each of
     * these hooks returns null.
     */
    @Override
    public PluginRegistry getRegistry() {
        return null;
    }

    @Override
    public IGenericActivity<?> getPluginActivity() {
        return null;
    }

    @Override
    public IGenericReceiver<SecurityPlugin> getPluginReceiver() {
        return null;
    }

    @Override
    public IGenericService<?> getPluginService() {
        return null;
    }

    @Override
    public IPluginCallback<?> getPluginCallback() {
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
        return SECURITY_OBJECT_NAME;
    }

    @Override
    public String pluginVersion() {
        return "1.0.0";
    }

}
