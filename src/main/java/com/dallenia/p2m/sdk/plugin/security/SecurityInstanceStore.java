package com.dallenia.p2m.sdk.plugin.security;

import java.util.List;

/**
 * Implemented by SecurityPlugin, which registers itself under this interface. Lookups use the
 * short server ID, not the instance ID. NOT_FOUND (0x80000000) is Integer.MIN_VALUE, and
 * getInstanceByServerId compares against it exactly. In the implementation, bootstrap instances
 * are those whose server ID equals DEFAULT_SERVER_ID (10), whatever their bootstrap flag says.
 */
public interface SecurityInstanceStore {

    /**
     * Returned by findInstanceIdByServerId when no matching security instance
     * can be found.
     */
    final static int NOT_FOUND = 0x80000000;

    /**
     * Returns all defined server instances
     *
     * @return a list of all SecurityInstance objects
     */
    List<SecurityInstance> getInstances();

    /**
     * Utility function. Effectively calls findInstanceIdByServerId(serverId) to
     * find the instance ID, then calls getInstance(instanceId) to return the
     * instance.
     *
     * @param serverId The numeric ID of the server
     * @return the instance of the server which matches the query, if any.
     * Otherwise, return null
     */
    SecurityInstance getInstanceByServerId(int serverId);

    /**
     * Returns the SecurityInstance corresponding to a given instance ID
     *
     * @param instanceId The numeric instance ID
     * @return the server instance
     */
    SecurityInstance getInstance(int instanceId);

    /**
     * Given a P2M server ID, return the corresponding instance ID
     *
     * @param serverId the P2M server ID
     * @return the instance ID corresponding to the server ID, NOT_FOUND (0x80000000) otherwise
     */
    int findInstanceIdByServerId(int serverId);

    /**
     * Deletes all instances whose server ID is not the default (bootstrap) server ID.
     */
    void deleteNonBootstrapInstances();

    /**
     * Do we have any non-bootstrap security instances?
     */
    boolean hasNonBootstrapInstances();

    /**
     * Sets the server URL for a given instance of the Security Plugin
     *
     * @param instanceId the numeric instance ID
     * @param url the server URL
     * @return True if successful, False otherwise
     */
    boolean setServerUrl(int instanceId, String url);

    /**
     * Sets the server identity for a given instance of the Security Plugin
     *
     * @param instanceId the numeric instance ID
     * @param identity the server identity
     * @return True if successful, False otherwise
     */
    boolean setServerIdentity(int instanceId, byte[] identity);
}
