/*
 * Opens a Cordova web view on the URL passed in the EXTRA_CAMPAIGN_URL intent extra, and closes at
 * once when that extra is absent.
 */
package com.dallenia.p2m.cordova.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.apache.cordova.CordovaActivity;

public final class CampaignActivity extends CordovaActivity
{
    private static final String MY_LOG = "P2M_Cordova_Activity";

    public static final String EXTRA_CAMPAIGN_URL = "EXTRA_CAMPAIGN_URL";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.init();
        Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_CAMPAIGN_URL);
        // The return after finish() keeps loadUrl from running with a null URL.
        if (url == null) {
            Log.e(MY_LOG, "No campaign URL");
            finish();
            return;
        }
        // Launch UI
        loadUrl(url);
    }
}
