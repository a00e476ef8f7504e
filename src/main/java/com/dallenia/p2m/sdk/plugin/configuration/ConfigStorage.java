/*
 * Plugin API for the stored configuration strings. ConfigurationPlugin implements it and registers
 * itself under this interface, and other code reads and writes these settings through it.
 */
package com.dallenia.p2m.sdk.plugin.configuration;

public interface ConfigStorage {

	public String getServerId();
	
	public void setServerId(String serverId);
	
	public String getOperationsUrl();

	public void setOperationsUrl(String operationsUrl);
	
	public String getPollUrl();

	public void setPollUrl(String pollUrl);

	public String getNotificationUrl();

	public void setNotificationUrl(String notificationUrl);
	
	public String getGcmSenderId();

	public void setGcmSenderId(String senderId);
	
}
