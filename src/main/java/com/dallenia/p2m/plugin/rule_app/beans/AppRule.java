/*
 * Immutable value holding one app rule: an instance id, a required package name, an optional
 * command URI and a scan timeout. Equality and hashing use all four fields, so two rules match
 * only when every field does. Rules cross process boundaries as Parcelables. writeToParcel writes
 * the fields, and the Parcel constructor, reached through CREATOR and AppRuleCreator, reads them
 * back in the same order.
 */
package com.dallenia.p2m.plugin.rule_app.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.dallenia.p2m.util.Objects;

public final class AppRule implements Parcelable {
    private final int instanceId;
    private final String packageName;
    private final String commandUri;
    private final int scanTimeoutMillis;

    public AppRule(final int instance,
                   final String packageName,
                   final String commandUri,
                   final int scanTimeoutMillis) {
        // Package name is the only field checked for null here, since equals and hashCode call
        // methods on it directly. commandUri may stay null.
        Objects.requireNonNull(packageName, "Invalid package name");
        this.instanceId = instance;
        this.packageName = packageName;
        this.commandUri = commandUri;
        this.scanTimeoutMillis = scanTimeoutMillis;
    }

    // Getter methods

    public int getInstanceId() {
        return instanceId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getCommandUri() {
        return commandUri;
    }

    public int getScanTimeoutMillis() {
        return scanTimeoutMillis;
    }

    // Equals and hash code methods

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final AppRule rule = (AppRule) o;

        if (instanceId != rule.instanceId) return false;
        if (scanTimeoutMillis != rule.scanTimeoutMillis) return false;
        // commandUri may be null: two null URIs count as equal, and a null URI never equals a
        // non-null one.
        if (commandUri != null ? !commandUri.equals(rule.commandUri) : rule.commandUri != null)
            return false;
        return packageName.equals(rule.packageName);
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier fold over the same fields equals compares, so equal rules
        // get equal hashes. A null commandUri contributes 0.
        int result = instanceId;
        result = 31 * result + packageName.hashCode();
        result = 31 * result + (commandUri != null ? commandUri.hashCode() : 0);
        result = 31 * result + scanTimeoutMillis;
        return result;
    }

    public static final Parcelable.Creator<AppRule> CREATOR = new AppRuleCreator();

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering either side
     * would put ints and strings into the wrong fields.
     */
    protected AppRule( final Parcel in ) {
        instanceId = in.readInt();
        packageName = in.readString();
        commandUri = in.readString();
        scanTimeoutMillis = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( final Parcel dest, final int flags ) {
        dest.writeInt( instanceId );
        dest.writeString( packageName );
        dest.writeString( commandUri );
        dest.writeInt( scanTimeoutMillis );
    }
}
