package com.dallenia.p2m.cordova.plugin;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.plugin.campaign.api.CampaignLaunchRequest;
import com.dallenia.p2m.plugin.campaign.api.ICampaignLauncher;

/**
 * To launch campaign URL, we need Activity.startActivity() or similar method.
 * Here we implement it using context.startActivity(). If context is Activity,
 * it's fine. Otherwise we need to add flag FLAG_ACTIVITY_NEW_TASK to the intent.
 */
public final class CampaignActivityLauncher implements ICampaignLauncher
{
    private final Context context;
    
    public CampaignActivityLauncher(Context pContext)
    {
        context = pContext;
    }

    @Override
    public void launch(CampaignLaunchRequest campaignLaunchRequest)
    {
        Intent intent = new Intent(context, CampaignActivity.class);
        intent.putExtra(CampaignActivity.EXTRA_CAMPAIGN_URL, campaignLaunchRequest.getUrl());
        // The flag is always added because CaptivateSdk passes in the application context, not an
        // Activity, and starting an activity from a non-Activity context requires it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
