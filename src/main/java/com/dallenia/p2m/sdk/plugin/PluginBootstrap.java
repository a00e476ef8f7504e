package com.dallenia.p2m.sdk.plugin;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.data.P2MValueType;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IP2MApi;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.configuration.ConfigurationPlugin;
import com.dallenia.p2m.sdk.plugin.framework.FilePluginLog;
import com.dallenia.p2m.sdk.plugin.framework.PluginRegistry2;
import com.dallenia.p2m.sdk.plugin.framework.database.ClientApiDbImpl;
import com.dallenia.p2m.sdk.plugin.security.SecurityPlugin;
import com.dallenia.p2m.util.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Class performing registration of plugins into framework at startup,
 * including first run and application update execution.
 * 
 */
public final class PluginBootstrap {
	
	private static final String VERSION_KEY = "SPI_APP_VERSION";
	
	private static final String TAG = "P2M_StaticPluginInit";
	
	/**
	 * Guarded by the class lock. Once true, both register and initialize do nothing.
	 */
	private static boolean initialized = false;
	
	/**
	 * A HashSet, so plugins are iterated in no particular order, not in the order of the
	 * registered list.
	 */
	private static Set<AbstractPlugin> plugins = new HashSet<AbstractPlugin>();

	/**
	 * Initializes registered plugins, executing "first run" and "app update" handling.
	 * 
	 * Method is synchronized and does nothing once initialization has completed.
	 * 
	 * @param context
	 * 			Application context.
	 */
	public static synchronized void initialize(Context context, P2MCore core) {
		if (!initialized) {
			IP2MApi apiImpl = ClientApiDbImpl.getInstance(context, core);

			// check for app version change
			boolean isUpgrade = false;
			int appVersion = getAppVersion(context);
			// A missing stored version reads as -1, so any version code of 0 or more counts as
			// newer.
			int storedVersion = apiImpl.readFromStorage(-1, VERSION_KEY, P2MValueType.forSingle(P2MType.INTEGER)).getOrElse(-1);
			if (appVersion > storedVersion) {
				// It counts as an upgrade only if a version above 0 was stored before. Otherwise
				// the key is created instead of overwritten. When the app version is not newer,
				// nothing is written.
				isUpgrade = storedVersion > 0;
				if (isUpgrade) {
					Logger.d(TAG, String.format(Locale.US, "Application updated from v%d to v%d, checking plugins", storedVersion, appVersion));	
					apiImpl.writeToStorage(-1, VERSION_KEY, new P2MValue(appVersion));
				} else {									
					apiImpl.createInStorage(-1, VERSION_KEY, new P2MValue(appVersion));
				}				
			}
			
			FilePluginLog pluginLog = FilePluginLog.getInstance(apiImpl);
			// use plugin log for logging
			Logger.setPluginLog(pluginLog);
		
			// register implemented APIs with core first (before initialization)
			for (AbstractPlugin plugin: plugins) {
				plugin.onRegisterPluginAPI(core);
			}
		
			for (AbstractPlugin plugin : plugins) {
				// check for first run flag
				String PLUGIN_FIRST_RUN_KEY = firstRunKey(plugin);
				// A first run is an absent flag. The key includes the plugin version, so a new
				// plugin version runs its first-run handling again.
				boolean firstRun = apiImpl.readFromStorage(-1, PLUGIN_FIRST_RUN_KEY, 
						P2MValueType.forSingle(P2MType.BOOLEAN)).isEmpty();
				
				// execute init
				plugin.init(apiImpl, pluginLog, firstRun);
				
				// store first run flag (if needed)
				if (firstRun) {
					apiImpl.writeToStorage(-1, PLUGIN_FIRST_RUN_KEY, new P2MValue(false));
				}
				
				// getObjects is read only after init has run, so objects built during
				// initialization are included.
				registerObjects(core, plugin);
				
				// Plugin versions are compared only on an app upgrade. A fresh install writes no
				// plugin version keys.
				if (isUpgrade) {
					String verKey = versionStorageKey(plugin);
					String version = apiImpl.readFromStorage(-1, verKey, 
							P2MValueType.forSingle(P2MType.STRING)).getOrElse((String) null);
					
					String pluginVersion = getPluginVersionOr(plugin, "0.0");
					
					// version key is missing, create it
					if (version == null) {
						// A plugin seen for the first time during an upgrade only has its version
						// recorded. None of its objects are reported as updated.
						apiImpl.createInStorage(-1, verKey, new P2MValue(pluginVersion));
					} else {					
						// plugin has been updated
						if (!version.equals(pluginVersion)) {
							Collection<IP2MObject> descriptors = plugin.getObjects();
							for(IP2MObject dscr: descriptors) {
								// Each object id of the plugin is reported as updated before the
								// new version overwrites the stored one.
								apiImpl.onObjectUpdated(dscr.getId());
							}
						}
						apiImpl.writeToStorage(-1, verKey, new P2MValue(pluginVersion));
					}
				}
				plugin.onInitFinished(firstRun);
			}
			
			// Set only after every plugin is done. If a plugin throws, this stays false and a
			// later call starts over, registering APIs and objects again.
			initialized = true;
		}
	}

	/**
	 * Registers passed list of plugins to be initialized in future. This method
	 * does not have to be called to register engine plugins (see {@link SecurityPlugin},
	 * {@link ConfigurationPlugin}), which are automatically registered at the beginning.
	 * 
	 * Method does nothing if {@link #initialize(Context, P2MCore)} has been called.
	 * 
	 * Methods registers passed plugins, including engine plugins. If this method
	 * is called several times, only registrations from latest call are stored (during
	 * initialization).
	 * 
	 * @param pluginList
	 */
	public static synchronized void register(List<? extends AbstractPlugin> pluginList) {
		// Each call replaces the earlier set, re-adding the two engine plugins. Calls after
		// initialization are ignored.
		if (!initialized) {
			plugins.clear();
			plugins.add(new SecurityPlugin());
			plugins.add(new ConfigurationPlugin());
			
			plugins.addAll(pluginList);
		}
	}
	
	/**
	 * Registers plugin in plugin registry and adds its objects to the core.
	 * 
	 * @param plugin
	 * 			Plugin to register.
	 */
	private static void registerObjects(P2MCore core, AbstractPlugin plugin) {
		PluginRegistry2.getInstance().register(plugin);
		core.addObjects(plugin.getObjects());
	}
	
	/**
	 * Flag indicating "first run". Plugin version is added to make sure
	 * even after update "first run" is executed properly.
	 * 
	 * @param plugin
	 * 			Plugin for which first run flag is to be determined.
	 * @return String key for first run flag
	 */
	private static String firstRunKey(AbstractPlugin plugin) {
		// Example: "StaticPluginInit_FIRST_RUN_ConfigurationPlugin_1.1.1"; a null plugin version
		// becomes "0.0".
		return String.format("%s_%s_%s", "StaticPluginInit_FIRST_RUN", getPluginName(plugin), 
				getPluginVersionOr(plugin, "0.0"));
	}

	/**
	 * Key for version. A changed version marks all plugin objects as updated.
	 * 
	 * @param plugin
	 * 			Plugin for which version is to be determined.
	 * @return String key for version flag
	 */
	private static String versionStorageKey(AbstractPlugin plugin) {
		// Keys use the simple class name, so plugin classes with the same simple name in different
		// packages share keys.
		return "plugin_version_" + getPluginName(plugin);
	}
	
	/**
	 * Retrieves version code for application in passed context.
	 * 
	 * @param context
	 * 			Application context.
	 * @return Application version code or 0 if version could not be determined
	 */
	public static int getAppVersion(Context context) {
		int versionCode = 0;
		try {
			// Stays 0 if the package is not found.
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException ex) {
			// ignore
		}
		return versionCode;
	}
	
	/**
	 * Determines plugin version. If version provided by plugin is null,
	 * defaultVersion is used instead.
	 * 
	 * @param plugin
	 * 			Plugin for which version is to be determined.
	 * @param defaultVersion
	 * 			Default version to be used if AbstractPlugin.pluginVersion()
	 * 			method returns null.
	 * @return Plugin version or defaultVersion if version method returns null.
	 */
	private static String getPluginVersionOr(AbstractPlugin plugin, String defaultVersion) {
		String ver = plugin.pluginVersion();
		return (ver != null) ? ver : defaultVersion;
	}

	/**
	 * Plugin name, for internal (non-user visible) purposes.
	 * 
	 * @param plugin
	 * 			Plugin for which name is to be determined.
	 * @return Internal plugin name.
	 */
	private static String getPluginName(AbstractPlugin plugin) {
		return plugin.getClass().getSimpleName();
	}	
	
	/**
	 * Returns the live set, not a copy.
	 */
	public static Set<AbstractPlugin> getPlugins() {
		return plugins;
	}

}
