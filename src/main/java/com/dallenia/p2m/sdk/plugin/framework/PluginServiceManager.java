package com.dallenia.p2m.sdk.plugin.framework;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.sdk.intent.PluginIntents;
import com.dallenia.p2m.sdk.util.AesWrapper;
import com.dallenia.p2m.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * PluginServiceManager is used manage list of {@link IGenericService} which 
 * should be restarted when GenericService is restarted.
 */
public class PluginServiceManager {
	/**
	 * Log tag
	 */
	private static final String LOG_TAG = "P2M_PluginServiceManager";

	/**
	 * Temporary file name to store active plugin services
	 */
	private static final String ACTIVE_SERVICES_TEMP_FILE = "active_plugin_services_temp";

	/**
	 * File name to store active plugin services
	 */
	private static final String ACTIVE_SERVICES_FILE = "active_plugin_services";

	/**
	 * Singleton instance.
	 */
	private static volatile PluginServiceManager instance = null;

	/**
	 * List which contains all plugin services which are started.
	 */
	ArrayList<PluginServiceManager$ServiceInfo> activeServices = new ArrayList<PluginServiceManager$ServiceInfo>();

	/**
	 * This variable determines if the list of active PluginServices 
	 * has already been loaded.
	 */
	private boolean initialized = false;

	/**
	 * The persisted list is loaded once, with the context of the first getInstance call.
	 */
	private PluginServiceManager(Context context){
		loadActivePluginServices(context);
	}

	/**
	 * Get instance of singleton Plugin Service Manager.
	 */
	public static PluginServiceManager getInstance(Context context){
		// Double-checked locking; the volatile field makes the constructed instance visible to
		// other threads.
		if(instance == null){
			synchronized(PluginServiceManager.class){
				if(instance == null)
					instance = new PluginServiceManager(context);
			}
		}
		return instance;
	}

	/**
	 * Get list of plugin services which support given action.
	 */
	public ArrayList<PluginServiceManager$ServiceInfo> getRespondingPluginServices(Context context, Intent intent){
		Logger.d(LOG_TAG, "getRespondingPluginServices called");
		ArrayList<PluginServiceManager$ServiceInfo> serviceList = new ArrayList<PluginServiceManager$ServiceInfo>();
		if(intent != null){
			// Services are matched by the "PluginActionService" extra, not the intent action. Each
			// call builds new ServiceInfo objects, separate from the active list, and skips
			// plugins without a plugin service.
			String pluginAction = intent.getStringExtra("PluginActionService");
			Logger.d(LOG_TAG, "pluginAction: " + pluginAction);
			List<AbstractPlugin> pluginList = PluginRegistry2.getInstance().findByService(context, pluginAction);
			for(AbstractPlugin plugin: pluginList){
				PluginServiceManager$ServiceInfo serviceInfo = new PluginServiceManager$ServiceInfo();
				serviceInfo.plugin = plugin;
				IGenericService<?> pluginService = plugin.getPluginService();
				if(pluginService != null){
					serviceInfo.pluginService = pluginService;
					serviceList.add(serviceInfo);
				}
			}
		}
		return serviceList;
	}

	/** 
	 * Get List of Plugin services which are wishing to restart, after generic service restart
	 */
	public List<PluginServiceManager$ServiceInfo> getActiveServices(Context context) 
	{
		// Returns the live list, not a copy; the file is read only on the first call.
		loadActivePluginServices(context);
		return activeServices;
	}

	/** 
	 * Find matching active service for given plugin
	 */
	public PluginServiceManager$ServiceInfo findActiveService(Context context, AbstractPlugin plugin) 
	{
		loadActivePluginServices(context);
		synchronized(activeServices)
		{
			for (PluginServiceManager$ServiceInfo serviceInfo : activeServices) 
			{
				// Entries whose plugin could not be resolved never match.
				if (serviceInfo.plugin != null && serviceInfo.plugin.equals(plugin))
				{
					return serviceInfo;
				}
			}
		}

		return null;
	}

	/**
	 * Remove plugin's active service from the active list.
	 * If forceStop is True, the service is stopped.
	 */
	public boolean removeActivePluginService(Context context, int pluginId, boolean forceStop) {
		AbstractPlugin plugin = PluginRegistry2.getInstance().findByObjectId(context, pluginId);
		// An unknown id is only logged; with a null plugin no entry matches, so nothing is
		// removed.
		if(plugin == null){
			Logger.e(LOG_TAG, "removeActivePluginService - unknown plugin id: " + pluginId);
		}
		Logger.d(LOG_TAG, "removeActivePluginService called, should forceStop service: " + forceStop);
		loadActivePluginServices(context);
		List<PluginServiceManager$ServiceInfo> list = new ArrayList<PluginServiceManager$ServiceInfo>();
		boolean result = false;
		synchronized (activeServices) {
			Iterator<PluginServiceManager$ServiceInfo> itr = activeServices.iterator();
			while(itr.hasNext()){
				PluginServiceManager$ServiceInfo serviceInfo = itr.next();
				if(serviceInfo.plugin != null && serviceInfo.plugin.equals(plugin)){
					// Services to stop are collected here and destroyed after the lock is
					// released, so plugin code never runs while holding activeServices.
					if(forceStop && serviceInfo.pluginService != null){
						list.add(serviceInfo);
					}
					itr.remove();
				}
			}
			// The file is rewritten even when nothing was removed.
			saveActivePluginServices(context);
		}
		if(list.size() > 0){
			for (PluginServiceManager$ServiceInfo serviceInfo : list) 
			{
				try{
					serviceInfo.pluginService.onDestroy(context);
				}catch(Exception e){
					Logger.e("Plugin threw exception", e);
				}
			}
			// True only if at least one service was force-stopped; removal without forceStop
			// returns false.
			result = true;
		}
		synchronized (activeServices) {
			// An empty list stops GenericService through an intent limited to this package.
			if(activeServices.size() == 0){
				Logger.d(LOG_TAG, "Stopping GenericService because there's no active PluginServices left");
				Intent intent = new Intent(PluginIntents.ACTION_GENERIC_PLUGIN_SERVICE);
				intent.setPackage(context.getPackageName());
				context.stopService(intent);
			}
		}
		return result;
	}

	/**
	 * Add plugin's active service to managed list.
	 */
	public boolean addActivePluginService(Context context, PluginServiceManager$ServiceInfo serviceInfo) {
		boolean res = false;
		if(serviceInfo != null){
			Logger.d(LOG_TAG, "addActivePluginService called, pluginName: " + serviceInfo.plugin); 
			synchronized (activeServices) {
				// There is no duplicate check: adding the same plugin twice stores two entries.
				res = activeServices.add(serviceInfo);
				saveActivePluginServices(context);
			}
		}else{
			Logger.d(LOG_TAG, "addActivePluginService called with null serviceInfo!");
		}
		return res;
	}

	/**
	 * This method calls the PluginServices's onCreate and onStartCommand 
	 * methods for all services which are marked as active. It's called by
	 * GenericService.onStartCommand() method after start/restart of the GenericService.
	 */
	public int restartAllActivePluginServices(Context context, Intent intent, int flags, int startId){
		Logger.d(LOG_TAG, "restartAllActivePluginServices called");
		int n = 0;
		List<PluginServiceManager$ServiceInfo> services = getActiveServices(context);
		List<PluginServiceManager$ServiceInfo> snapshot;
		synchronized (services) {
			snapshot = new ArrayList<PluginServiceManager$ServiceInfo>(services);
		}
		for (PluginServiceManager$ServiceInfo serviceInfo : snapshot) 
		{
			if(serviceInfo.active){
				// first call onCreate on each plugin using resolved plugin interface
				try{
					serviceInfo.pluginService.onCreate(context);
					serviceInfo.pluginService.onStartCommand(context, intent, flags, startId);
				}catch(Exception e){
					Logger.e("Plugin " + serviceInfo.plugin + "threw exception", e);
				}
				n++;
				Logger.d(LOG_TAG, serviceInfo.plugin + " PluginService is restarted");
			}
		}
		return n;
	}

	/** 
	 * Save the List of Plugin services which are wishing to restart, after generic service restart
	 */
	private synchronized void saveActivePluginServices(Context context) 
	{
		Logger.d(LOG_TAG, "saveActivePluginServices called");
		if(context != null)
		{
			try {
				// The list is written to a temporary file first and renamed afterwards, so a
				// failed write leaves the previous file in place.
				try (FileOutputStream outputStream = context.openFileOutput(ACTIVE_SERVICES_TEMP_FILE, Context.MODE_PRIVATE);
						// Write to encrypted file
						ObjectOutputStream encryptionOutputStream = AesWrapper.getInstance(context).getEncryptionOutputStream(outputStream)) {
					// Each element writes only its plugin id and active flag; see ServiceInfo.
					encryptionOutputStream.writeObject(activeServices);

					// close streams
					encryptionOutputStream.flush();

					encryptionOutputStream.close();
				}

				// rename active_plugin_services_temp back to active_plugin_services
				File tempFile = new File(context.getFilesDir(), ACTIVE_SERVICES_TEMP_FILE);
				tempFile.renameTo(new File(context.getFilesDir(),ACTIVE_SERVICES_FILE));

				logActivePluginServices();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** 
	 * Load the List of Plugin services which are wishing to restart, after generic service restart
	 */
	@SuppressWarnings("unchecked")
	private synchronized void loadActivePluginServices(Context context) 
	{
		Logger.d(LOG_TAG, "loadActivePluginServices called, isInitialized: " + initialized);

		// After the first attempt, even a failed one, the file is not read again, and later calls
		// use the in-memory list.
		if(!initialized)
		{
			if(context != null)
			{
				try{
					FileInputStream f = context.openFileInput(ACTIVE_SERVICES_FILE);
					if(f == null){
						activeServices = new ArrayList<PluginServiceManager$ServiceInfo>();
					}else{
						// Read from encrypted file
						activeServices = (ArrayList<PluginServiceManager$ServiceInfo>) AesWrapper.getInstance(context).getDecryptionInputStream(f).readObject();

						// resolve plugins by their stored ids
						for (PluginServiceManager$ServiceInfo serviceInfo: activeServices) 
						{
							// Deserialized entries carry only the id and flag, so plugin and
							// service are looked up again. An unknown id throws; that entry is
							// logged and skipped.
							try{
								serviceInfo.resolvePlugin(context);
							}catch(Exception e){
								Logger.e(LOG_TAG, "Could not resolve active plugin service: " + e);
							}
						}

						logActivePluginServices();
					}
				}catch(FileNotFoundException e){
					// A missing file leaves the list empty.
					Logger.w(LOG_TAG, ACTIVE_SERVICES_FILE + " not found, this should happen only during first start-up when no plugin service has been started yet: " + e);
				}catch (Exception e){
					Logger.e(LOG_TAG, "Generic Service load active plugin services exception: " + e);
				}finally{
					initialized = true;
				}
			}
		}
	}

	// Log Plugin services which are wishing to restart, after generic service restart
	private void logActivePluginServices()
	{
		if(Logger.isLogEnabled()){
			Logger.d(LOG_TAG, "******************ActivePluginServices****************************");

			synchronized(activeServices){
				for (Iterator<PluginServiceManager$ServiceInfo> i = activeServices.iterator(); i.hasNext();) {
					PluginServiceManager$ServiceInfo activeInfo = i.next();
					Logger.d(LOG_TAG, "activePluginService: " + activeInfo.plugin);
					Logger.d(LOG_TAG, "service: " + activeInfo.pluginService);
				}
			}
		}
	}

}
