/*
 * Supplies WifiRule's Parcelable creator, passing each Parcel to WifiRule's protected Parcel
 * constructor and allocating typed arrays.
 */
package com.dallenia.p2m.plugin.rule_network;

import android.os.Parcel;
import android.os.Parcelable;

final class WifiRuleCreator implements Parcelable.Creator<WifiRule> {

    @Override
    public WifiRule createFromParcel(final Parcel source) {
        return new WifiRule(source);
    }

    @Override
    public WifiRule[] newArray(final int size) {
        return new WifiRule[size];
    }
}
