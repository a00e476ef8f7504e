/*
 * Holds private parameter key strings; they are private and the constructor is private, so nothing
 * outside this class can read them.
 */
package com.dallenia.p2m.sdk.plugin.framework;

final class ParameterKeys {
    private static final String APPLICATION_VERSION = "ApplicationVersion";
    private static final String SDK_VERSION = "SdkVersion";
    private static final String APP_NAME = "AppName";
    private static final String PLUGIN_NAMES = "PluginNames";
    private static final String PLUGIN_VERSIONS = "PluginVersions";

    private ParameterKeys() {
    }
}
