/*
 * Gives read access to one stored Security Object instance, identified by its instance ID, through
 * IP2MApi storage. Each getter reads its resource on the first call and keeps the result in a
 * field, so later calls reuse it and never see writes made afterwards. An empty resource leaves
 * the field null, so storage is read again on the next call. The constructor loads nothing.
 */
package com.dallenia.p2m.sdk.plugin.security;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.plugin.framework.IP2MApi;

public class SecurityInstance {

    /**
     * Boxed and reference types let null mean "not loaded yet"; primitives could not tell an
     * unread value from a stored zero or false.
     */
    private Integer serverId;
    private String serverUrl;
    private Boolean bootstrap;
    private SecurityMode securityMode;
    private byte[] clientIdentity;
    private byte[] serverIdentity;
    private byte[] privateKey;
    private IP2MApi api;
    private int instanceId;

    public SecurityInstance(int instanceId, IP2MApi api) {
        this.api = api;
        this.instanceId = instanceId;
    }

    public IP2MApi getApi() {
        return api;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public String getServerUrl() {
        if (serverUrl == null) {
            P2MValue v = api.readFromStorage(SecurityPlugin.SECURITY_OBJECT_ID, instanceId, SecurityPlugin.RES_SERVER_URL);
            if (!v.isEmpty()) {
                serverUrl = v.asString();
            }
        }
        return serverUrl;
    }

    /**
     * A stored number outside the enum range makes fromValue return null, so the mode stays
     * unloaded and is re-read on each call; a stored 1, for example, gives RPK.
     */
    public SecurityMode getSecurityMode() {
        if (securityMode == null) {
            P2MValue v = api.readFromStorage(SecurityPlugin.SECURITY_OBJECT_ID, instanceId, SecurityPlugin.RES_SECURITY_MODE);
            if (!v.isEmpty()) {
                securityMode = SecurityMode.fromValue(v.asInteger());
            }
        }
        return securityMode;
    }

    /**
     * Returns false both when the flag is stored as false and when nothing is stored.
     */
    public boolean isBootstrap() {
        if (bootstrap == null) {
            P2MValue v = api.readFromStorage(SecurityPlugin.SECURITY_OBJECT_ID, instanceId, SecurityPlugin.RES_BOOTSTRAP);
            if (!v.isEmpty()) {
                bootstrap = v.asBoolean();
            }
        }
        return bootstrap != null && bootstrap;
    }

    /**
     * Hands out the cached array itself, so a caller that changes its bytes also changes what
     * later calls return.
     */
    public byte[] getClientIdentity() {
        if (clientIdentity == null) {
            P2MValue v = api.readFromStorage(SecurityPlugin.SECURITY_OBJECT_ID, instanceId, SecurityPlugin.RES_CLIENT_IDENTITY);
            if (!v.isEmpty()) {
                clientIdentity = v.asOpaque();
            }
        }
        return clientIdentity;
    }

    public byte[] getServerIdentity() {
        if (serverIdentity == null) {
            P2MValue v = api.readFromStorage(SecurityPlugin.SECURITY_OBJECT_ID, instanceId, SecurityPlugin.RES_SERVER_IDENTITY);
            if (!v.isEmpty()) {
                serverIdentity = v.asOpaque();
            }
        }
        return serverIdentity;
    }

    public byte[] getPrivateKey() {
        if (privateKey == null) {
            P2MValue v = api.readFromStorage(SecurityPlugin.SECURITY_OBJECT_ID, instanceId, SecurityPlugin.RES_PRIVATE_KEY);
            if (!v.isEmpty()) {
                privateKey = v.asOpaque();
            }
        }
        return privateKey;
    }

    /**
     * SecurityInstanceStore.NOT_FOUND while no server ID is stored.
     */
    public int getServerId() {
        if (serverId == null) {
            P2MValue v = api.readFromStorage(SecurityPlugin.SECURITY_OBJECT_ID, instanceId, SecurityPlugin.RES_SERVER_ID);
            if (!v.isEmpty()) {
                serverId = v.asInteger();
            }
        }
        return serverId != null ? serverId : SecurityInstanceStore.NOT_FOUND;
    }
}
