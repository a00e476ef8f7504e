package com.dallenia.p2m.core;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;

/**
 * Handles execution for resources of the single object ID returned by getObjectID; onExec reports
 * its outcome as a P2MError.
 */
public interface IP2MExecutorPluginAPI
{
	/**
	 * Returns the object ID for resources to be handled by this executor.
	 * 
	 * @return Object ID
	 */
	public int getObjectID();

	/**
	 * Implements execute callback for resources handled by this executor.
	 * 
	 * @param uri P2M URI of the to be executed resource.
	 * @param resourceMap Value of the resource.
	 * @param content Content of this executor's object instance.
	 * @return P2M error
	 */
	public P2MError onExec(P2MUri uri, P2MValue resourceMap, String content);
}
