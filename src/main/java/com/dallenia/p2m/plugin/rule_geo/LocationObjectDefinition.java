/*
 * Defines two stored platform objects: id 27 (Location), with Start and Stop executables plus
 * stored status and settings, and id 28 (Location Data), holding latitude, longitude, accuracy,
 * timestamp and provider. Both are built lazily on first access and then cached. Typed helpers
 * read and write single resources of instance 0 of object 27 through the platform API's storage.
 * updateLocationData writes a new fix into instance 0 of object 28, announces the change and then
 * runs the rule referenced by resource 7 of object 27 through GeoPlugin; getLocationDataObject
 * must run before it.
 */
package com.dallenia.p2m.plugin.rule_geo;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MImmutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MResourceFactory;
import com.dallenia.p2m.plugin.framework.IP2MApi;
import com.dallenia.p2m.plugin.framework.IPluginLog;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class LocationObjectDefinition {

	/**
	 * Resource lists built on first use by the create methods and reused afterwards; null means
	 * not built yet.
	 */
	private List<IP2MResource> resourceList = null;
	private List<IP2MResource> locationDataResourceList = null;
	/**
	 * Cached objects, null until the matching getter first runs.
	 */
	private IP2MObject locationObject;
	private IP2MObject locationDataObject;
 	private final IP2MApi platformApi;
	private final IPluginLog log;
	final GeoPlugin geoPlugin;
	
	public LocationObjectDefinition(IP2MApi pApi, IPluginLog l, GeoPlugin plugin) {
		platformApi = pApi;
		log = l;
		geoPlugin = plugin;
	}
	
	//proxy methods
	public IP2MObject getLocationObject() {
		// The first call builds object 27 from the Location resources; later calls return that
		// same instance.
		if (locationObject == null)
			locationObject = P2MImmutableObjectFactory.createStoredObject(27, "Location", createLocationResources(), platformApi);
		return locationObject; 
	}
	
	public IP2MObject getLocationDataObject() {
		if (locationDataObject == null)
			locationDataObject =  P2MImmutableObjectFactory.createStoredObject(28, "Location Data", createLocationDataResources(), platformApi);
		return locationDataObject; 
	}

	
	//building factories
	
	private List<IP2MResource> createLocationResources() {
		// Ids 0 to 8 are the ones the storage helpers address, for example Status is 2, Min Time
		// 3, Min Distance 4, Exec Uri 7 and Desired Accuracy 8; Start and Stop get exec handlers
		// that call back into geoPlugin.
		if (resourceList == null)
			resourceList = Arrays.asList(								 
								 P2MResourceFactory.createExecutableResource(0, "Start", P2MType.NONE, new StartExecHandler(this) ),
								 P2MResourceFactory.createExecutableResource(1, "Stop", P2MType.NONE, new StopExecHandler(this) ),
								 P2MResourceFactory.createReadOnlyStoredResource(2, "Status", P2MType.BOOLEAN, platformApi),
								 P2MResourceFactory.createReadWriteStoredResource(3, "Min Time", P2MType.INTEGER, platformApi),
								 P2MResourceFactory.createReadWriteStoredResource(4, "Min Distance", P2MType.FLOAT, platformApi),
								 P2MResourceFactory.createReadWriteStoredResource(5, "Exec Limit Trigger", P2MType.INTEGER, platformApi),
								 P2MResourceFactory.createReadWriteStoredResource(6, "Exec Time Trigger (minutes)", P2MType.INTEGER, platformApi),
								 P2MResourceFactory.createReadWriteStoredResource(7, "Exec Uri", P2MType.STRING, platformApi),
								 P2MResourceFactory.createReadWriteStoredResource(8, "Desired Accuracy", P2MType.FLOAT, platformApi)
);
		return resourceList;
	}
	
	private List<IP2MResource> createLocationDataResources() {
		if (locationDataResourceList == null)
			locationDataResourceList = Arrays.asList(								 
								 P2MResourceFactory.createReadOnlyStoredResource(10, "Latitude", P2MType.FLOAT, platformApi),
								 P2MResourceFactory.createReadOnlyStoredResource(11, "Longitude", P2MType.FLOAT, platformApi),
								 P2MResourceFactory.createReadOnlyStoredResource(12, "Accuracy", P2MType.FLOAT, platformApi),
								 P2MResourceFactory.createReadOnlyStoredResource(13, "Timestamp", P2MType.TIME, platformApi),
								 P2MResourceFactory.createReadOnlyStoredResource(14, "Provider", P2MType.STRING, platformApi)
								);
		return locationDataResourceList;
	}
	
    //utility
	public boolean getStatus(){
		// Status lives at object 27, instance 0, resource 2; an unset slot reads as false, so
		// tracking counts as off until setStatus writes a value.
		P2MValue value=platformApi.readFromStorage(27, 0, 2);
		return value.getOrElse(false);
	}

	public void setStatus(boolean status) {
		platformApi.writeToStorage(27, 0, 2, new P2MValue(status));
	}

	/**
	 * These getters return the raw P2MValue, leaving callers to decide how to treat an unset
	 * setting.
	 */
	public P2MValue getMinTime(){
		return platformApi.readFromStorage(27, 0, 3);
	}
	public P2MValue getDesiredAccuracy() {
		return platformApi.readFromStorage(27, 0, 8);
	}
	public P2MValue getMinDistance() {
		return platformApi.readFromStorage(27, 0, 4);
	}
	
	public boolean updateLocationData(double latitude, double longitude,double accuracy, Date timestamp, String provider) {
		// Builds one instance value carrying all five data resources (ids 10 to 14) for a single
		// write to instance 0 of object 28.
		P2MUri uri = new P2MUri(28, 0);
		P2MObjInstanceValue newval = new P2MObjInstanceValue();
		newval.resources.put(10, new P2MValue(latitude));
		newval.resources.put(11, new P2MValue(longitude));
		newval.resources.put(12, new P2MValue(accuracy));
		newval.resources.put(13, new P2MValue(timestamp));
		newval.resources.put(14, new P2MValue(provider));
		
		// Uses the locationDataObject field directly, so getLocationDataObject must already have
		// run, or this throws NullPointerException.
		P2MError p2merr = locationDataObject.getOperations().onWriteInst(uri, newval);
		
		// The change notification and the rule run below happen whatever the write returned.
		this.platformApi
		.getObjectCore()
		.asyncInstanceChange(28, 0);
		// Runs the rule stored at resource 7 (Exec Uri) of Location instance 0 after each new fix.
		geoPlugin.executeRule(new P2MUri(27, 0, 7));
		// True only when the write reported 204 Changed; any other error code gives false.
		return p2merr == P2MError.P2M_204_CHANGED;
	}
	

	
}
