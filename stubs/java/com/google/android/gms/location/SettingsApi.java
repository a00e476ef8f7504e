// Stand-in for Google Play services' SettingsApi (play-services-location): the settings are met when Android's
// LocationManager has a provider on for every request (satellites for high accuracy); otherwise the resolution
// opens Android's location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                        LocationSettingsRequest request) {
        LocationManager manager = FusedLocationProviderApi.locationManager(client);
        boolean met = true;
        for (LocationRequest locationRequest : request.requests) {
            // the first provider: the satellites for high accuracy, else the network
            String provider = locationRequest.providers()[0];
            met &= manager.getAllProviders().contains(provider) && manager.isProviderEnabled(provider);
        }
        Status status;
        if (met) {
            status = new Status(LocationSettingsStatusCodes.SUCCESS);
        } else {
            Context context = client.getContext();
            Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                    PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(status));
    }
}
