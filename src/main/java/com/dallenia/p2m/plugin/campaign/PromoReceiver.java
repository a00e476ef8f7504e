/*
 * Handles two broadcasts for the campaign plugin. A download report names a zip whose file name
 * gives a numeric instance index. If storage does not already mark that instance as downloaded,
 * the zip is extracted into <files>/PROMO/data/<index>/ and then deleted, the flag is set and a
 * status is stored. A launch request rebuilds a CampaignLaunchRequest from the extras, starts it
 * through the plugin's launcher and records matching CampaignData with the plugin.
 * bundleFromRequest is the inverse of requestFromBundle and uses the same keys.
 */
package com.dallenia.p2m.plugin.campaign;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.plugin.campaign.api.CampaignData;
import com.dallenia.p2m.plugin.campaign.api.CampaignLaunchRequest;
import com.dallenia.p2m.plugin.framework.AbstractGenericReceiver;

import java.io.File;

public class PromoReceiver extends AbstractGenericReceiver<PromoPlugin> {

    public PromoReceiver(PromoPlugin plugin) {
		super(plugin);
	}

	private static final String LOG_TAG = "PROMOPluginReceiver";

    /**
     * These action strings must equal the ones the broadcasts are sent with, or onReceive ignores
     * the intent.
     */
    public static final String ACTION_DOWNLOAD_REPORT = "com.dallenia.p2m.plugin.PROMO.intent.action.INTENT_ACTION_DOWNLOAD_REPORT";
    public static final String ACTION_LAUNCH_CAMPAIGN = "com.dallenia.p2m.plugin.PROMO.intent.action.INTENT_ACTION_LAUNCH_CAMPAIGN";

    private static final String EXTRA_URL = "URL";
    private static final String EXTRA_TITLE = "TITLE";
    private static final String EXTRA_SHOW_AS_DIALOG = "SHOW_AS_DIALOG";
    private static final String EXTRA_REF_INSTANCE_ID = "REF_INSTANCE_ID";

    private static final String EXTRA_REPORT_STATUS = "reportStatus";
    private static final String EXTRA_FILE_PATH = "filePath";

    @Override
    public void onReceive(Context context, Intent intent) {
    	pluginLog().d(LOG_TAG, "onReceive, action: " + intent.getAction());
        final String action = intent.getAction();
        if (ACTION_DOWNLOAD_REPORT.equals(action)) {
            final Bundle b = intent.getExtras();
            // A download report with no extras is dropped without a log entry.
            if (b != null) {

                // File download report
                String reportStatus = b.getString(EXTRA_REPORT_STATUS);
                String filePath = b.getString(EXTRA_FILE_PATH);

                pluginLog().d(LOG_TAG, "File downloaded ");
                pluginLog().d(LOG_TAG, "reportStatus: " + reportStatus);
                pluginLog().d(LOG_TAG, "filePath: " + filePath);

                File file = new File(filePath);
                String filename = file.getName();

                // Check file extension
                if (!filename.endsWith(".zip")) {
                	pluginLog().e(LOG_TAG, "Downloaded file isn't zip archive: " + filename);
                    return;
                }

                // This runs after the .zip check, so it rejects only the name ".zip" itself, which
                // would leave no index. "5.zip" passes with length 5.
                if (filename.length() < 5) {
                	pluginLog().e(LOG_TAG,
                            "Downloaded file has too short filename, at least 5 chars expected: " + filename);
                    return;
                }

                // File name is in format: indexInstance.zip therefore strip last four chars to get indexInstance
                final String indexInstance = filename.substring(0, filename.length() - 4);
                // Dropping the last four characters gives the index, for example "42.zip" becomes
                // "42" and then 42. A stem that is not a decimal integer makes Integer.valueOf
                // throw NumberFormatException.
                Integer task_id = Integer.valueOf(indexInstance);

                // Read status
                // Check here if we haven't already done this download, smtms it's possible to receive repeated ACTION_DOWNLOAD_REPORT events
                if (!p2mApi().readFromStorage(getPlugin().getObject().getId(), task_id.intValue(), PromoPlugin.PACKAGE_DOWNLOADED_RESOURCE_ID.intValue()).getOrElse("false").equals("false")) {
                	// Reached when the stored per-instance flag holds anything other than "false",
                	// with a missing entry read as "false". A repeated report then stores status
                	// 500 and extracts nothing.
                	pluginLog().e(LOG_TAG, "Archive was already downloaded, task name: " + indexInstance);
                    getPlugin().storeStatus(task_id, 500);
                    return;
                }

                // Extract xml package contents, campaign file is in zip archive
                String notifImg = context.getFilesDir().getPath();
                // A separator is added only when the files path lacks a trailing one. The parent
                // PROMO/data directory and the per-instance directory are then each created if
                // absent.
                if (notifImg.charAt(notifImg.length() - 1) != '/') {
                    notifImg += "/";
                }
                notifImg += "PROMO/data/";
                File notifImgDir = new File(notifImg);
                if (!notifImgDir.isDirectory()) {
                    notifImgDir.mkdirs();
                }

                notifImg += indexInstance+"/";
                notifImgDir = new File(notifImg);
                if (!notifImgDir.isDirectory()) {
                    notifImgDir.mkdirs();
                }

                // Returns false when an entry would land outside the instance directory or when
                // any exception occurs.
                boolean result = ZipExtractor.extractZip(filePath, notifImg);

                // Remove zip after unzipping
                File zip = new File(filePath);
                // The zip is removed whether or not extraction succeeded. If deletion fails, it is
                // scheduled for when the VM exits.
                if (!zip.delete())
                  zip.deleteOnExit();

                // Only success writes "true", so a repeated report hits the check above and status
                // 200 is stored. On failure status 400 is stored and the flag is left unset, so a
                // later report for the same index is processed again.
                if (result) {
                	pluginLog().i(LOG_TAG, "Archive unzipped successfully, task name: " + indexInstance);
                    p2mApi().writeToStorage(getPlugin().getObject().getId(), task_id.intValue(), PromoPlugin.PACKAGE_DOWNLOADED_RESOURCE_ID.intValue(), new P2MValue("true") );
                    getPlugin().storeStatus(task_id, 200);
                } else {
                	pluginLog().e(LOG_TAG, "Archive unzipping failed: " + filename);
                    getPlugin().storeStatus(task_id, 400);
                }
            }
        } else if (ACTION_LAUNCH_CAMPAIGN.equals(action)) {
            // The campaign is launched before its data is appended to the plugin.
            CampaignLaunchRequest request = requestFromBundle(intent.getExtras());
            plugin.getCampaignLauncher().launch(request);
            plugin.appendCampaign(campaignDataFromRequest(request));
        }
    }

    private static CampaignLaunchRequest requestFromBundle(Bundle extras) {
        CampaignLaunchRequest request = new CampaignLaunchRequest();
        request.setUrl(extras.getString(EXTRA_URL));
        request.setTitle(extras.getString(EXTRA_TITLE));
        // Missing extras come back as null strings, false for the dialog flag and 0 for the
        // instance id.
        request.setShowAsDialog(extras.getBoolean(EXTRA_SHOW_AS_DIALOG));
        request.setRefInstanceId(extras.getInt(EXTRA_REF_INSTANCE_ID));
        return request;
    }

    /**
     * This builds extras under the same four keys that requestFromBundle reads, so the two methods
     * must change together.
     */
    public static Bundle bundleFromRequest(CampaignLaunchRequest request) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_URL, request.getUrl());
        extras.putString(EXTRA_TITLE, request.getTitle());
        extras.putBoolean(EXTRA_SHOW_AS_DIALOG, request.shouldShowAsDialog());
        extras.putInt(EXTRA_REF_INSTANCE_ID, request.getRefInstanceId());
        return extras;
    }

    private static CampaignData campaignDataFromRequest(CampaignLaunchRequest request) {
        CampaignData campaign = new CampaignData(request.getRefInstanceId());
        campaign.setPromoUrl(request.getUrl());
        campaign.setTitle(request.getTitle());
        // The first and third flags are always true, and only the middle one follows the request's
        // dialog setting.
        campaign.setFlags(true, request.shouldShowAsDialog(), true);
        return campaign;
    }
}
