/*
 * Mutable request describing a campaign to open: target URL, title, whether to show it as a
 * dialog, and the instance it refers to.
 */
package com.dallenia.p2m.plugin.campaign.api;

public final class CampaignLaunchRequest {

    private String url;
    private String title;
    private boolean showAsDialog;
    /**
     * Stays 0, and showAsDialog stays false, until the setters are called.
     */
    private int refInstanceId;

    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public boolean shouldShowAsDialog() {
        return showAsDialog;
    }
    public void setShowAsDialog(boolean asDialog) {
        this.showAsDialog = asDialog;
    }

    public int getRefInstanceId() {
        return refInstanceId;
    }
    public void setRefInstanceId(int instanceId) {
        this.refInstanceId = instanceId;
    }

}
