package com.dallenia.p2m.plugin.rule_bluetooth.ibeacon;

import com.dallenia.p2m.plugin.rule_bluetooth.ibeacon.IBeaconUtils.IBeaconDistanceDescriptor;

import java.util.Date;

/**
 * Represents an iBeacon device.
 */
public final class IBeaconDevice {

    private final boolean enabled = true;
    private final IBeaconData data;
    private Date lastSeen;
    private int rssi;

    /**
     * These flags latch once updateDistance has seen that distance class, and nothing here resets
     * them.
     */
    private boolean nearSeen = false;
    private boolean farSeen = false;

    public IBeaconDevice(int rssi, byte[] advData) {
        this.data = new IBeaconData(advData);
        this.lastSeen = new Date();
        this.rssi = rssi;
    }

    /**
     * @return The major value of this iBeacon device.
     */
    public int getMajor() {
        return data.getMajor();
    }

    /**
     * @return The minor value of this iBeacon device.
     */
    public int getMinor() {
        return data.getMinor();
    }

    /**
     * @return The UUID of this beacon device.
     */
    public String getUuid() {
        return data.getUuid();
    }

    /**
     * Recomputed from the latest RSSI on every call, so the result follows setRssi.
     */
    private IBeaconDistanceDescriptor calculateDistance() {
        double distance = IBeaconUtils.estimateDistance(data.getTxPower(), rssi);
        return IBeaconUtils.classifyDistance(distance);
    }

    /**
     * @return Date the when this beacon was seen for the last time.
     */
    public Date getLastSeen() {
        return lastSeen;
    }

    /**
     * See {@link #rssi}.
     *
     * @param rssi
     */
    public void setRssi(int rssi) {
        // Each RSSI update also refreshes the last-seen time.
        this.rssi = rssi;
        lastSeen = new Date();
    }

    /**
     * A FAR or NEAR reading counts only after updateDistance has recorded that same class. UNKNOWN
     * always counts as in range.
     */
    public boolean isInRange() {
        IBeaconDistanceDescriptor desc = calculateDistance();

        boolean result;

        if (desc == IBeaconDistanceDescriptor.FAR) {
            result = farSeen;
        } else if (desc == IBeaconDistanceDescriptor.NEAR) {
            result = nearSeen;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Records the current distance class so that isInRange accepts it afterwards.
     */
    public IBeaconDistanceDescriptor updateDistance() {
        IBeaconDistanceDescriptor desc = calculateDistance();

        if (desc == IBeaconDistanceDescriptor.FAR) {
            farSeen = true;
        } else if (desc == IBeaconDistanceDescriptor.NEAR) {
            nearSeen = true;
        }

        return desc;
    }

    @Override
    public String toString() {
        return getUuid() + ":" + getMajor() + ":" + getMinor();
    }
}
