/*
 * Contract for opening a campaign described by a CampaignLaunchRequest.
 */
package com.dallenia.p2m.plugin.campaign.api;

public interface ICampaignLauncher {

    public void launch(CampaignLaunchRequest request);
}
