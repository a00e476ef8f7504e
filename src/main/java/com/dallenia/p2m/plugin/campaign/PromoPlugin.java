/*
 * Exposes promo campaigns as a mutable object whose stored instances hold a promo's URL, package,
 * display text, timeout and show limit, plus a read-only stored object that logs shows. getObjects
 * builds both objects lazily, and most other methods dereference campaignObject, so they assume it
 * has run. Execute requests on the Download or Show resources arrive either through the executor
 * API or through the resource operations, and both routes go to doDownload or showPromo. showPromo
 * checks the URL, the timeout and the limit, then launches a page after loading an image or posts
 * a notification, and tells each registered listener. The default listener records the show
 * through appendCampaign, and the listener list is static, so it is shared by every instance of
 * the class.
 */
package com.dallenia.p2m.plugin.campaign;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dallenia.p2m.core.IP2MExecutorPluginAPI;
import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.IPluginAPIRegistry;
import com.dallenia.p2m.core.bean.CreateResult;
import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.callbacks.IP2MMutableObjectOperations;
import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;
import com.dallenia.p2m.core.factory.P2MImmutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MMutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MResourceFactory;
import com.dallenia.p2m.plugin.campaign.api.CampaignData;
import com.dallenia.p2m.plugin.campaign.api.CampaignLaunchRequest;
import com.dallenia.p2m.plugin.campaign.api.CampaignPluginAPI;
import com.dallenia.p2m.plugin.campaign.api.ICampaignLauncher;
import com.dallenia.p2m.plugin.campaign.api.OnShowCampaignListener;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.plugin.framework.IP2MApi;
import com.dallenia.p2m.plugin.framework.IPluginCallback;
import com.dallenia.p2m.plugin.framework.PluginRegistry;
import com.dallenia.p2m.util.Objects;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves both as the framework plugin and as its own CampaignPluginAPI implementation, which
 * onRegisterPluginAPI registers alongside the executor API.
 */
public class PromoPlugin extends AbstractPlugin implements CampaignPluginAPI {

    // image resources
    private static final int IMAGE_URL_RESOURCE_ID  = 9;
    private static final int IMAGE_PATH_RESOURCE_ID = 10;

    // executable
    private static final int DOWNLOAD_RESOURCE_ID   = 20;
    private static final int SHOW_RESOURCE_ID       = 21;

    /**
     * Used both as the log tag and as the folder name under the app files directory that holds
     * downloads and extracted packages, so changing it moves where files are looked up and
     * deleted.
     */
    final static String PLUGIN_TAG = "PROMO";

    // HTTP statuses
    public static final int STATUS_OK               = 200;
    public static final int STATUS_BAD_REQUEST      = 400;
    public static final int STATUS_SERVER_ERROR     = 500;

    public static final String FILE_URL_PREFIX              = "file://";
    public static final String PROMO_DATA_NAME     = "PromoData";

    // operation statuses
    private static final int STATUS_PACKAGE_NOT_DOWNLOADED  = 1400;
    private static final int STATUS_URL_MISSING             = 1401;
    private static final int STATUS_PACKAGE_URL_MISSING     = 1402;
    private static final int STATUS_TIMEOUT_NOT_EXPIRED     = 1500;
    private static final int STATUS_LIMIT_REACHED           = 1501;

    /**
     * Added to the instance index to form both the notification id and the PendingIntent request
     * code, so each instance has a single notification that a new show replaces; instance 3 uses
     * 333433.
     */
    private static final int NOTIFICATION_ID_BASE = 333400 + 30;

    private static final String PLUGIN_NAME         = "Campaign";
    private static final String CAMPAIGN_DATA_NAME = "Campaign Data";

    /**
     * Several reads in showPromo pass the literal 21 rather than this constant, so the two values
     * must stay equal.
     */
    private static final int CAMPAIGN_OBJECT_ID = 21;
    private static final int CAMPAIGN_DATA_OBJECT_ID = 90;

	/**
	 * Show counter that checkCounter increments; it is read-only to clients.
	 */
	private static final int TIMES_SHOWN_RESOURCE_ID = 8;

	/**
	 * Boxed ids serve directly as keys of P2MObjInstanceValue.resources in initDefaultValues and
	 * appendCampaign.
	 */
	private static final Integer URL_RESOURCE_ID = 1;
	private static final Integer PACKAGE_URL_RESOURCE_ID = 2;
	private static final Integer PATH_RESOURCE_ID = 3;
	/**
	 * Stored as the text "true" or "false" rather than as a boolean. showPromo treats only "true"
	 * as downloaded, while doDownload treats anything but "false" as downloaded, including the ""
	 * seeded by initDefaultValues.
	 */
	public static final Integer PACKAGE_DOWNLOADED_RESOURCE_ID = 4;
	/**
	 * Minimum gap between shows in seconds; checkShowTimeout multiplies it by 1000 to compare it
	 * with millisecond times.
	 */
	private static final Integer SHOW_TIMEOUT_RESOURCE_ID = 5;
	private static final Integer LAST_SHOW_TIME_RESOURCE_ID = 6;
	/**
	 * A limit of 0 or below, such as the seeded -1, means unlimited in checkCounter.
	 */
	private static final Integer SHOW_LIMIT_RESOURCE_ID = 7;

	private static final Integer IS_NOTIFICATION_RESOURCE_ID = 11;
	private static final Integer TITLE_RESOURCE_ID = 12;
	private static final Integer CONTENT_TEXT_RESOURCE_ID = 13;
	private static final Integer TICKER_TEXT_RESOURCE_ID = 14;

	private static final Integer STATUS_RESOURCE_ID = 15;

	private static final Integer IS_DIALOG_RESOURCE_ID = 16; // to show HTML as Android dialogue (versus overlaying WebView)

	/**
	 * Resource ids of the show-log object; appendCampaign writes them and getCampaignList reads
	 * them back.
	 */
	private static final Integer TIMESTAMP_RESOURCE_ID = 22;
	private static final Integer IS_EXECUTED_RESOURCE_ID = 23;
	private static final Integer INSTANCE_INDEX_RESOURCE_ID = 24;
	private static final Integer SENDER_ID_RESOURCE_ID = 25;

	/**
	 * Built on the first call to getRegistry and reused after that.
	 */
	private PluginRegistry pluginRegistry = null;

    /**
     * Both objects are created once by getObjects; the operations, showPromo, doDownload,
     * storeStatus and initDefaultValues all dereference them without a null check.
     */
    private IP2MObject campaignObject = null;
    private IP2MObject campaignDataObject = null;
    private List<IP2MResource> campaignResources = null;
	private List<IP2MResource> campaignDataResources = null;

    /**
     * Set in onInit; a value of 0 makes the notification path of showPromo return 500.
     */
    private int notificationIconId;

	/**
	 * Static, so listeners registered through one plugin instance are notified by shows in every
	 * instance, and entries survive after the instance that added them.
	 */
	private static List<OnShowCampaignListener> showListeners = new ArrayList<>();

	Map <String, String> extraStrings = new HashMap<>();
	Map <String, Integer> extraIntegers = new HashMap<>();

	/**
	 * Executor entry point registered for other plugins. Unlike defaultResourceOperations, it
	 * passes the caller's sender id along, and showPromo hands it to listeners as the sender URI.
	 */
	private IP2MExecutorPluginAPI executorApi = new IP2MExecutorPluginAPI() {
		@Override
		public int getObjectID() {
			return CAMPAIGN_OBJECT_ID;
		}

		@Override
		public P2MError onExec(P2MUri uri, P2MValue data, String from) {

			pluginLog().d(PLUGIN_TAG, "Received IP2MExecutorPluginAPI call, uri = " + uri.toString() + "; senderId = "+ from );

			if (uri.getResourceId() == DOWNLOAD_RESOURCE_ID)
				return doDownload(campaignObject.getResources().get(DOWNLOAD_RESOURCE_ID), uri.getInstanceId(), from);

			else if (uri.getResourceId() == SHOW_RESOURCE_ID)
				return showPromo(uri.getInstanceId(), from);

			// Any other resource id, including ids of non-executable resources, is rejected with
			// 405.
			return P2MError.P2M_405_METHOD_NOT_ALLOWED;
		}
	};

    /*
    * Mutable Callbacks
    */
    private IP2MMutableObjectOperations mutableObjectOperations = new IP2MMutableObjectOperations() {

        @Override
        public P2MError onWriteInst(P2MUri uriInst, P2MObjInstanceValue value) {

        	boolean writeToStorageOk = p2mApi().writeToStorage(uriInst.getObjectId(), uriInst.getInstanceId(), value);

			if (!writeToStorageOk)
        		return P2MError.P2M_500_INTERNAL_SERVER_ERROR;

        	return P2MError.P2M_204_CHANGED;
        }

        @Override
        public ReadResult<P2MObjInstanceValue> onReadInst(P2MUri uriInst) {
            P2MObjInstanceValue valueInst = p2mApi().readFromStorage(uriInst.getObjectId(), uriInst.getInstanceId());
            // The result code is always 205; this method adds no not-found check of its own.
            return new ReadResult<>(P2MError.P2M_205_CONTENT, valueInst);
        }

        @Override
        public P2MError onInstDeleted(P2MUri uriInst) {
			int instIndex = uriInst.getInstanceId();

			// Storage is removed first, and the instance's extracted files are deleted only if
			// that succeeds, so a failed storage delete leaves both in place.
			if (!p2mApi().deleteFromStorage(uriInst.getObjectId(), uriInst.getInstanceId()))
				return P2MError.P2M_500_INTERNAL_SERVER_ERROR;

			// delete plugin generated files
			String appdataPath = p2mApi().getContext().getFilesDir().getPath();
			// getPath may or may not end in '/', so one is added only when missing; for instance 3
			// the folder becomes <files>/PROMO/data/3.
			if (appdataPath.charAt(appdataPath.length() - 1) != '/')
				appdataPath += "/";

			String downloadFolderPath = appdataPath + PLUGIN_TAG + "/data/" + instIndex;
			File file = new File(downloadFolderPath);
			// Only the extracted data folder is removed here; the zip under PROMO/download/ from
			// doDownload stays.
			if (file.isDirectory()) {
				deleteFolder(file);
			}
			pluginLog().w(PLUGIN_TAG, "Deleted node files for instance: " + instIndex);

        	return P2MError.P2M_202_DELETED;
        }

        @Override
        public CreateResult onInstCreated(P2MUri uriInst, P2MObjInstanceValue valueInst) {
        	if (!p2mApi().createInStorage(uriInst.getObjectId(), uriInst.getInstanceId(), valueInst))
        		return new CreateResult(P2MError.P2M_500_INTERNAL_SERVER_ERROR);

            return new CreateResult(P2MError.P2M_201_CREATED, uriInst);
        }
    };

    /**
     * Builds each object once and always returns the campaign object first, which getObject relies
     * on. The default listener that records shows through appendCampaign is added only if the
     * static list holds zero or one listener at that moment, so with two listeners already
     * registered no show is logged in the data object.
     */
    @Override
    public List<IP2MObject> getObjects() {

        if(campaignObject == null) {
            campaignObject = P2MMutableObjectFactory.createObject(CAMPAIGN_OBJECT_ID,
			        PLUGIN_NAME, createResources(), p2mApi(), mutableObjectOperations);
        }

        if(campaignDataObject == null) {
            campaignDataObject = P2MImmutableObjectFactory.createStoredObject(CAMPAIGN_DATA_OBJECT_ID, CAMPAIGN_DATA_NAME, createCampaignDataResources(), p2mApi());
			if(showListeners.isEmpty() || showListeners.size() == 1){
				OnShowCampaignListener defaultShowListener = new OnShowCampaignListener() {
					@Override
					public void onShow(CampaignData campaign) {
						appendCampaign(campaign);
					}

					@Override
					public boolean isNull() {
						return false;
					}
				};
				showListeners.add(defaultShowListener);
			}
        }

        return Arrays.asList(campaignObject, campaignDataObject);
    }

    /*
    * Default Operations for executable resources
    */
    private P2MDefaultResourceOperations defaultResourceOperations = new P2MDefaultResourceOperations() {

        @Override
        public P2MError onExec(P2MUri uri, P2MValue data) {

        	if (uri.getResourceId() == DOWNLOAD_RESOURCE_ID)
        		return doDownload(campaignObject.getResources().get(DOWNLOAD_RESOURCE_ID), uri.getInstanceId(), "");

        	else if (uri.getResourceId() == SHOW_RESOURCE_ID)
        		return showPromo(uri.getInstanceId(), "");

			return P2MError.P2M_405_METHOD_NOT_ALLOWED;
        }
    };

    @Override
    public void onInitFinished(boolean isFirstRun) {
        // Seeding happens only on the first run, so stored values written later are not reset on
        // restart.
        if(isFirstRun) {
            initDefaultValues();
        }
    }

    /**
     * Seeds campaign instance 0 with empty strings, a zero timeout, an unlimited (-1) show limit
     * and both display flags off. It goes through the object's own onCreateInst rather than
     * writing to storage directly. Times Shown, Last Show Time and Status are not seeded, so their
     * readers fall back to their getOrElse defaults.
     */
    private void initDefaultValues() {
    	P2MObjInstanceValue p2mObjInstValue = new P2MObjInstanceValue();

    	p2mObjInstValue.resources.put(URL_RESOURCE_ID, new P2MValue(""));
    	p2mObjInstValue.resources.put(PACKAGE_URL_RESOURCE_ID, new P2MValue(""));
    	p2mObjInstValue.resources.put(PATH_RESOURCE_ID, new P2MValue(""));
    	p2mObjInstValue.resources.put(PACKAGE_DOWNLOADED_RESOURCE_ID, new P2MValue(""));
    	p2mObjInstValue.resources.put(SHOW_TIMEOUT_RESOURCE_ID, new P2MValue(0));
    	p2mObjInstValue.resources.put(SHOW_LIMIT_RESOURCE_ID, new P2MValue(-1));
        p2mObjInstValue.resources.put(IMAGE_URL_RESOURCE_ID, new P2MValue(""));
    	p2mObjInstValue.resources.put(IMAGE_PATH_RESOURCE_ID, new P2MValue(""));
    	p2mObjInstValue.resources.put(IS_NOTIFICATION_RESOURCE_ID, new P2MValue(false));
	    p2mObjInstValue.resources.put(IS_DIALOG_RESOURCE_ID, new P2MValue(false));
    	p2mObjInstValue.resources.put(TITLE_RESOURCE_ID, new P2MValue(""));
    	p2mObjInstValue.resources.put(CONTENT_TEXT_RESOURCE_ID, new P2MValue(""));
    	p2mObjInstValue.resources.put(TICKER_TEXT_RESOURCE_ID, new P2MValue(""));

    	campaignObject.getOperations().onCreateInst(new P2MUri(CAMPAIGN_OBJECT_ID, 0), p2mObjInstValue);
    }

    /**
     * Calling this also triggers the lazy creation in getObjects.
     */
    public IP2MObject getObject() {
        return getObjects().get(0);
    }

    /**
     * Built once and cached in a fixed-size Arrays.asList list. Stored resources persist through
     * p2mApi(), while the two executables route Execute to defaultResourceOperations.
     */
    private List<IP2MResource> createResources() {

        if(campaignResources == null) {

        	campaignResources = Arrays.asList(
			        //resources
			        P2MResourceFactory.createReadWriteStoredResource(0, "ID", P2MType.INTEGER, p2mApi()),
			        P2MResourceFactory.createReadWriteStoredResource(URL_RESOURCE_ID, "URL", P2MType.STRING, p2mApi()),
			        P2MResourceFactory.createReadWriteStoredResource(PACKAGE_URL_RESOURCE_ID, "Package URL", P2MType.STRING, p2mApi()),
			        P2MResourceFactory.createReadWriteStoredResource(PATH_RESOURCE_ID, "Path", P2MType.STRING, p2mApi()),
			        P2MResourceFactory.createReadOnlyStoredResource(PACKAGE_DOWNLOADED_RESOURCE_ID, "Package Downloaded", P2MType.STRING, p2mApi()),
			        P2MResourceFactory.createReadWriteStoredResource(SHOW_TIMEOUT_RESOURCE_ID, "Show Timeout", P2MType.INTEGER, p2mApi()),
			        P2MResourceFactory.createReadOnlyStoredResource(LAST_SHOW_TIME_RESOURCE_ID, "Last Show Time", P2MType.TIME, p2mApi()),
			        P2MResourceFactory.createReadWriteStoredResource(SHOW_LIMIT_RESOURCE_ID, "Show Limit", P2MType.INTEGER, p2mApi()),
			        P2MResourceFactory.createReadOnlyStoredResource(TIMES_SHOWN_RESOURCE_ID, "Times Shown", P2MType.INTEGER, p2mApi()),
			        P2MResourceFactory.createReadWriteStoredResource(IS_NOTIFICATION_RESOURCE_ID, "Is Notification", P2MType.BOOLEAN, p2mApi()),
			        P2MResourceFactory.createReadWriteStoredResource(IS_DIALOG_RESOURCE_ID, "Is Dialog", P2MType.BOOLEAN, p2mApi()),
			        P2MResourceFactory.createReadWriteStoredResource(TITLE_RESOURCE_ID, "Title", P2MType.STRING, p2mApi()),
			        P2MResourceFactory.createReadWriteStoredResource(CONTENT_TEXT_RESOURCE_ID, "Content Text", P2MType.STRING, p2mApi()),
			        P2MResourceFactory.createReadWriteStoredResource(TICKER_TEXT_RESOURCE_ID, "Ticker Text", P2MType.STRING, p2mApi()),
			        P2MResourceFactory.createReadWriteStoredResource(IMAGE_URL_RESOURCE_ID, "Notification Image URL", P2MType.STRING, p2mApi()),
			        P2MResourceFactory.createReadWriteStoredResource(IMAGE_PATH_RESOURCE_ID, "Notification Image Path", P2MType.STRING, p2mApi()),
			        P2MResourceFactory.createReadOnlyStoredResource(STATUS_RESOURCE_ID, "Status", P2MType.INTEGER, p2mApi()),

			        // executables
			        P2MResourceFactory.createExecutableResource(DOWNLOAD_RESOURCE_ID, "Download", P2MType.NONE, defaultResourceOperations),
			        P2MResourceFactory.createExecutableResource(SHOW_RESOURCE_ID, "Show", P2MType.NONE, defaultResourceOperations)
	        );

        }

        return campaignResources;
    }

    /**
     * Every log resource is read-only to clients, and appendCampaign fills them through the
     * object's operations instead.
     */
    private List<IP2MResource> createCampaignDataResources() {
	    if(campaignDataResources == null) {
			campaignDataResources = new ArrayList<>();
			campaignDataResources.add(P2MResourceFactory.createReadOnlyStoredResource(TIMESTAMP_RESOURCE_ID, "Timestamp", P2MType.TIME, p2mApi()));
			campaignDataResources.add(P2MResourceFactory.createReadOnlyStoredResource(IS_EXECUTED_RESOURCE_ID, "IsExecuted", P2MType.BOOLEAN, p2mApi()));
			campaignDataResources.add(P2MResourceFactory.createReadOnlyStoredResource(INSTANCE_INDEX_RESOURCE_ID, "InstanceIndex", P2MType.INTEGER, p2mApi()));
			campaignDataResources.add(P2MResourceFactory.createReadOnlyStoredResource(SENDER_ID_RESOURCE_ID, "Sender ID", P2MType.STRING, p2mApi()));
		}

	    return campaignDataResources;
    }

    @Override
    protected void onInit(boolean isFirstRun) {

        // Runs after super.onInit. A launcher passed to the constructor is kept, and
        // PromoCampaignLauncher is created only when none was supplied.
        super.onInit(isFirstRun);

        // Falls back to the platform's default app icon when the application declares none.
        notificationIconId = getNotificationIcon(p2mApi().getContext(), android.R.drawable.sym_def_app_icon);

        if(campaignLauncher == null)
        {
            campaignLauncher = new PromoCampaignLauncher(p2mApi());
        }
    }

    @Override
    public void onRegisterPluginAPI(IPluginAPIRegistry pluginAPIRegistry) {
        pluginAPIRegistry.registerPluginAPI(CampaignPluginAPI.class,this);
        pluginAPIRegistry.registerPluginAPI(IP2MExecutorPluginAPI.class, executorApi);
    }

    public PromoPlugin(){}
    /**
     * A null custom launcher is ignored, which leaves onInit to create the default one.
     */
    public PromoPlugin(ICampaignLauncher customPromoLauncher)
    {
        if(customPromoLauncher != null)
        {
            this.campaignLauncher = customPromoLauncher;
        }
    }

    /*
    * Boilerplate
    */
    @Override
    public PluginRegistry getRegistry() {
    	// The launch-campaign action is the one showPromo puts into notification intents, and the
    	// download-report action is the one doDownload passes to downloadPackage, so renaming
    	// either here needs the same change there.
    	if (pluginRegistry == null) {
    	    pluginRegistry = new PluginRegistry();
			pluginRegistry.receiverActions.add("com.dallenia.p2m.plugin.PROMO.intent.action.INTENT_ACTION_LAUNCH_CAMPAIGN");
		    pluginRegistry.receiverActions.add("com.dallenia.p2m.plugin.PROMO.intent.action.INTENT_ACTION_DOWNLOAD_REPORT");
    		pluginRegistry.receiverActions.add("android.net.conn.CONNECTIVITY_CHANGE");
    		pluginRegistry.receiverActions.add("android.net.wifi.WIFI_STATE_CHANGED");

    		pluginRegistry.activities.add("com.plugin.PROMO.show");
    	}
    	return pluginRegistry;
    }

    @Override
    public IGenericActivity<PromoPlugin> getPluginActivity() {
    	return new PromoActivity(this);
    }

    /*
     * BroadcastReceiver plugin specific implementation
     */
    @Override
    public IGenericReceiver<PromoPlugin> getPluginReceiver() {
    	return new PromoReceiver(this);
    }

    /*
     * Service plugin specific implementation
     */
    @Override
    public IGenericService<PromoPlugin> getPluginService() {
    	return null;
    }

    /*
     * Callback plugin specific implementation
     */
    @Override
    public IPluginCallback<PromoPlugin> getPluginCallback() {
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
		return 1;
	}

	@Override
	public String pluginName() {
		return PLUGIN_NAME;
	}

	@Override
	public String pluginVersion() {
		return "1.2.5";
	}

	/**
	 * Returns true when the timeout allows a show. With no stored last show time (null or the
	 * Date(0) default), it records now and allows the show, so the first show starts the timer.
	 * Otherwise the show is allowed only once timeout seconds have passed: with timeout 60 and a
	 * last show at t ms, the show is allowed once now exceeds t + 60000.
	 */
	private boolean checkShowTimeout(int instanceIndex){
    	boolean timeOutExpired = true;

		int timeout = p2mApi().readFromStorage(campaignObject.getId(), instanceIndex, SHOW_TIMEOUT_RESOURCE_ID).getOrElse(0);
	    Date lastTime = p2mApi().readFromStorage(campaignObject.getId(), instanceIndex, LAST_SHOW_TIME_RESOURCE_ID).getOrElse(new Date(0));			// second param is the default if no value is set for LAST_SHOW_TIME_RESOURCE_ID

	    if(lastTime == null || lastTime.getTime() == 0) {
			if(p2mApi().writeToStorage(campaignObject.getId(), instanceIndex,LAST_SHOW_TIME_RESOURCE_ID,new P2MValue(new Date(System.currentTimeMillis()))))
				p2mApi().getObjectCore().asyncResourceChange(campaignObject.getId(), instanceIndex, LAST_SHOW_TIME_RESOURCE_ID);
	    } else {
	    	long lastDate = lastTime.getTime();

		    // The 1000L literal widens the product to long, so a large timeout in seconds cannot
		    // overflow an int.
		    if(((timeout * 1000L) + lastDate) < (System.currentTimeMillis())) {
			    timeOutExpired = true;
  		    } else
	    	    timeOutExpired = false;
	    }

    	return timeOutExpired;
    }

	/**
	 * returns true if promo can be shown
	 * @return true if the show limit isn't reached yet
	 */
	public boolean checkCounter(int instanceIndex){
		// Calling this uses up one show, because the counter is written before showPromo displays
		// anything; it must therefore stay the last check before display.
		boolean promoCanBeShown = false;

		int counter = p2mApi().readFromStorage(campaignObject.getId(), instanceIndex, TIMES_SHOWN_RESOURCE_ID).getOrElse(0);
		int limit = p2mApi().readFromStorage(campaignObject.getId(), instanceIndex, SHOW_LIMIT_RESOURCE_ID).getOrElse(-1);

		// With limit 3, counters 0, 1 and 2 pass and are stored as 1, 2 and 3, and at 3 the check
		// fails; the stored counter is kept even if the change notification is not sent.
		if (limit <= 0 || counter < limit) // if no defined limit or counter is less than limit, update counter
		{
			if(p2mApi().writeToStorage(campaignObject.getId(), instanceIndex, TIMES_SHOWN_RESOURCE_ID,new P2MValue(++counter)))
				p2mApi().getObjectCore().asyncResourceChange(campaignObject.getId(), instanceIndex, TIMES_SHOWN_RESOURCE_ID); // set the property keeping track of # times promo was shown
			promoCanBeShown = true;
		} else // not able to increment counter
		{
			pluginLog().d(PLUGIN_TAG,"limit is reached, don't show promo");
		}
		return promoCanBeShown;
	}

	/**
	 * Depth-first: children go before their directory because File.delete fails on a non-empty
	 * directory, and anything that cannot be deleted now is scheduled for deletion at JVM exit.
	 */
	public static void deleteFolder(File element) {
        if (element.isDirectory()) {
            for (File sub : element.listFiles()) {
                deleteFolder(sub);
            }
        }
        if (!element.delete()) {
            element.deleteOnExit();
        }
    }

	/**
	 * Shows the promo of the given instance as a web page or as a notification.
	 * @return the operation status
	 */
	private P2MError showPromo(int instanceIndex, String from)
	{
		// Returns 204 when a show starts, 402 when no URL can be found, 203 when the timeout or
		// the limit blocks the show, and 500 when no notification icon is set. Image loading and
		// display finish later in the image task's callback, so the code returned says nothing
		// about them.
		P2MError showPromoErrorStatus = P2MError.P2M_204_CHANGED;
		String url = p2mApi().readFromStorage(campaignObject.getId(), instanceIndex, URL_RESOURCE_ID).getOrElse("");
		String localPath = p2mApi().readFromStorage(campaignObject.getId(), instanceIndex, PATH_RESOURCE_ID).getOrElse("");
		String isPackageDownloaded = p2mApi().readFromStorage(campaignObject.getId(), instanceIndex, PACKAGE_DOWNLOADED_RESOURCE_ID).getOrElse("false");

		if ("true".equals(isPackageDownloaded) && (localPath != null) && (localPath.length()>0)) { // if local file exists, serve it
			String appdataPath = p2mApi().getContext().getFilesDir().getPath();
			if (appdataPath.charAt(appdataPath.length() - 1) != '/')
				appdataPath += "/";
			appdataPath += PromoPlugin.PLUGIN_TAG + "/data/" + instanceIndex;

			if (!localPath.startsWith("/"))
				appdataPath += "/";
			url = "file://" + appdataPath + localPath;
		}

	    if(url == null || url.length() == 0) {
			pluginLog().e(PLUGIN_TAG, "Can't find suitable URL, task name: " + instanceIndex);
    	    showPromoErrorStatus =  P2MError.P2M_402_BAD_OPTION;

            // A non-empty Path without a downloaded package is reported as package-not-downloaded;
            // every other case without a URL, including a downloaded package with no Path, is
            // reported as URL missing.
            if (!"true".equals(isPackageDownloaded) && (localPath != null) && (localPath.length()>0)) {
			    storeStatus(instanceIndex, STATUS_PACKAGE_NOT_DOWNLOADED);
			    pluginLog().w(PLUGIN_TAG, "Package not downloaded");
            } else {
			    storeStatus(instanceIndex, STATUS_URL_MISSING);
			    pluginLog().w(PLUGIN_TAG, "URL missing");
            }
	    } else if(!checkShowTimeout(instanceIndex)) {
			pluginLog().w(PLUGIN_TAG, "Show promo executed too soon, timeout hasn't expired. Task name: " + instanceIndex);
			storeStatus(instanceIndex, STATUS_TIMEOUT_NOT_EXPIRED);
			showPromoErrorStatus =  P2MError.P2M_203_NOT_MODIFIED;
		} else if (!checkCounter(instanceIndex)) // promo is ignored if the limit is reached
		{
			  	pluginLog().w(PLUGIN_TAG, "Promo already shown max allowed times, canceling Show operation. Task name: " + instanceIndex);
				storeStatus(instanceIndex, STATUS_LIMIT_REACHED);
			 	showPromoErrorStatus =  P2MError.P2M_203_NOT_MODIFIED;
		} else {
			/**
			 * HERE WE CAN ACTUALLY START PROMO
			 */
			pluginLog().d(PLUGIN_TAG, "ShowPromo: " + url + ", isPkgDownloaded:" + isPackageDownloaded);

			// Updates the last show time that the next checkShowTimeout call compares against.
			if(p2mApi().writeToStorage(campaignObject.getId(), instanceIndex,LAST_SHOW_TIME_RESOURCE_ID,new P2MValue(new Date(System.currentTimeMillis()))))
				p2mApi().getObjectCore().asyncResourceChange(campaignObject.getId(), instanceIndex, LAST_SHOW_TIME_RESOURCE_ID);

		    boolean showDialog = p2mApi().readFromStorage( 21, instanceIndex, IS_DIALOG_RESOURCE_ID).getOrElse(false);
			String title = p2mApi().readFromStorage( 21, instanceIndex, TITLE_RESOURCE_ID).getOrElse("");
			String contentText = p2mApi().readFromStorage( 21, instanceIndex, CONTENT_TEXT_RESOURCE_ID).getOrElse("");
		    // One request serves both paths: the page path launches it directly, and the
		    // notification path bundles it into the tap intent.
		    CampaignLaunchRequest campaignLaunchRequest = new CampaignLaunchRequest();
		    campaignLaunchRequest.setUrl(url);
		    campaignLaunchRequest.setTitle(title);
		    campaignLaunchRequest.setShowAsDialog(showDialog);
		    campaignLaunchRequest.setRefInstanceId(instanceIndex);

			boolean isNotification = p2mApi().readFromStorage( 21, instanceIndex, IS_NOTIFICATION_RESOURCE_ID).getOrElse(false);
			// Page path: the image is fetched first, and the launch and listener calls happen in
			// the task's callback rather than in showPromo.
			if (!isNotification) {
				String imageUrl = p2mApi().readFromStorage(campaignObject.getId(), instanceIndex, IMAGE_URL_RESOURCE_ID).getOrElse("");
				String imagePath = p2mApi().readFromStorage(campaignObject.getId(), instanceIndex, IMAGE_PATH_RESOURCE_ID).getOrElse("");

		    	boolean useLocalFile = ("true".equals(isPackageDownloaded) && !TextUtils.isEmpty(imagePath)); // if local file exists but the imagePath resource doesn't, use the server image

                // The local image is used only when the package is downloaded and Image Path is
                // set; otherwise the image URL is fetched.
                final String imagePathToFetch = (useLocalFile) ? imagePath : imageUrl;
                final String promoUrl = url;
                PromoImageTask promoImageTask = new PromoImageTask(p2mApi(), pluginLog(), useLocalFile) {
                    @Override
                    protected void onPostExecute(Object response) {
                        onBitmapLoaded((Bitmap) response);
                    }
                    protected void onBitmapLoaded(Bitmap imageBitmap) {
		                long showTimestamp = System.currentTimeMillis();
		                // Downloaded images carry their file path as well as the bitmap.
		                final CampaignData.ImageData imageData = this.isDownloaded() ?
				                new CampaignData.ImageData(this.getFilePath(), imageBitmap) :
				                new CampaignData.ImageData(imageBitmap);
		                pluginLog().w(PLUGIN_TAG, "Showing promo page in WebView. Task name: " + instanceIndex);
                        campaignLauncher.launch(campaignLaunchRequest);
		                notifyCampaignListeners(instanceIndex, title, contentText, promoUrl, imageData, showTimestamp, true, showDialog, false, from);
                    }
                };

		    	promoImageTask.execute(new String[]{imagePathToFetch, Integer.toString(instanceIndex)});
		    } else {
		        // Notification path: tapping the notification fires the launch-campaign broadcast
		        // registered in getRegistry, carrying the request as extras, so the page opens
		        // only on tap.
		        Intent launchIntent = p2mApi().getPluginBroadcastIntent("com.dallenia.p2m.plugin.PROMO.intent.action.INTENT_ACTION_LAUNCH_CAMPAIGN");
                launchIntent.putExtras(PromoReceiver.bundleFromRequest(campaignLaunchRequest));

		        // A per-instance request code combined with FLAG_CANCEL_CURRENT cancels any
		        // earlier pending intent for the same instance, so a tap always carries the latest
		        // request.
		        PendingIntent pendingIntent = PendingIntent.getBroadcast(p2mApi().getContext(), NOTIFICATION_ID_BASE + instanceIndex, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			    String tickerText = p2mApi().readFromStorage(21, instanceIndex, TICKER_TEXT_RESOURCE_ID).getOrElse("P2M"); // What a user sees in their notification bar
			    // getOrElse only covers a value that was never set; this line also replaces a
			    // stored empty string, such as the seeded one.
			    if(TextUtils.isEmpty(tickerText)) tickerText = "P2M";

			    String imagePath = p2mApi().readFromStorage(campaignObject.getId(), instanceIndex, IMAGE_PATH_RESOURCE_ID).getOrElse("");
			    String imageUrl = p2mApi().readFromStorage(campaignObject.getId(), instanceIndex, IMAGE_URL_RESOURCE_ID).getOrElse("");
			    Notification.Builder builder = new Notification.Builder(p2mApi().getContext())
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setTicker(tickerText)
                        .setVibrate(new long[] { 1000, 1000});

			    // By this point the show counter and the last show time have already been updated
			    // for this show.
			    if(notificationIconId == 0) {
				    pluginLog().e(PLUGIN_TAG, "Notification icon not found");
				    return P2MError.P2M_500_INTERNAL_SERVER_ERROR;
			    }
			    builder.setSmallIcon(notificationIconId);

                // With no image configured, the notification is posted right away with plain title
                // and text; otherwise posting waits for the image task.
                if(TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(imageUrl)) {
                    long showTimestamp = System.currentTimeMillis();
                    builder.setContentTitle(title);
					builder.setContentText(contentText);
					builder.setWhen(showTimestamp);
                    showNotification(instanceIndex, builder);
	                notifyCampaignListeners(instanceIndex, title, contentText, url, new CampaignData.ImageData.Null(), showTimestamp, isNotification, showDialog, false, from);
                } else {
                    final String imagePathToFetch   = ("true".equals(isPackageDownloaded) && !TextUtils.isEmpty(imagePath)) ? imagePath : imageUrl;
                    final String promoUrl = url;

                    PromoImageTask promoImageTask = new PromoImageTask(p2mApi(), pluginLog(), "true".equals(isPackageDownloaded) && !TextUtils.isEmpty(imagePath)) {
                        @Override
                        protected void onPostExecute(Object response) {

                            Bitmap imageBitmap = (Bitmap) response;
                            // A null bitmap falls back to the plain title and text instead of the
                            // big picture style.
                            if(imageBitmap != null) {
                                builder.setStyle(new Notification.BigPictureStyle()
                                        .bigPicture(imageBitmap)
										.setBigContentTitle(title)
										.setSummaryText(contentText));
							} else {
                                builder.setContentTitle(title);
								builder.setContentText(contentText);
							}

                            long showTimestamp = System.currentTimeMillis();
                            builder.setWhen(showTimestamp);
                            showNotification(instanceIndex, builder);
	                        final CampaignData.ImageData imageData = this.isDownloaded() ?
			                        new CampaignData.ImageData(this.getFilePath(), imageBitmap) :
			                        new CampaignData.ImageData(imageBitmap);
	                        notifyCampaignListeners(instanceIndex, title, contentText, promoUrl, imageData, showTimestamp, true, showDialog, false, from);
                        }
                    };

                    promoImageTask.execute(new String[]{imagePathToFetch, Integer.toString(instanceIndex)});
                }
            }
		}

		return showPromoErrorStatus;
	}

	/**
	 * Replaces the when time set by callers with the current time. The id NOTIFICATION_ID_BASE +
	 * index makes a later show of the same instance replace the earlier notification.
	 */
	private void showNotification(int instanceIndex, Notification.Builder builder) {
		pluginLog().d(PLUGIN_TAG, "showNotification called, instanceIndex: " + instanceIndex);
		builder.setWhen(System.currentTimeMillis());
		NotificationManager notificationManager = (NotificationManager) p2mApi().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID_BASE + instanceIndex, builder.build());
	}

	/**
	 * Starts a package download for instance id and returns 204 at once; the outcome arrives later
	 * as the download-report broadcast. When no package URL is set, it returns 402 and stores
	 * STATUS_PACKAGE_URL_MISSING. The res argument is used only in the log line.
	 */
	private P2MError doDownload(IP2MResource res, int id, String from)
	{
		pluginLog().d(PLUGIN_TAG, "doDownload promo: " + id + ", res:" + res.getDesc().getName());
	    P2MError statusCode = P2MError.P2M_204_CHANGED;
		
		// set up the parameters needed for downloading the package from the web
		String packageUrl = p2mApi().readFromStorage(campaignObject.getId(), id, PACKAGE_URL_RESOURCE_ID).getOrElse("");

		if(packageUrl == null || packageUrl.length() == 0){
			pluginLog().w(PLUGIN_TAG, "Package URL missing");
			statusCode = P2MError.P2M_402_BAD_OPTION;
			storeStatus(id, STATUS_PACKAGE_URL_MISSING);
		} else { // create path for download
		   
		 	StringBuilder builder = new StringBuilder(128);
			builder.append(p2mApi().getContext().getFilesDir().getPath());

			// Adds the separator only if getPath lacks a trailing '/'.
			if (builder.charAt(builder.length() - 1) != '/')
				builder.append('/');

			builder.append(PLUGIN_TAG + "/download/");
			String downloadFolderPath = builder.toString();
			File file = new File(downloadFolderPath);
			
			if (!file.isDirectory()) // create download folder if one doesn't already exist
			{
				file.mkdirs();
			}
			
			// The zip is named after the instance, so instance 5 always downloads to
			// <files>/PROMO/download/5.zip.
			builder.append(id).append(".zip");		
			String filePath = builder.toString(); // Set full path to local file here
			String isPackageDownloaded = p2mApi().readFromStorage(campaignObject.getId(), id, PACKAGE_DOWNLOADED_RESOURCE_ID).getOrElse("false");

			// An earlier package is discarded before the new download: the flag is reset and the
			// extracted folder deleted, so until a new package is marked downloaded, showPromo
			// serves the URL resource.
			if (!"false".equals(isPackageDownloaded)) {
                p2mApi().writeToStorage(campaignObject.getId(),id, PACKAGE_DOWNLOADED_RESOURCE_ID, new P2MValue("false"));
				
				// delete extracted html package
			    String appdataPath = p2mApi().getContext().getFilesDir().getPath();
                if (appdataPath.charAt(appdataPath.length() - 1) != '/')
			        appdataPath += "/";
			    appdataPath += PromoPlugin.PLUGIN_TAG + "/data/" + id + "/";
			    
			    File folderToDelete = new File(appdataPath);
			    PromoPlugin.deleteFolder(folderToDelete);
			}

		    pluginLog().d(PLUGIN_TAG, "Start download url: " + packageUrl + ", filePath:" + filePath);
            
		    // actually downloading the package from the web
			p2mApi().getUtils().downloadPackage(p2mApi().getContext(), packageUrl, filePath,
					"com.dallenia.p2m.plugin.PROMO.intent.action.INTENT_ACTION_DOWNLOAD_REPORT");
		}
		
		return statusCode;
	}

	// Records the operation status of an instance in the Status resource
	public boolean storeStatus(int id, int status) {
		// Observers are told of the change only when the write succeeds; the result is returned,
		// and the callers in this file ignore it.
		boolean ok = p2mApi().writeToStorage(campaignObject.getId(), id, STATUS_RESOURCE_ID,new P2MValue(status));
		if(ok) // if write to storage successful, trigger observed resource change
			p2mApi().getObjectCore().asyncResourceChange(campaignObject.getId(), id, STATUS_RESOURCE_ID);
		return ok;
	}

	/**
	 * Registers a listener that is notified whenever a campaign is shown.
	 * @param listener the listener to register, must not be null.
	 */
	@Override
	public void registerShowListener(OnShowCampaignListener listener) {
		// A null listener is rejected here so that notifyCampaignListeners can call each entry
		// without a check.
		if(listener == null)
			throw new IllegalArgumentException("registerShowListener(): the listener cannot be null.");
		showListeners.add(listener);
	}

	@Override
	public void unregisterShowListener(OnShowCampaignListener listener) {
		// Removes the first matching entry from the static list, so the change applies to every
		// plugin instance.
		showListeners.remove(listener);
	}

	@Override
	public void popup(String url, int instance, String title) {
		// Launches a page directly, without the timeout, limit, status or listener steps of
		// showPromo, and always with dialog display off.
		CampaignLaunchRequest launchRequest = new CampaignLaunchRequest();
		launchRequest.setUrl(url);
		launchRequest.setTitle(title);
		launchRequest.setRefInstanceId(instance);
		launchRequest.setShowAsDialog(false);
		campaignLauncher.launch(launchRequest);
	}

	private void notifyCampaignListeners(int index, String title, String contentText, String url, CampaignData.ImageData imageData, long showTimestamp, boolean isNotification, boolean isDialog, boolean isExecuted, String from) {
		// A fresh CampaignData is built for each listener, so one listener's changes to its copy
		// do not reach the next; every caller in this file passes isExecuted as false.
		for(OnShowCampaignListener listener : showListeners) {
			CampaignData data = new CampaignData(index);
			data.setTitle(title);
			data.setContentText(contentText);
			data.setTimestamp(showTimestamp);
			data.setImageData(imageData);
			data.setPromoUrl(url);
			data.setFlags(isNotification, isDialog, isExecuted);
			data.setSenderUri(from);
			listener.onShow(data);
		}
	}

	@Override
	public void appendCampaign(CampaignData campaignData) {

		// Always writes data instance 0, so each show replaces the previous record rather than
		// adding one. The stored timestamp is the write time, while campaignData's own timestamp
		// is only logged, and title, text and image are not stored.
		P2MUri uri = new P2MUri(CAMPAIGN_DATA_OBJECT_ID, 0);

		pluginLog().d(PLUGIN_TAG,
			"Campaign title: " + campaignData.getTitle() + ", " +
				"Timestamp:" + campaignData.getTimestamp() + ", instance: " + uri.getInstanceId());

		P2MObjInstanceValue p2mObjInstValue = new P2MObjInstanceValue();
		p2mObjInstValue.resources.put(TIMESTAMP_RESOURCE_ID, new P2MValue(new Date()));
		p2mObjInstValue.resources.put(IS_EXECUTED_RESOURCE_ID, new P2MValue(campaignData.isExecuted()));
		p2mObjInstValue.resources.put(INSTANCE_INDEX_RESOURCE_ID, new P2MValue(campaignData.getInstanceIndex()));
		// The sender is left unset when null; shows started through defaultResourceOperations pass
		// "", and that value is stored.
		if(campaignData.getSenderUri() != null)
			p2mObjInstValue.resources.put(SENDER_ID_RESOURCE_ID, new P2MValue(campaignData.getSenderUri()));

		campaignDataObject.getOperations().onWriteInst(uri, p2mObjInstValue);

		p2mApi().getObjectCore().asyncInstanceChange(CAMPAIGN_DATA_OBJECT_ID, 0);
	}

	@Override
	public List<CampaignData> getCampaignList() {
		IP2MApi p2mApi = p2mApi();
		List<CampaignData> campaignList = new ArrayList<>();
		for(Integer dataInstance : campaignDataObject.getOperations().getInstances()) {
			int i = dataInstance;
			P2MValue timestamp = p2mApi.readFromStorage(CAMPAIGN_DATA_OBJECT_ID, i, TIMESTAMP_RESOURCE_ID);
			// Instance 0 stands before any campaign is recorded, and holds nothing until then.
			if (timestamp.isEmpty())
				continue;
			boolean isExecuted = p2mApi.readFromStorage(CAMPAIGN_DATA_OBJECT_ID, i, IS_EXECUTED_RESOURCE_ID).asBoolean();
			int index = p2mApi.readFromStorage(CAMPAIGN_DATA_OBJECT_ID, i, INSTANCE_INDEX_RESOURCE_ID).asInteger();
			String senderUri = p2mApi.readFromStorage(CAMPAIGN_DATA_OBJECT_ID, i, SENDER_ID_RESOURCE_ID).asString();
			CampaignData data = new CampaignData(index);
			data.setTimestamp(timestamp.asDate().getTime());
			data.setFlags(false, false, isExecuted);
			data.setSenderUri(senderUri);
			campaignList.add(data);
		}
		return campaignList;
	}

	private static int getNotificationIcon(Context context, int fallbackIcon) {
		// requireNonNull fails fast on a null context, and an icon value of 0 means the
		// application declares no icon.
		ApplicationInfo appInfo = Objects.requireNonNull(context).getApplicationContext().getApplicationInfo();
		if(appInfo != null) {
			int appIcon = appInfo.icon;
			if (appIcon != 0) {
				return appIcon;
			}
		}
		return fallbackIcon;
	}

	/**
	 * Set by the constructor when a launcher is supplied, otherwise by onInit; popup and the page
	 * path of showPromo call it without a null check.
	 */
	private ICampaignLauncher campaignLauncher;

	public ICampaignLauncher getCampaignLauncher() {
		return campaignLauncher;
	}
}
