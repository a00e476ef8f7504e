/*
 * Callback for showing a campaign; the nested Null does nothing in onShow and reports isNull as
 * true.
 */
package com.dallenia.p2m.plugin.campaign.api;

public interface OnShowCampaignListener {

    public void onShow(CampaignData campaignData);

    public boolean isNull();

    public class Null implements OnShowCampaignListener {

        @Override
        public void onShow(CampaignData data) {
        }

        @Override
        public boolean isNull() {
            return true;
        }
    }

}
