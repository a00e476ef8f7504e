/*
 * Parcelable.Creator for AppRule. createFromParcel and newArray hand off to readRule and
 * newRuleArray, which build a rule through the Parcel constructor or an empty array of the
 * requested size.
 */
package com.dallenia.p2m.plugin.rule_app.beans;

import android.os.Parcel;
import android.os.Parcelable;

final class AppRuleCreator implements Parcelable.Creator<AppRule> {
    @Override
    public AppRule createFromParcel( final Parcel parcel ) {
        return readRule( parcel );
    }

    @Override
    public AppRule[] newArray( final int capacity ) {
        return newRuleArray( capacity );
    }

    public AppRule readRule(final Parcel parcel ) {
        return new AppRule( parcel );
    }

    public AppRule[] newRuleArray( final int capacity ) {
        return new AppRule[capacity];
    }
}
