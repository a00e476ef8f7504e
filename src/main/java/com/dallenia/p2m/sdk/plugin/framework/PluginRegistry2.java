/*
 * Keeps one process-wide list of plugins and answers lookups against it. Plugins are added by
 * register and never removed. Each find method first calls P2MCore.initialize with the given
 * context, then scans the list in registration order. The name-based finds match a string against
 * one of the lists in each plugin's registry, ignoring case. findByObjectId instead searches the
 * objects each plugin exposes.
 */
package com.dallenia.p2m.sdk.plugin.framework;

import android.content.Context;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.sdk.core.P2MCore;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry2 {

	private static volatile PluginRegistry2 instance;
	private List<AbstractPlugin> plugins = new ArrayList<AbstractPlugin>();
	
	private PluginRegistry2() {

	}

	/**
	 * Double-checked locking: the volatile field lets the unlocked first check see a fully built
	 * instance, and the lock keeps two threads from each creating one.
	 */
	public static PluginRegistry2 getInstance() {
		if (instance == null) {
			synchronized (PluginRegistry2.class) {
				if (instance == null) {
					instance = new PluginRegistry2();
				}
			}
		}
		return instance;
	}

	public void register(AbstractPlugin plugin) {
		plugins.add(plugin);
	}

	public boolean isEmpty() {
		return plugins.isEmpty();
	}

	public ArrayList<AbstractPlugin> findByActivity(Context context,
			String aActivity) {
		P2MCore.initialize(context);
		ArrayList<AbstractPlugin> foundPlugins = new ArrayList<AbstractPlugin>();

		for (AbstractPlugin plugin : plugins) {
			// Plugins with no registry are skipped. A plugin is added once per matching entry, so
			// a registry listing both "Main" and "main" puts that plugin in the result twice for
			// "MAIN".
			if (plugin.getRegistry() != null) {
				for (String activity : plugin.getRegistry().activities) {
					if (activity.equalsIgnoreCase(aActivity)) {
						foundPlugins.add(plugin);
					}
				}
			}
		}
		return foundPlugins;
	}

	public ArrayList<AbstractPlugin> findByReceiverAction(Context context,
			String action) {
		P2MCore.initialize(context);
		ArrayList<AbstractPlugin> foundPlugins = new ArrayList<AbstractPlugin>();

		for (AbstractPlugin plugin : plugins) {
			if (plugin.getRegistry() != null) {
				for (String receiverAction : plugin.getRegistry().receiverActions) {
					if (receiverAction.equalsIgnoreCase(action)) {
						foundPlugins.add(plugin);
					}
				}
			}
		}

		return foundPlugins;
	}

	public ArrayList<AbstractPlugin> findByCallback(Context context,
			String callback) {
		P2MCore.initialize(context);
		ArrayList<AbstractPlugin> foundPlugins = new ArrayList<AbstractPlugin>();

		for (AbstractPlugin plugin : plugins) {
			if (plugin.getRegistry() != null) {
				for (String pluginCallback : plugin.getRegistry().callbacks) {
					if (pluginCallback.equalsIgnoreCase(callback)) {
						foundPlugins.add(plugin);
					}
				}
			}
		}

		return foundPlugins;
	}

	public ArrayList<AbstractPlugin> findByService(Context context,
			String service) {
		P2MCore.initialize(context);
		ArrayList<AbstractPlugin> foundPlugins = new ArrayList<AbstractPlugin>();

		for (AbstractPlugin plugin : plugins) {
			if (plugin.getRegistry() != null) {
				for (String pluginService : plugin.getRegistry().services) {
					if (pluginService.equalsIgnoreCase(service)) {
						foundPlugins.add(plugin);
					}
				}
			}
		}

		return foundPlugins;
	}

	/**
	 * Returns the first plugin, in registration order, that owns an object whose id equals id, or
	 * null if none does. Registries are not consulted here.
	 */
	public AbstractPlugin findByObjectId(Context context, int id) {
		P2MCore.initialize(context);
		for (AbstractPlugin p : plugins) {
			for (IP2MObject o : p.getObjects()) {
				if (o.getId() == id) {
					return p;
				}
			}
		}
		return null;
	}


}
