/*
 * Hosts plugin services inside one Android service, using the PluginServiceManager singleton to
 * track which plugin services are active. The first onStartCommand of an instance restarts every
 * persisted entry flagged active; then, for a non-null intent, each plugin service matching its
 * "PluginActionService" extra gets onStartCommand, preceded by onCreate and recording in the
 * active list when it was not already there. The service stops itself when no plugin service was
 * counted. Bind, unbind and rebind reach a plugin only when exactly one plugin service responds to
 * the intent, and onDestroy is passed to every active entry.
 */
package com.dallenia.p2m.sdk.plugin.framework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dallenia.p2m.sdk.util.CrashReporter;
import com.dallenia.p2m.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * GenericService is used to properly start particular PluginService
 * and manage all PluginServices which should be restarted on each start/restart of the GenericService.
 * 
 */
public class GenericService extends Service {
	/**
	 * Log tag
	 */
	private static final String LOG_TAG = "P2M_GenericService";

	/**
	 * Set in onCreate, which Android runs before onStartCommand and onBind; the manager is a
	 * process-wide singleton loaded from its persisted file.
	 */
	private PluginServiceManager pluginServiceManager;

	/**
	 * Helper variable, to track if all active PluginServices already restarted
	 */
	private boolean started = false;

	@Override
	public void onCreate() {
		Logger.d(LOG_TAG, "onCreate called");
		super.onCreate();
		CrashReporter.install();
		pluginServiceManager = PluginServiceManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.d(LOG_TAG, "onStartCommand called, intent: " + intent);

		int pluginServicesNumber = 0;
		// started is per instance, so a new instance restarts the persisted services once; later
		// calls only count the stored entries, whether flagged active or not.
		if(!started){
			// restart all particular services which are active
			pluginServicesNumber = pluginServiceManager.restartAllActivePluginServices(this, intent, flags, startId);
			started = true;
		}else{
			List<PluginServiceManager$ServiceInfo> helper = pluginServiceManager.getActiveServices(this);
			pluginServicesNumber = helper != null ? helper.size() : 0;
		}

		// pass attached intent to those PluginServices which support it
		if(intent != null){
			ArrayList<PluginServiceManager$ServiceInfo> pluginServiceList = pluginServiceManager.getRespondingPluginServices(this, intent);
			for(PluginServiceManager$ServiceInfo pluginServiceInfo: pluginServiceList){
				// An entry counts as running when the manager's list already holds one for an
				// equal plugin.
				PluginServiceManager$ServiceInfo serviceInfo = pluginServiceManager.findActiveService(this, pluginServiceInfo.plugin);
				if(serviceInfo != null){// plugin service is currently running for sure
					Logger.d(LOG_TAG, pluginServiceInfo.plugin + " plugin already has active service for action: " + intent.getAction() +
							", only onStartCommand is called");
					try{
						// For an already running plugin, the returned start mode is ignored and
						// its active flag stays unchanged.
						serviceInfo.pluginService.onStartCommand(this, intent, flags, startId);
					}catch(Exception e){
						Logger.e("Plugin " + pluginServiceInfo.plugin + " + threw exception", e);
					}
				}else{
					Logger.d(LOG_TAG, pluginServiceInfo.plugin + " plugin isn't currently active for action: " + intent.getAction() +
							", onCreateInst and onStartCommand are called");

					// The entry is added to the active list after this block even when the plugin
					// throws or returns a non-sticky mode; the active flag alone decides whether
					// it is restarted later.
					try{
						pluginServiceInfo.pluginService.onCreate(this);

						int onStartCommandResult = pluginServiceInfo.pluginService.onStartCommand(this, intent, flags, startId);
						if(onStartCommandResult == Service.START_STICKY || onStartCommandResult == Service.START_STICKY_COMPATIBILITY)
							pluginServiceInfo.active = true;

					}catch(Exception e){
						Logger.e("Plugin " + pluginServiceInfo.plugin + " + threw exception", e);
					}
					// onCreateInst + onStartCommand is called, put it into the active services list
					pluginServiceManager.addActivePluginService(this, pluginServiceInfo);
				}
				// Both running and newly created plugin services count; for example no active
				// entries and an intent matched by one plugin gives 1, so the service keeps
				// running, while a null intent with no entries gives 0 and stopSelf().
				pluginServicesNumber++;
			}
		}

		if(pluginServicesNumber <=0){
			stopSelf();
		}
		Logger.d(LOG_TAG, "onStartCommand ended");
		// Returning START_STICKY lets the system restart the service with a null intent, in which
		// case only the persisted restart path runs.
		return Service.START_STICKY;
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Zero or several responding plugin services make the binding ambiguous, so null is
		// returned; a plugin exception also ends in null.
		ArrayList<PluginServiceManager$ServiceInfo> serviceInfoList = pluginServiceManager.getRespondingPluginServices(this, intent);

		if(serviceInfoList.size()==1){
			try{
				PluginServiceManager$ServiceInfo serviceInfo = serviceInfoList.get(0);
				return serviceInfo.pluginService.onBind(this, intent);
			}catch(Exception e){
				Logger.e("Plugin threw exception", e);
			}
		}else{
			Logger.d(LOG_TAG, "Invalid size - " + serviceInfoList.size() + " of responding PluginServices,  onBind method returning null");	
		}
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		ArrayList<PluginServiceManager$ServiceInfo> serviceInfoList = pluginServiceManager.getRespondingPluginServices(this, intent);

		// Same single-responder rule as onBind; ambiguity or a plugin exception returns false.
		if(serviceInfoList.size()==1){
			try{
				PluginServiceManager$ServiceInfo serviceInfo = serviceInfoList.get(0);
				return serviceInfo.pluginService.onUnbind(this, intent);
			}catch(Exception e){
				Logger.e("Plugin threw exception", e);
			}
		}else{
			Logger.d(LOG_TAG, "Invalid size - " + serviceInfoList.size() + " of responding PluginServices,  onUnbind method returning false");	
		}
		return false;
	}

	@Override
	public void onRebind(Intent intent) {

		ArrayList<PluginServiceManager$ServiceInfo> serviceInfoList = pluginServiceManager.getRespondingPluginServices(this, intent);

		if(serviceInfoList.size()==1){
			try{
				PluginServiceManager$ServiceInfo serviceInfo = serviceInfoList.get(0);
				serviceInfo.pluginService.onRebind(this, intent);
			}catch(Exception e){
				Logger.e("Plugin threw exception", e);
			}
		}else{
			Logger.d(LOG_TAG, "Invalid size - " + serviceInfoList.size() + " of responding PluginServices,  onRebind method wasn't executed successfully");	
		}
	}

	@Override
	public void onDestroy() {
		Logger.d(LOG_TAG, "onDestroy called");
		// The active list is not cleared here, so the entries stay persisted for the next restart;
		// each entry's exception is caught so the remaining entries still get onDestroy.
		super.onDestroy();

		// call destroy on every active plugin service
		for (PluginServiceManager$ServiceInfo serviceInfo : pluginServiceManager.getActiveServices(this)) 
		{
			try{
				serviceInfo.pluginService.onDestroy(this);
			}catch(Exception e){
				Logger.e("Plugin threw exception", e);
			}
		}
	}
}
