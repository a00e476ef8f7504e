package com.dallenia.p2m.sdk.plugin.framework.database;

import com.dallenia.p2m.core.IP2MObject;

import java.util.List;

/**
 * An IP2MObject that also exposes its resources as a list of Resource objects.
 */
public interface ResourceContainer extends IP2MObject {

    /**
     * Returns the list of Resource objects of this object.
     * @return list of resources
     */
	List<Resource> getResources2();
}
