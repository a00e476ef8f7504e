/*
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm), which no registry serves here; Google's
 * push service is not rebuilt. This machine's stand-in is the push service itself: register() hands out a registration
 * id at once, through the REGISTRATION intent the library's receiver gets, and the id is kept on the device.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** The stand-in push service is always there, so every device supports it. */
    public static void checkDevice(Context context) {
    }

    /** The application must declare its C2D_MESSAGE permission, or no message can reach it. */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    /** The registration id kept on this device, or "" when it is not registered. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    /** Registers for the given senders: a new registration id arrives as the REGISTRATION intent. */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTRATION)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        context.sendBroadcast(intent);
    }

    static void setRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
