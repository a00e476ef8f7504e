/*
 * Drives fused location updates and activity recognition for the geo plugin through a Google API
 * client wrapper. startLocationTracking builds one LocationRequest and registers this object as
 * its listener; when the client is disconnected it connects instead, and the connection callback
 * calls startLocationTracking again with the stored criteria. Each fix goes to every registered
 * LocationHandler, and their answers are merged into new parameters that are applied only when
 * they differ. Activity reports through setDeviceIsStill stop updates after repeated stillness,
 * and restart them or flip the priority when movement resumes.
 */
package com.dallenia.p2m.plugin.rule_geo;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.dallenia.p2m.plugin.framework.IPluginLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationTracker implements LocationListener  {

    private static final String TAG = "LocationTracker";
    /**
     * Fixed request code shared by the create and remove calls, so both build a matching
     * PendingIntent for activity updates.
     */
    public static final int PENDING_INTENT_REQUEST_CODE = 8884833;
    private final GoogleApiWrapper platformApi;
    private final Context context;
    /**
     * Null until tracking first starts; reset to null when that first start fails, so the next
     * call rebuilds it.
     */
    private LocationRequest locationRequest = null;
    /**
     * Consecutive still reports counted while updates run; handleLocation stops updates once this
     * reaches STILL_COUNT_LIMIT.
     */
    private int deviceStillCount = 0;
    /**
     * Set by stopLocationTracking and cleared only after a successful request in
     * restartLocationUpdates.
     */
    private boolean locationUpdatesStopped = false;
    private List<LocationHandler> criteriaList = new ArrayList<LocationHandler>();
    final GeoPlugin plugin; 
    final IPluginLog log;
    /**
     * Criteria the connection callback applies after a connect; also overwritten by every
     * updateLocationParameters call.
     */
    LocationRequestConfig lastCriteria = null;
    /**
     * Wall-clock milliseconds of the last fix or restart, used to spot a stalled request.
     */
    private long lastLocationTime = 0;
    /**
     * Time of the last activity report of either kind; 0 means none has arrived yet, which keeps
     * handleLocation from restarting recognition.
     */
    private long lastDeviceStillTime = 0;
    /**
     * Set by its field initializer, so it already exists when the constructor registers it.
     */
    private ConnectionListener connectionCallbacks = new TrackerConnectionCallbacks(this);
    private int  errorCode;
    
    private static final int STILL_COUNT_LIMIT = 2;
    /**
     * Interval changes smaller than 10 000 ms are ignored in handleLocation, so small differences
     * don't trigger a restart.
     */
    private static final int CLOSE_INTERVAL_THRESHOLD = 10*1000;
    LocationTracker(Context c, GeoPlugin geoPlugin, IPluginLog l, GoogleApiWrapper api, int error_code) {
        log = l;
        platformApi = api;
        plugin = geoPlugin;
        errorCode = error_code;
        context = c;
        // Registering here means every later connect of the client re-enters startLocationTracking
        // through TrackerConnectionCallbacks.
        platformApi.addListener(connectionCallbacks);
    }

    public void addCriteria(LocationHandler criteria) {
    	criteriaList.add(criteria);
    }

    public void startLocationTracking(LocationRequestConfig criteria) {
        // While disconnected only the criteria are saved; the actual start happens when
        // onConnected calls back here.
        if (!platformApi.isConnected()) {
            platformApi.connect();//should perform the logic on the onConnected callback
            lastCriteria = criteria;            
        } else {
        	// An existing request is checked again against settings and permissions on every call.
        	if (locationRequest != null)
        		checkLocationSettings();
            if (locationRequest == null) {
                log.d(TAG, "ApiAvailable, startLocationTracking");
                locationRequest = LocationRequest.create();
                LocationRequestConfig config = criteria;
                if (config == null) // in this case use default tracking settings
                    config = LocationRequestConfig.createDefault();
                // Passing false removes no earlier registration; false comes back only when the
                // update request threw SecurityException.
                boolean started = updateLocationParameters(config, false);
                // Runs even when the start failed, so a missing permission or settings problem
                // still reaches the plugin.
                checkLocationSettings();
                if (!started) {
                    log.d(TAG, "ApiAvailable, no permission for loc tracker");
                    // Clearing both lets the next call or connect start from scratch with default
                    // settings.
                    locationRequest = null;
                    lastCriteria = null;
                    return;
                }
                startActivityRecognition();// this is needed to be able to detect long inactivity
            } else if (locationUpdatesStopped) {
                // stopped by stopLocationTracking: the same request is made again
                log.d(TAG, "ApiAvailable, restart stopped location tracking");
                // Recognition is requested again only after a successful re-request, since a full
                // stop turns it off.
                if (restartLocationUpdates(false))
                    startActivityRecognition();
            } else {
                log.d(TAG, "ApiAvailable, Location tracking is already started");
            }
        }
    }

    /**
     * Delegates unchanged; once a request exists and runs, startLocationTracking does not use the
     * passed criteria.
     */
    public void applyRequestConfig(LocationRequestConfig criteria) {
        startLocationTracking(criteria);
    }

    public void stopLocationTracking(boolean onlyLocation) {
        // location tracking is kept while the location object or a geo rule still needs it
        boolean locationEnabled = plugin.getLocationObject().getStatus();
        // ruleEnabled can be true only while the status is off and at least one geo rule exists,
        // so either condition keeps tracking alive.
        boolean ruleEnabled = !locationEnabled && plugin.getGeoRuleObject().getRules().size() > 0;
    	// Reads as (neither enabled) || onlyLocation, so a location-only stop, as handleLocation
    	// issues for a still device, always goes ahead.
    	if (!locationEnabled && !ruleEnabled || onlyLocation) {
	        if (platformApi.isConnected())
	        	 LocationServices.FusedLocationApi.removeLocationUpdates(platformApi.getClient(), this);
	        // Set even while disconnected, so a later start or movement report re-requests
	        // updates.
	        locationUpdatesStopped = true;
	        
	        // A location-only stop keeps activity recognition running, so a later moving report
	        // can restart updates through setDeviceIsStill.
	        if (!onlyLocation)
	        	stopActivityRecognition();
	        log.d(TAG, "location update stopped, stopOnlyLocation = "+onlyLocation);
    	} else  { 
    		log.d(TAG, "location still enabled, cannot stop");
    	}
    }

    private String priorityName(int priority) {
        return priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? "HIGH" :  "BALANCED";
    }
    private boolean updateLocationParameters(LocationRequestConfig criteria, boolean reconnect) {
        boolean paramsHaveChanged = true;
        lastCriteria = criteria;
        log.d(TAG, "updateLocationParameters pollinterval: "+criteria.getIntervalMillis()+
                ", priority: " + priorityName(criteria.getPriority())+
                ", smallest displacement: " + criteria.getMinDistance());
        
        // Compares with the current request before overwriting it; an unchanged displacement,
        // interval and priority skip the restart and report success.
        if (criteria.getMinDistance() == locationRequest.getSmallestDisplacement()
                    && criteria.getIntervalMillis() == locationRequest.getInterval()
                    && criteria.getPriority() == locationRequest.getPriority())
            	paramsHaveChanged = false;

        locationRequest.setSmallestDisplacement(criteria.getMinDistance());
        locationRequest.setInterval(criteria.getIntervalMillis());
        
        // Only two priorities are ever set: HIGH when asked for and BALANCED for any other
        // requested value, matching priorityName.
        if (criteria.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            if (locationRequest.getPriority() != LocationRequest.PRIORITY_HIGH_ACCURACY) {
                log.d(TAG, "Location priority: changed to HIGH");
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            }
        } else {
            if (locationRequest.getPriority() != LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY) {
                log.d(TAG, "Location priority: changed to BALANCED");
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            }
        }
        // The edited request reaches the provider only when requestLocationUpdates is called
        // again, which happens here only if a value changed.
        if (paramsHaveChanged)
        	return restartLocationUpdates(reconnect);
        return true;
    }
	
    private boolean restartLocationUpdates(boolean reconnect) {
        log.d(TAG, "restartLocationUpdates with API "+platformApi.getClient()); 
		if (platformApi.isConnected()) {
			// With reconnect true this listener's current registration is removed first; initial
			// starts pass false.
			if (reconnect) LocationServices.FusedLocationApi.removeLocationUpdates(platformApi.getClient(), this);
			try {
			PendingResult<Status> pending = 
			LocationServices.FusedLocationApi.requestLocationUpdates(platformApi.getClient(), locationRequest, this);
            pending.setResultCallback(new LocationRequestCallback(this));
			}
			catch (SecurityException se) { 
				// A SecurityException makes callers treat tracking as not started, and the stopped
				// flag keeps its old value.
				log.e(TAG,	"Security exception " + se.toString());
				return false;
			}
			locationUpdatesStopped = false;
			// Resetting the time restarts the five-interval stall window checked in
			// setDeviceIsStill.
			lastLocationTime = System.currentTimeMillis();			
		}
		else platformApi.connect();
		return true;
    }

    private void startActivityRecognition() {
        log.d(TAG, "startRecognitionApi");
        
		// Asks for activity reports every 30 000 ms, delivered to the plugin's service through the
		// PendingIntent; the result is only logged.
		PendingResult<Status> pending = ActivityRecognition.ActivityRecognitionApi
				.requestActivityUpdates(platformApi.getClient(),
				  30000L, 
				   getActivityDetectionPendingIntent());
		pending.setResultCallback(new ActivityRecognitionCallback(this));
    }

    private void stopActivityRecognition() {
        if (platformApi.isConnected()) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(platformApi.getClient(),
                    getActivityDetectionPendingIntent());
		}

    }

    /**
     * Gets a PendingIntent to be sent for each activity detection.
     */
    private PendingIntent getActivityDetectionPendingIntent() {
        log.d(TAG, "getActivityDetectionPendingIntent");
        Intent intent  = plugin.getServiceIntent("com.google.android.gms.location.activityrecognition.ACTIVITY_EXTRA");
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for this request code and intent, replacing
        // its extras, so start and stop refer to the same one.
        return PendingIntent.getService(context, PENDING_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);   
    }

    
    public void setDeviceIsStill(boolean isStill)
	{
        if (isStill)
        {
        	// Counts only while updates run, so stillness during a stop does not build toward
        	// another stop.
        	if (!locationUpdatesStopped)
        		deviceStillCount++;
        	else
        		log.d(TAG, "location updates are stopped, device is still, nothing to do");
        }
        else
        {
        	deviceStillCount = 0;
        	if (locationRequest != null) {
                // For example, with a 60 000 ms interval, more than 300 000 ms without a fix
                // counts as stalled.
                long timeElapsedSinceLastLocationUpdate = System.currentTimeMillis() - lastLocationTime;
	        	// no location update for more than five intervals
	        	boolean callActivityRecognition = timeElapsedSinceLastLocationUpdate > 5 * locationRequest.getInterval();
	        	
	        	if (callActivityRecognition || locationUpdatesStopped) // going to restart location tracking anyway
	        	{
	            	log.d(TAG, "timeElapsedSinceLastLocationUpdate: "+timeElapsedSinceLastLocationUpdate + " mLocationUpdatesStopped: "+locationUpdatesStopped);
	                // Flipping the priority makes the parameters differ, so
	                // updateLocationParameters restarts with reconnect true; BALANCED becomes
	                // HIGH, and the next stall flips it back.
	                if (callActivityRecognition)
	                {
	                	// switch between BALANCED and HIGH priority
	                	int priority = locationRequest.getPriority() == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY ?  LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
	                	updateLocationParameters(new LocationRequestConfig()
				        .setMinDistance(locationRequest.getSmallestDisplacement())
				        .setIntervalMillis(locationRequest.getInterval())
				        .setPriority(priority), true);//same displacement and interval as the current locationRequest
	                }
	                else 
	                {
	                	// Stopped but not stalled: register the same request again, removing any
	                	// old registration first.
	                	restartLocationUpdates(true);
	                }
	        	}
        	}
        	else
        	{
        		// With no request yet, start with default settings, or connect first if the client
        		// is down.
        		startLocationTracking(null);
        	}
        }
        // Updated for both still and moving reports, so handleLocation can tell whether
        // recognition has gone quiet.
        lastDeviceStillTime = System.currentTimeMillis();
        log.d(TAG, "setDeviceIsStill: "+isStill + " numDeviceStill: "+deviceStillCount);
   }

    Location getLastLocation() 
    {
    	// Returns the fused provider's last known location, which can be null when none is known.
    	return LocationServices.FusedLocationApi.getLastLocation(platformApi.getClient());    	
    }

    @Override
    public void onLocationChanged(Location location) {
        handleLocation(location);
    }

    private void handleLocation(Location location) {
        log.d("GeoPlugin",
                "Location Information" +
                "\n==========" +
                "\nProvider:\t" + location.getProvider() +
                "\nLat & Long:\t" + location.getLatitude() + ", " + location.getLongitude() +
                "\nAltitude:\t" + location.getAltitude() +
                "\nBearing:\t" + location.getBearing() +
                "\nSpeed:\t\t" + location.getSpeed() +
                "\nAccuracy:\t" + location.getAccuracy() +
                "\nInterval:\t" + locationRequest.getInterval() +
                "\nPriority:\t" + priorityName(locationRequest.getPriority()) +
                "\nTimestamp:\t" + new Date(location.getTime()).toString());
        // Marks a fresh fix so setDeviceIsStill does not treat the request as stalled.
        lastLocationTime = System.currentTimeMillis();
        
		// check if the activity recognition shall restart
		if (lastDeviceStillTime > 0 && System.currentTimeMillis() - lastDeviceStillTime > 10 * 60 * 1000)// 10 minutes
		{
			log.d(TAG, "recognition api inactive for a long time, restart it");
			startActivityRecognition();
		}
		
        // Stays null until some handler answers; null means the current priority is kept.
        Integer maxPriority = null;
        
        // Despite the names, the loop keeps the smallest interval and displacement any handler
        // returns, with MAX_VALUE meaning no answer; answers of 60 000 ms with 50 m and 30 000 ms
        // with 100 m give 30 000 ms and 50 m.
        long maxInterval = Long.MAX_VALUE;
        float  maxSmallestDisplacement = Float.MAX_VALUE;
        for (LocationHandler criteria : criteriaList) {
        	// Each handler sees the fix and the current priority and returns null when it has no
        	// preference.
        	LocationRequestConfig newConfig = criteria.handleLocation(location, locationRequest.getPriority());
            if (newConfig != null) {
            	long pollInterval = newConfig.getIntervalMillis();
                if (pollInterval < maxInterval)
                    maxInterval = pollInterval;
                float smallestDisplacement = newConfig.getMinDistance();
                if (smallestDisplacement < maxSmallestDisplacement)
                    maxSmallestDisplacement = smallestDisplacement;
                // The first answering handler sets the priority and only HIGH can replace it, so
                // BALANCED, then HIGH, then BALANCED gives HIGH.
                int priority = newConfig.getPriority();
                //once any criteria requests HIGH accuracy, keep HIGH accuracy
                if (maxPriority == null || priority == LocationRequest.PRIORITY_HIGH_ACCURACY)
                    maxPriority = priority;
                log.d(TAG, "LocCriteria pollinterval: "+pollInterval+
                        ", priority: " + priorityName(priority)+
                        ", smallest displacement: " + smallestDisplacement);
            }
        }
        
        // Two or more still reports stop location updates only; the handler answers for this fix
        // are dropped and the count restarts.
        if (deviceStillCount >= STILL_COUNT_LIMIT)
        {
            log.d(TAG, "stop location updates, device is still for "+deviceStillCount+" times");
            stopLocationTracking(true);
            deviceStillCount = 0;
        }
        else
        {
	        // For example, with a current interval of 60 000 ms, a merged 55 000 keeps 60 000,
	        // while 45 000 is applied.
	        if (maxInterval == Long.MAX_VALUE || Math.abs(maxInterval - locationRequest.getInterval()) < CLOSE_INTERVAL_THRESHOLD)
	        {
	        	// if the difference between older value and new value is less than CLOSE_INTERVAL_THRESHOLD
	        	// don't change the interval value
	        	
	        	if (maxInterval != Long.MAX_VALUE)log.d(TAG, "don't update interval, values are too close");
	          	maxInterval = locationRequest.getInterval();
	        }
	
	        // Without any answer, displacement falls back to the current request's value.
	        if (maxSmallestDisplacement == Float.MAX_VALUE)
	            maxSmallestDisplacement = locationRequest.getSmallestDisplacement();
	        
	        if (maxPriority == null)// dont change current priority
	        	maxPriority = locationRequest.getPriority();
	
	        LocationRequestConfig finalLocation =
	                new LocationRequestConfig()
	                        .setMinDistance(maxSmallestDisplacement)
	                        .setIntervalMillis(maxInterval)
	                        .setPriority(maxPriority);
	            // Applied without reconnect; a restart happens only if interval, displacement or
	            // priority actually differ.
	            updateLocationParameters(finalLocation, false);
        }
    }
    
    public void checkLocationSettings() {
    	// The settings request wraps the current field, which the local variable of the same name
    	// shadows from here on.
    	LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
    	builder.addLocationRequest(locationRequest);
    	LocationSettingsRequest locationRequest = builder.build();
    	// On API 23 and later only the coarse-location runtime permission is checked, and a denial
    	// is reported with the constructor's error code; older versions query the settings API and
    	// LocationSettingsCallback handles the answer.
    	if (Build.VERSION.SDK_INT >= 23)//android M and over requires permanent check
    	{
    		if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
    			plugin.sendStatusActivity(null, errorCode);
    	}
    	else    		    	
    		LocationServices.SettingsApi.checkLocationSettings(platformApi.getClient(), locationRequest).setResultCallback( new LocationSettingsCallback(this));
    }
}
