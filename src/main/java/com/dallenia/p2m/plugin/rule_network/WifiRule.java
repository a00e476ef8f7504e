/*
 * Holds one Wi-Fi rule instance's settings and scan state so that it can be passed between
 * components as a Parcelable. It decodes the numeric trigger into connect and disconnect flags. It
 * also works out from the last scan time and the update interval how long remains until the next
 * scan is due. Parcel reading and writing use one fixed field order.
 */
package com.dallenia.p2m.plugin.rule_network;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Represents all of the configuration parameters for wifi/network rule instance.
 */
public final class WifiRule implements Parcelable {
    /**
     * Android looks up this exact static field name to rebuild WifiRule objects from a Parcel.
     */
    public static final Parcelable.Creator<WifiRule> CREATOR = new WifiRuleCreator();

    private final int instanceId;

    private final String ssid;

    private final int trigger;

    /**
     * Stored in milliseconds; the constructor takes seconds.
     */
    private final long updateIntervalMs;

    /**
     * Whether the rule's SSID is currently seen; it is the only mutable field apart from the scan
     * time.
     */
    private boolean visible;

    /**
     * Epoch milliseconds of the last scan; 0 means never scanned, which makes an update due at
     * once.
     */
    private long lastScanTime;

    public WifiRule(
            final int instanceId,
            final String ssid,
            final int trigger,
            final int updateInterval,
            final boolean visible,
            final Date lastScanTime) {
        this.instanceId = instanceId;
        this.ssid = ssid;
        this.trigger = trigger;
        // The long literal forces 64-bit math, so large intervals do not overflow int; for example
        // 60 seconds becomes 60000 ms.
        this.updateIntervalMs = updateInterval * 1000L;
        this.visible = visible;
        if (lastScanTime == null) {
            this.lastScanTime = 0;
        } else {
            this.lastScanTime = lastScanTime.getTime();
        }
    }

    public int getInstanceId() {
        return instanceId;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isConnectTrigger() {
        // Trigger 0 (connect) or 2 (both) counts as a connect trigger.
        return trigger == NetworkStateReceiver.TRIGGER_CONNECT || trigger == 2;
    }

    public boolean isDisconnectTrigger() {
        // Trigger 1 (disconnect) or 2 (both) counts as a disconnect trigger.
        return trigger == 1 || trigger == 2;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    /**
     * Sets time of last successful scan.
     *
     * @param scanTime
     *            absolute time in milliseconds.
     */
    public void setLastScanTime(final long scanTime) {
        lastScanTime = scanTime;
    }

    public boolean isUpdateDue(final long now) {
        return getTimeUntilUpdate(now) == 0;
    }

    /**
     * Returns the milliseconds left until the next scan, or 0 if one is due now. For example, last
     * scan 10000, interval 60000, now 40000: 30000 have passed, timeLeft is -30000, and 30000 is
     * returned. A rule that has never been scanned, or has an interval of 0 or less, always
     * returns 0.
     */
    public long getTimeUntilUpdate(final long now) {
        long result = 0L;
        if (lastScanTime != 0) {
            // Assertions are normally off on Android. A clock that goes backwards gives a negative
            // elapsed time, which only lengthens the wait that is returned.
            assert now >= lastScanTime;
            if (updateIntervalMs > 0) {
                final long timeSinceLastScan = now - lastScanTime;
                final long timeLeft = timeSinceLastScan - updateIntervalMs;
                result = timeLeft < 0 ? -timeLeft : 0;
            }
        }
        return result;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; any mismatch corrupts
     * every field after it. visible is read back from 1 or 0.
     */
    protected WifiRule(final Parcel in) {
        instanceId = in.readInt();
        ssid = in.readString();
        trigger = in.readInt();
        updateIntervalMs = in.readLong();
        visible = in.readInt() == 1;
        lastScanTime = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(instanceId);
        dest.writeString(ssid);
        dest.writeInt(trigger);
        dest.writeLong(updateIntervalMs);
        // Parcel has no boolean write here, so visible is encoded as 1 or 0.
        dest.writeInt(visible ? 1 : 0);
        dest.writeLong(lastScanTime);
    }

    @Override
    public String toString() {
        return (new StringBuilder()).append("WifiRule{")
            .append("instanceId=")
            .append(instanceId)
            .append(", ssid='")
            .append(ssid)
            .append('\'')
            .append(", trigger=")
            .append(trigger)
            .append(", updateInterval=")
            .append(updateIntervalMs)
            .append(", visible=")
            .append(Boolean.toString(visible))
            .append('}')
            .toString();
    }
}
