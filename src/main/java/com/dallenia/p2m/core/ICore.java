package com.dallenia.p2m.core;

import java.util.Set;

/**
 * The object core as plugins see it: change signals, execution, the plugin API registry and the
 * core's task queue.
 */
public interface ICore extends IResourceCore, IRequestLayerCore, IPluginAPIRegistry
{
	public <T> T getUniquePluginAPI(Class<T> apiClass);

	public <T> Set<T> getPluginAPI(Class<T> apiClass);

	public IP2MExecutorPluginAPI getExecutorPluginAPI(int objectID);

	public boolean isTaskQueueThread();

	public void runNowInTaskQueue(Runnable runnable);

	public void runLaterInTaskQueue(Runnable runnable);
}
