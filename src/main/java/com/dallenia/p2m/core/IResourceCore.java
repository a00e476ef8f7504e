/*
 * Announces asynchronous changes to one resource, a set of resources, or a whole instance, each
 * addressed by object and instance ids.
 */
package com.dallenia.p2m.core;

import java.util.Set;

public abstract interface IResourceCore
{
	abstract void asyncResourceChange(int objectId, int instanceId, int resourceId);

	abstract void asyncResourceChange(int objectId, int instanceId, Set<Integer> resourceIds);

	abstract void asyncInstanceChange(int objectId, int instanceId);
}
