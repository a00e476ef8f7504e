package com.dallenia.p2m.core;

/**
 * Where a plugin registers the APIs it offers to other plugins.
 */
public interface IPluginAPIRegistry
{
	public <T> void registerPluginAPI(Class<T> apiClass, T implementation);
}
