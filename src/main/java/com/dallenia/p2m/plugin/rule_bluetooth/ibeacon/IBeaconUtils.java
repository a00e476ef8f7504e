package com.dallenia.p2m.plugin.rule_bluetooth.ibeacon;

import com.dallenia.p2m.plugin.rule_bluetooth.bytes.ByteUtils;

public class IBeaconUtils {

    public static final int BYTE_MASK = 0xFF;

    /**
     * Maximum distance in meters we consider an iBeacon device is near and agent can execute actions for it.
     * By default 10m.
     */
    public static double nearThreshold = 10;

    private static final double ZERO = 0.0D;
    /**
     * First four advertising bytes: the company id in little-endian order, then type and length,
     * matching IBeaconData's layout.
     */
    private static final byte[] IBEACON_PREFIX = {0x4C, 0x0, 0x2, 0x15};

    /**
     * Descriptors of different distance levels.
     */
    public enum IBeaconDistanceDescriptor {

        NEAR,
        FAR,
        UNKNOWN

    }

    /**
     * Classifies a distance value and returns the distance descriptor.
     *
     * @param distance
     */
    public static IBeaconDistanceDescriptor classifyDistance(double distance) {
        IBeaconDistanceDescriptor result;

        // Negative input comes from estimateDistance's -1 result. A distance exactly at
        // nearThreshold is FAR.
        if (distance < ZERO) {
            result = IBeaconDistanceDescriptor.UNKNOWN;
        } else if (distance < nearThreshold) {
            result = IBeaconDistanceDescriptor.NEAR;
        } else {
            result = IBeaconDistanceDescriptor.FAR;
        }

        return result;
    }

    /**
     * Estimates the distance to the beacon from its calibrated TX power and the measured RSSI.
     * A power curve is used for ratios below 1 and a fitted curve above.
     *
     * @param txPower
     * @param rssi
     * @return the estimated distance, or -1 if the RSSI is zero
     */
    public static double estimateDistance(int txPower, double rssi) {
        double distance;

        // An RSSI of zero is treated as no reading.
        if (rssi == ZERO) {
            distance = -1.0;         // if we cannot determine distance, return -1.
        } else {
            // Both values are normally negative dBm, so the ratio is positive. For example, rssi
            // -70 with txPower -59 gives a ratio of about 1.186 and a distance of about 3.46 m.
            double ratio = rssi * 1.0 / txPower;
            // A ratio below 1 means the signal is stronger than the 1 m calibration. For example,
            // 0.9^10 is about 0.35 m.
            if (ratio < 1.0) {
                distance = Math.pow(ratio, 10);
            } else {
                distance = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
            }
        }

        return distance;
    }

    /**
     * 25 bytes is the most IBeaconData reads, up to index 24.
     */
    public static boolean isIBeacon(byte[] advertisingData) {
        return (advertisingData != null &&
                advertisingData.length >= 25 &&
                ByteUtils.startsWith(advertisingData, IBEACON_PREFIX));
    }
}
