/*
 * Contract for the campaign plugin: add or remove show listeners, append campaigns, list them, and
 * show a popup text.
 */
package com.dallenia.p2m.plugin.campaign.api;

import java.util.List;

public interface CampaignPluginAPI {

    void registerShowListener(OnShowCampaignListener listener);

    void unregisterShowListener(OnShowCampaignListener listener);

    void appendCampaign(CampaignData data);

    List<CampaignData> getCampaignList();

    void popup(String senderUri, int instanceIndex, String text);
}
