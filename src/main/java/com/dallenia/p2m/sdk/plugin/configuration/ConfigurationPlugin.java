/*
 * Defines and backs configuration object 1002, whose resources hold server and endpoint strings,
 * poll settings and a GCM sender id. onInit builds the object. The five strings live in plugin
 * storage at instance 0, while poll enabled and poll timeout live in utility parameters keyed by
 * PollConfigKeys. The same accessors serve three routes: the per-resource handlers,
 * ConfigObjectOperations for whole-instance access, and the ConfigStorage API. Storing a sender id
 * also starts GCM registration.
 */
package com.dallenia.p2m.sdk.plugin.configuration;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.IPluginAPIRegistry;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;
import com.dallenia.p2m.core.factory.P2MImmutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MResourceFactory;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.plugin.framework.IPluginCallback;
import com.dallenia.p2m.plugin.framework.PluginRegistry;
import com.dallenia.p2m.sdk.transport.gcm.GcmRegistration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ConfigurationPlugin extends AbstractPlugin implements ConfigStorage {
	
	/**
	 * Poll timeout is kept in seconds but exposed in minutes; this constant converts between the
	 * two.
	 */
	private static final int SECONDS_PER_MINUTE = 60;

	private static final int CONFIGURATION_OBJECT_ID = 1002;
	private static final String CONFIGURATION_OBJECT_NAME = "Configuration";
	
	/**
	 * These resource ids must match the literal numbers in ConfigObjectOperations, which reads and
	 * writes the same settings by id.
	 */
	private static final int RES_SERVER_ID = 0;
	private static final String SERVER_ID_NAME = "Server ID";
	private static final int RES_OPERATIONS_URL = 1;
	private static final String OPERATIONS_URL_NAME = "Operations URL";
	private static final int RES_POLL_URL = 2;
	private static final String POLL_URL_NAME = "Poll URL";
	private static final int RES_NOTIFICATION_URL = 3;
	private static final String NOTIFICATION_URL_NAME = "Notification URL";
	private static final int RES_GCM_SENDER_ID = 4;
	private static final String GCM_SENDER_ID_NAME = "GCM Sender ID";	
	private static final int RES_POLL_ENABLED = 10;
	private static final String POLL_ENABLED_NAME = "Poll enabled";
	private static final int RES_POLL_TIMEOUT = 11;
	private static final String POLL_TIMEOUT_NAME = "Poll timeout (sec)";	
	
	/**
	 * Filled by onInit; getObjects hands out only a read-only view of it.
	 */
	private List<IP2MObject> objects = new ArrayList<IP2MObject>();
	
	@Override
	protected void onInit(boolean firstRun) {
		super.onInit(firstRun);

		List<IP2MResource> confResources = new ArrayList<IP2MResource>();
		// Poll enabled and poll timeout go through handler classes that call back into this
		// plugin's parameter accessors, not into plugin storage.
		confResources.add(P2MResourceFactory.createReadWriteResource(
				RES_POLL_ENABLED, POLL_ENABLED_NAME, P2MType.BOOLEAN, true, new PollEnabledOperations(this)));
		confResources.add(P2MResourceFactory.createReadWriteResource(
				RES_POLL_TIMEOUT, POLL_TIMEOUT_NAME, P2MType.INTEGER, true, new PollTimeoutOperations(this)));
		// The getters and setters below address these string values in storage by object id 1002,
		// instance 0 and resource id.
		confResources.add(P2MResourceFactory.createReadWriteStoredResource(RES_SERVER_ID, SERVER_ID_NAME, P2MType.STRING, p2mApi()));
		confResources.add(P2MResourceFactory.createReadWriteStoredResource(RES_OPERATIONS_URL , OPERATIONS_URL_NAME, P2MType.STRING, p2mApi()));
		confResources.add(P2MResourceFactory.createReadWriteStoredResource(RES_POLL_URL, POLL_URL_NAME, P2MType.STRING, p2mApi()));
		confResources.add(P2MResourceFactory.createReadWriteStoredResource(RES_NOTIFICATION_URL, NOTIFICATION_URL_NAME, P2MType.STRING, p2mApi()));
		// A sender id the server writes goes through storeGcmSenderId, as setGcmSenderId does.
		confResources.add(P2MResourceFactory.createReadWriteResource(RES_GCM_SENDER_ID, GCM_SENDER_ID_NAME, P2MType.STRING, true,
				new P2MDefaultResourceOperations() {
			@Override
			public ReadResult<P2MValue> onRead(P2MUri uri) {
				// Returns whatever storage holds for resource 4 with status 205, without the null
				// default that getGcmSenderId applies.
				return new ReadResult<P2MValue>(P2MError.P2M_205_CONTENT, p2mApi().readFromStorage(CONFIGURATION_OBJECT_ID, 0, RES_GCM_SENDER_ID));
			}

			@Override
			public P2MError onWrite(P2MUri uri, P2MValue value) {
				// A failed storage write maps to 500; a successful one maps to 204, after
				// registration has been started.
				return storeGcmSenderId(value.asString()) ? P2MError.P2M_204_CHANGED : P2MError.P2M_500_INTERNAL_SERVER_ERROR;
			}
		}));

		// ConfigObjectOperations handles whole-instance access, while the handlers above serve
		// single resources.
		IP2MObject confObject = P2MImmutableObjectFactory.createObject(CONFIGURATION_OBJECT_ID, CONFIGURATION_OBJECT_NAME, 
				confResources, new ConfigObjectOperations(this));
		objects.add(confObject);
	}

	@Override
	public List<IP2MObject> getObjects() {
		return Collections.unmodifiableList(objects);
	}
	
	/**
	 * This plugin supplies no registry, activity, receiver, service or callback; each of these
	 * getters returns null.
	 */
	@Override
	public PluginRegistry getRegistry() {
		return null;
	}

	@Override
	public IGenericActivity<?> getPluginActivity() {
		return null;
	}

	@Override
	public IGenericReceiver<ConfigurationPlugin> getPluginReceiver() {
		return null;
	}

	@Override
	public IGenericService<?> getPluginService() {
		return null;
	}

	@Override
	public IPluginCallback<?> getPluginCallback() {
		return null;
	}

	@Override
	public int getAPIMajorVersion() {
		return 1;
	}

	@Override
	public int getAPITargetMinorVersion() {
		return 1;
	}

	@Override
	public int getAPIRequiredMinorVersion() {
		return 0;
	}

	@Override
	public String pluginName() {
		return CONFIGURATION_OBJECT_NAME;
	}

	@Override
	public String pluginVersion() {
		// PluginBootstrap builds this plugin's first-run key from this string. On an app upgrade,
		// a change to it marks the plugin's objects as updated.
		return "1.1.1";
	}

	@Override
	public void onRegisterPluginAPI(IPluginAPIRegistry registry) {
		// PluginBootstrap calls this for every plugin before any init, so the API is registered
		// before onInit builds the configuration object.
		registry.registerPluginAPI(ConfigStorage.class, this);
	}

	final int getPollTimeoutMinutes() {
		// Stored seconds become whole minutes, rounded down, with a floor of 1: 59 s reads as 1,
		// 150 s as 2 and 3600 s as 60.
		int pollTimeoutSeconds = p2mApi().getUtils().getParameterValue(
				p2mApi().getContext(), PollConfigKeys.POLL_TIMEOUT_KEY, 
				Integer.class);
		return (pollTimeoutSeconds < SECONDS_PER_MINUTE) ? 1 : (pollTimeoutSeconds / SECONDS_PER_MINUTE);
	}
	
	final boolean isPollEnabled() {
		return p2mApi().getUtils().getParameterValue(
				p2mApi().getContext(), PollConfigKeys.POLL_ENABLED_KEY, 
				Boolean.class);
	}
	
	/**
	 * Sets poll timeout in minutes.
	 * 
	 * @param minutes
	 * 			New value for poll timeout in minutes.
	 * @return return status
	 */
	P2MError setPollTimeout(int minutes) {
		// Minutes below 1 are rejected with 400 and nothing is stored. Otherwise the value is
		// stored in seconds, so 5 minutes becomes 300.
		if (minutes < 1) {
			return P2MError.P2M_400_BAD_REQUEST;
		} else {
			p2mApi().getUtils().setParameterValue(p2mApi().getContext(), PollConfigKeys.POLL_TIMEOUT_KEY, minutes * SECONDS_PER_MINUTE);			
			return P2MError.P2M_204_CHANGED;
		}
	}

	/**
	 * Enables or disables poll feature.
	 * 
	 * @param pollEnabled
	 * 			New value: true - enable, false - disable
	 * @return return status
	 */
	P2MError setPollEnabled(Boolean pollEnabled) {
		// Reports changed every time, even when the flag keeps its value.
		p2mApi().getUtils().setParameterValue(p2mApi().getContext(), PollConfigKeys.POLL_ENABLED_KEY, pollEnabled);
		return P2MError.P2M_204_CHANGED;
	}
	
	/**
	 * The getters return null when storage holds no value; ConfigObjectOperations turns that null
	 * into an empty string.
	 */
	@Override
	public String getServerId() {
		return p2mApi().readFromStorage(CONFIGURATION_OBJECT_ID, 0,
				RES_SERVER_ID).getOrElse((String) null);
	}
	
	@Override
	public String getOperationsUrl() {
		return p2mApi().readFromStorage(CONFIGURATION_OBJECT_ID, 0, RES_OPERATIONS_URL).getOrElse((String) null);
	}

	@Override
	public String getPollUrl() {
		return p2mApi().readFromStorage(CONFIGURATION_OBJECT_ID, 0, RES_POLL_URL).getOrElse((String) null);
	}

	@Override
	public String getNotificationUrl() {
		return p2mApi().readFromStorage(CONFIGURATION_OBJECT_ID, 0, RES_NOTIFICATION_URL).getOrElse((String) null);
	}

	@Override
	public String getGcmSenderId() {
		return p2mApi().readFromStorage(CONFIGURATION_OBJECT_ID, 0, RES_GCM_SENDER_ID).getOrElse((String) null);
	}

	/**
	 * Setters return nothing, so a storage failure is not reported here. Only the sender id path
	 * reports failure, through storeGcmSenderId.
	 */
	@Override
	public void setServerId(String serverId) {
		p2mApi().writeToStorage(CONFIGURATION_OBJECT_ID, 0, RES_SERVER_ID, new P2MValue(serverId));
	}
	
	@Override
	public void setOperationsUrl(String operationsUrl) {
		p2mApi().writeToStorage(CONFIGURATION_OBJECT_ID, 0, RES_OPERATIONS_URL, new P2MValue(operationsUrl));
	}
	
	@Override
	public void setPollUrl(String pollUrl) {
		p2mApi().writeToStorage(CONFIGURATION_OBJECT_ID, 0, RES_POLL_URL, new P2MValue(pollUrl));
	}

	@Override
	public void setNotificationUrl(String notificationUrl) {
		p2mApi().writeToStorage(CONFIGURATION_OBJECT_ID, 0, RES_NOTIFICATION_URL, new P2MValue(notificationUrl));
	}

	@Override
	public void setGcmSenderId(String senderId) {
		// Delegating means API writes also start registration; the boolean result is dropped at
		// this point.
		storeGcmSenderId(senderId);
	}

	/**
	 * Stores a written sender id, the resource's or the instance's, and starts the GCM registration
	 * with it; false when it could not be stored.
	 */
	private boolean storeGcmSenderId(String senderId) {
		// Compared before the write, so changed is true only when the stored id differs or nothing
		// is stored yet. senderId must not be null, because equals is called on it.
		boolean changed = !senderId.equals(getGcmSenderId());
		if (!p2mApi().writeToStorage(CONFIGURATION_OBJECT_ID, 0, RES_GCM_SENDER_ID, new P2MValue(senderId))) {
			return false;
		}
		// Registration starts only after a successful write and is told whether the id changed.
		GcmRegistration.register(p2mApi().getContext(), changed);
		return true;
	}
	
}
