package com.dallenia.p2m.plugin.framework;

/**
 * What a plugin service's onCreate hands back to its host.
 */
public class ServiceOverrides {
}
