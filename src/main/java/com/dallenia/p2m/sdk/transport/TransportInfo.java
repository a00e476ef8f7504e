/*
 * Static helpers that describe the device and host app: a wrapping sequence counter, a device name
 * built from Build fields, a client id kept in private preferences, and the app version and name
 * looked up through the package manager. The client id is read from preferences first. Only when
 * none is stored is it taken from the hardware serial, or from a random UUID if no usable serial
 * exists. It is then saved, so later calls return the same value. Lookups that can fail log the
 * error and return an empty Option instead of throwing.
 */
package com.dallenia.p2m.sdk.transport;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dallenia.p2m.sdk.optional.Option;
import com.dallenia.p2m.util.Logger;
import com.dallenia.p2m.util.Objects;

import java.util.UUID;

public final class TransportInfo {

    public static final String CLIENT_ID_KEY = "CLIENT_ID";
    private static final String PREFS_NAME = "TransportData";

    /**
     * Starts at 0 on each class load, so the first nextSequence call returns "1".
     */
    private static int sequence = 0;

    public static String nextSequence() {
        // Wraps instead of overflowing: after Integer.MAX_VALUE the next value is "0", then "1",
        // and so on.
        sequence = (sequence == Integer.MAX_VALUE) ? 0 : sequence + 1;
        return String.valueOf(sequence);
    }

    public static String getDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // The startsWith check is case-sensitive. Manufacturer "Abc" with model "Abc X1" gives
        // "Abc X1", but "abc" with "Abc X1" gives "Abc Abc X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSerial() {
        return Build.SERIAL;
    }

    public static String getClientId(Context context) {
        Objects.requireNonNull(context);

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A stored id always wins, so the serial and UUID fallbacks below run only while these
        // preferences hold no id.
        Option<String> clientId = Option.of(prefs.getString(CLIENT_ID_KEY, null));

        if (clientId.isEmpty()) {
            Option<String> serial = getSerialOptional(context);
            if (serial.isEmpty()) {
                clientId = Option.of(UUID.randomUUID().toString());
                // commit writes synchronously, so the generated id is persisted before it is
                // returned.
                prefs.edit().putString(CLIENT_ID_KEY, clientId.get()).commit();
            } else {
                // Once saved, the serial-based id is read back from preferences on later calls
                // rather than from Build.
                clientId = serial;
                prefs.edit().putString(CLIENT_ID_KEY, clientId.get()).commit();
            }
        }
        return clientId.get();
    }

    public static Option<String> getAppVersion(Context context) {
        Objects.requireNonNull(context);

        String app = context.getPackageName();
        Option<PackageManager> pm = Option.of(context.getPackageManager());

        if (pm.isEmpty()) {
            Logger.e("Failed to read app version. Reason: could not acquire package manager.");
        } else {
            // Starts empty so that a NameNotFoundException leaves nothing defined and control
            // falls through to the empty result.
            Option<PackageInfo> info = Option.none();
            try {
                info = Option.of(pm.get().getPackageInfo(app, 0));
            }
            catch (PackageManager.NameNotFoundException exception) {
                Logger.e("Failed to read app version. Reason: could not get package info for package " +
                        app + ". Exception: " + exception.getMessage());
            }

            if (info.isDefined()) {
                return Option.of(info.get().versionName);
            }
        }

        return Option.none();
    }

    public static Option<CharSequence> getAppName(Context context) {
        Objects.requireNonNull(context);

        String app = context.getPackageName();
        Option<PackageManager> pm = Option.of(context.getPackageManager());

        if (pm.isEmpty()) {
            Logger.e("Failed to read app name. Reason: could not acquire package manager.");
        } else {
            Option<ApplicationInfo> appinfo = Option.none();
            try {
                appinfo = Option.of(pm.get().getApplicationInfo(app, 0));
            }
            catch (PackageManager.NameNotFoundException exception) {
                Logger.e("Failed to read app name. Reason: could not get application info. Exception: " +
                        exception.getMessage());
            }

            if (appinfo.isDefined()) {
                return Option.of(pm.get().getApplicationLabel(appinfo.get()));
            }
        }

        return Option.none();
    }

    private static Option<String> getSerialOptional(Context context) {
        Objects.requireNonNull(context);

        String serial = Build.SERIAL;
        // Null, empty and Build.UNKNOWN all count as having no serial, which sends getClientId to
        // the random UUID branch.
        if (serial == null || serial.length() == 0 || Build.UNKNOWN.equals(serial)) {
            return Option.none();
        }
        return Option.of(serial);
    }

    private static String capitalize(String s) {
        // Null or empty input gives "". Only the first character changes, so "abc" becomes "Abc".
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

}
