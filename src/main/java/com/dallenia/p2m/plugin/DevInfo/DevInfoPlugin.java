/*
 * Publishes one read-only device-information object with nine string resources, built lazily on
 * the first getObjects call and reused afterwards. Reads flow from the framework into
 * DevInfoObjectOperations for the whole instance or DevInfoResourceOperations for a single
 * resource. Both call back into the package-private getters here, which read Android Build fields,
 * the clock and the TelephonyManager on every call. The getters hold no state, so values such as
 * the time are fresh on each read.
 */
package com.dallenia.p2m.plugin.DevInfo;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dallenia.p2m.core.IP2MObject;
import com.dallenia.p2m.core.callbacks.IP2MImmutableObjectOperations;
import com.dallenia.p2m.core.callbacks.IP2MResourceOperations;
import com.dallenia.p2m.core.def.IP2MResource;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.factory.P2MImmutableObjectFactory;
import com.dallenia.p2m.core.factory.P2MResourceFactory;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IGenericActivity;
import com.dallenia.p2m.plugin.framework.IGenericReceiver;
import com.dallenia.p2m.plugin.framework.IGenericService;
import com.dallenia.p2m.plugin.framework.PluginRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Device Info implementation
 */
public class DevInfoPlugin extends AbstractPlugin {
    private static final String DEVICE_INFO_TAG = "Device Info";

    private static final String OBJECT_NAME = DEVICE_INFO_TAG;
    private static final int OBJECT_ID = 10;

    /**
     * Resource ids; the two operations classes compare against the literals 1 to 9 rather than
     * these constants, so the two must stay in step.
     */
    private static final int RES_DEVICE_ID = 1;
    private static final int RES_MFG = 2;
    private static final int RES_MODEL = 3;
    private static final int RES_PLATFORM = 4;
    private static final int RES_FIRMWARE = 5;
    private static final int RES_OS = 6;
    private static final int RES_TIME = 7;
    private static final int RES_IMEI = 8;
    private static final int RES_IMSI = 9;

    /**
     * Created once by getObjects and cached; stays null until the first call.
     */
    private IP2MObject deviceObject;
    private List<IP2MResource> resources = null;
    private PluginRegistry registry = null;

    /**
     * Both operations objects are built during field initialisation with a reference to this
     * plugin and share it for every read; they keep no other state.
     */
    IP2MImmutableObjectOperations objectOperations = new DevInfoObjectOperations(this);
    private final IP2MResourceOperations resourceOperations = new DevInfoResourceOperations(this);

    @Override
    public List<IP2MObject> getObjects() {
        // Lazy creation means the resource list and object exist only after the first call; later
        // calls wrap the cached object in a new fixed-size list.
        if (deviceObject == null) {
            deviceObject = P2MImmutableObjectFactory.createObject
                    (OBJECT_ID, OBJECT_NAME, buildResources(), objectOperations);
        }
        return Arrays.asList(deviceObject);
    }

    private List<IP2MResource> buildResources() {
        // The guard keeps the list built once; every resource shares resourceOperations, so
        // single-resource reads all go through DevInfoResourceOperations.onRead.
        if (resources == null) {
            resources = new ArrayList<>();
            resources.add(P2MResourceFactory.createReadOnlyResource
                    (RES_DEVICE_ID, "DeviceID", P2MType.STRING, resourceOperations));
            resources.add(P2MResourceFactory.createReadOnlyResource
                    (RES_MFG, "Mfg", P2MType.STRING, resourceOperations));
            resources.add(P2MResourceFactory.createReadOnlyResource
                    (RES_MODEL, "Model", P2MType.STRING, resourceOperations));
            resources.add(P2MResourceFactory.createReadOnlyResource
                    (RES_PLATFORM, "Platform", P2MType.STRING, resourceOperations));
            resources.add(P2MResourceFactory.createReadOnlyResource
                    (RES_FIRMWARE, "Firmware", P2MType.STRING, resourceOperations));
            resources.add(P2MResourceFactory.createReadOnlyResource
                    (RES_OS, "OS", P2MType.STRING, resourceOperations));
            resources.add(P2MResourceFactory.createReadOnlyResource
                    (RES_TIME, "Time", P2MType.STRING, resourceOperations));
            resources.add(P2MResourceFactory.createReadOnlyResource
                    (RES_IMEI, "IMEI", P2MType.STRING, resourceOperations));
            resources.add(P2MResourceFactory.createReadOnlyResource
                    (RES_IMSI, "IMSI", P2MType.STRING, resourceOperations));
        }
        return resources;
    }

    @Override
    public PluginRegistry getRegistry() {
        // The registry is created on first request and the same instance is returned afterwards.
        if (null == registry) {
            registry = new PluginRegistry();
        }
        return registry;
    }

    @Override
    public IGenericActivity<? extends AbstractPlugin> getPluginActivity() {
        return null;
    }

    @Override
    public IGenericReceiver<? extends AbstractPlugin> getPluginReceiver() {
        return null;
    }

    @Override
    public IGenericService<? extends AbstractPlugin> getPluginService() {
        return null;
    }

    @Override
    public int getAPIMajorVersion() {
        return 0;
    }

    @Override
    public int getAPITargetMinorVersion() {
        return 0;
    }

    @Override
    public int getAPIRequiredMinorVersion() {
        return 0;
    }

    @Override
    public String pluginName() {
        return "Device Information";
    }

    @Override
    public String pluginVersion() {
        return "1.0.2";
    }

    /* package */ final String getSerial() {
        return Build.SERIAL;
    }

    /* package */ final String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /* package */ final String getModel() {
        return Build.MODEL;
    }

    /* package */ final String getHardware() {
        return Build.HARDWARE;
    }

    /* package */ final String getFirmwareVersion() {
        // Joins the build ID and incremental version with a dot, e.g. ID "ABC12" and INCREMENTAL
        // "345" give "ABC12.345".
        return Build.ID + "." + Build.VERSION.INCREMENTAL;
    }

    /* package */ final String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /* package */ final String getCurrentTime() {
        // Date.toString formats the time in the JVM default time zone, so the text changes with
        // the device's time zone setting.
        return new Date(System.currentTimeMillis()).toString();
    }

    /* package */ final String getImei() {
        // The service lookup can return null, in which case the empty default is kept.
        TelephonyManager telManager = (TelephonyManager)
                p2mApi().getContext().getSystemService(Context.TELEPHONY_SERVICE);

        // Every failure path gives an empty string: no service, a null id or a denied permission,
        // so this method never returns null.
        String strImei = "";

        try {
            if (telManager != null) {
                strImei = telManager.getDeviceId();
                if (strImei == null)
                    strImei = "";
            }
        } catch (SecurityException e) {
            // Not permitted to read the value; report it as empty.
        }

        return strImei;
    }

    /* package */ final String getImsi() {
        TelephonyManager telManager = (TelephonyManager)
                p2mApi().getContext().getSystemService(Context.TELEPHONY_SERVICE);

        // Same empty-string rule as getImei, applied to the subscriber id.
        String strImsi = "";

        try {
            if (telManager != null) {
                strImsi = telManager.getSubscriberId();
                if (strImsi == null)
                    strImsi = "";
            }
        } catch (SecurityException e) {
            // Not permitted to read the value; report it as empty.
        }

        return strImsi;
    }
}
