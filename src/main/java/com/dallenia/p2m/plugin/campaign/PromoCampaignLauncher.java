/*
 * Builds the intent that starts PromoActivity from a CampaignLaunchRequest and hands it to the P2M
 * API's activity queue. buildIntent picks the dialog or portrait host intent from the request's
 * flag, copies the URL, instance id and title into the extras PromoActivity reads, and adds
 * FLAG_ACTIVITY_NEW_TASK.
 */
package com.dallenia.p2m.plugin.campaign;

import android.content.Intent;

import com.dallenia.p2m.plugin.campaign.api.CampaignLaunchRequest;
import com.dallenia.p2m.plugin.campaign.api.ICampaignLauncher;
import com.dallenia.p2m.plugin.framework.IP2MApi;

public final class PromoCampaignLauncher implements ICampaignLauncher {

    private static final String ACTION_SHOW = com.dallenia.p2m.plugin.campaign.PromoActivity.ACTION_SHOW;
    private final IP2MApi api;

    public PromoCampaignLauncher(IP2MApi api) {
        this.api = api;
    }

    @Override
    public void launch(CampaignLaunchRequest request) {
        Intent launch = buildIntent(request);
        // These are the extra keys that buildIntent sets, and they are passed to the queue
        // together with the intent.
        final String[] extras = { "URL", "IndexInstance", "Title" };
        api.startQueuedPluginActivity(launch, extras);
    }

    private Intent buildIntent(CampaignLaunchRequest request) {
        final Intent intent;
        if (request.shouldShowAsDialog()) {
            intent = api.getPluginDialogActivityIntent(ACTION_SHOW);
            // The key is the same string as PromoActivity.EXTRA_IS_DIALOG, and it is set only for
            // the dialog form.
            intent.putExtra("com.dallenia.p2m.plugin.PROMO.isDialog", true);
        } else {
            intent = api.getPluginPortraitActivityIntent(ACTION_SHOW);
        }
        intent.putExtra("URL", request.getUrl());
        intent.putExtra("IndexInstance", request.getRefInstanceId());
        intent.putExtra("Title", request.getTitle());
        // NEW_TASK lets the intent start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
