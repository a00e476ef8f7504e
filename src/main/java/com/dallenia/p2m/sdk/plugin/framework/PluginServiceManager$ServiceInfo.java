package com.dallenia.p2m.sdk.plugin.framework;

import android.content.Context;

import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericService;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Internal class which holds information about services attached to intent
 * and then restart corresponding services by generic service.
 */
public class PluginServiceManager$ServiceInfo implements Externalizable{
	/**
	 * Serial version Id
	 */
	private static final long serialVersionUID = 1L;
	/**
	 *  plugin object id 
	 */
	int pluginId;
	/**
	 * AbstractPlugin
	 */
	AbstractPlugin plugin;
	/**
	 * Service which support restart, so plugins implements it.
	 */
	IGenericService<?> pluginService;
	/**
	 * Flag whether service is marked as active by compatible plugin
	 */
	boolean active;

	/*
	 *  (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException {
		// Must read in the same order writeExternal writes: the int id, then the boolean flag.
		// Reading relies on the implicit public no-arg constructor.
		pluginId = in.readInt();
		active = in.readBoolean();
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The stored id is that of the plugin's first object, so plugin must be set and have an
		// object.
		out.writeInt(plugin.getObjects().get(0).getId());
		out.writeBoolean(active);
	}

	/**
	 * Resolved plugin and tries to convert into IGenericService.
	 * Throws ClassNotFoundException if failed
	 */
	public void resolvePlugin(Context context) throws ClassNotFoundException{
		// Rebuilds the fields that are not persisted; an id the registry doesn't know throws
		// ClassNotFoundException.
		plugin = PluginRegistry2.getInstance().findByObjectId(context, pluginId);
		if(plugin != null){
			pluginService = plugin.getPluginService();
		}else{
			throw new ClassNotFoundException();
		}
	}
}
