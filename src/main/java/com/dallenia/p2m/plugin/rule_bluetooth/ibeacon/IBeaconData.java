package com.dallenia.p2m.plugin.rule_bluetooth.ibeacon;

import com.dallenia.p2m.plugin.rule_bluetooth.bytes.ByteUtils;

import java.util.Arrays;

/**
 * Parses iBeacon specific data.
 * <p>
 * iBeacon data structure:
 * <pre>
 *      Bytes 1-2:     Apple company identifier
 *      Byte  3:       Type, always 02
 *      Byte  4:       Data length, always 15
 *      Bytes 5-20:    UUID
 *      Bytes 21-22:   Major
 *      Bytes 23-24:   Minor
 *      Byte  25:      TX Power
 * </pre>
 */
public final class IBeaconData {

    private final byte[] rawData;

    private final int companyId;
    private final int beaconType;
    private final String uuid;
    private final int major;
    private final int minor;
    private final int txPower;

    /**
     * Needs at least 25 bytes, and rawData[24] throws otherwise. The company id is stored
     * little-endian, so its two bytes are reversed before the big-endian read. For example, 4C 00
     * gives 0x004C.
     */
    public IBeaconData(byte[] rawData) {
        this.rawData = rawData;

        // Read individual fields
        companyId = ByteUtils.readUnsignedShort(ByteUtils.reverse(Arrays.copyOfRange(this.rawData, 0, 2)));
        // Type and length are read together as one value. For example, 02 15 gives 0x0215.
        beaconType = ByteUtils.readUnsignedShort(Arrays.copyOfRange(this.rawData, 2, 4));
        uuid = formatUuid(Arrays.copyOfRange(this.rawData, 4, 20));
        major = ByteUtils.readUnsignedShort(Arrays.copyOfRange(this.rawData, 20, 22));
        minor = ByteUtils.readUnsignedShort(Arrays.copyOfRange(this.rawData, 22, 24));
        // Assigning a byte sign-extends, so bytes 0x80..0xFF give negative power. For example,
        // 0xC5 gives -59.
        txPower = rawData[24];
    }

    /**
     * TX Power field of iBeacon is 1 byte long value, and it is the Calibrated Tx Power value of
     * the iBeacon hardware measured at 1m distance from iBeacon device. This value can be used to calculate distance
     * from RSSI values in actual iBeacon usecase.
     */
    public int getTxPower() {
        return txPower;
    }

    public int getCompanyId() {
        return companyId;
    }

    public int getBeaconType() {
        return beaconType;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getUuid() {
        return uuid;
    }

    private static String formatUuid(byte[] data) {
        StringBuffer result = new StringBuffer();

        // Steps two bytes at a time. Hyphens before bytes 4, 6, 8 and 10 give the 8-4-4-4-12
        // layout of a 16-byte UUID in uppercase hex.
        for (int i = 0; i < data.length; i++, i++) {
            if (i == 4) {
                result.append('-');
            }

            if (i == 6) {
                result.append('-');
            }

            if (i == 8) {
                result.append('-');
            }

            if (i == 10) {
                result.append('-');
            }

            result.append(ByteUtils.toHex(Arrays.copyOfRange(data, i, i + 2)));
        }

        return result.toString();
    }
}
