/*
 * Wraps the static P2MSDK calls around one stored context. newInstance pairs that context with a
 * CampaignActivityLauncher, and initSdk registers a fixed plugin list together with the package
 * name and app version. The remaining methods forward bootstrap, polling, status and logging
 * calls. CaptivatePlugin calls initSdk once at plugin start, before any action runs. Bootstrap
 * URLs on the development host get a certificate read from a raw resource, and all other URLs pass
 * null.
 */
package com.dallenia.p2m.cordova.plugin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.dallenia.p2m.plugin.DevInfo.DevInfoPlugin;
import com.dallenia.p2m.plugin.P2MApInfo.AppInfoPlugin;
import com.dallenia.p2m.plugin.campaign.PromoPlugin;
import com.dallenia.p2m.plugin.campaign.api.ICampaignLauncher;
import com.dallenia.p2m.plugin.controller_rule.RuleControllerPlugin;
import com.dallenia.p2m.plugin.datacollector.DataCollectorPlugin;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.rule_airplane_mode.RuleAirplaneModePlugin;
import com.dallenia.p2m.plugin.rule_app.RuleAppPlugin;
import com.dallenia.p2m.plugin.rule_bluetooth.RuleBluetoothPlugin;
import com.dallenia.p2m.plugin.rule_geo.GeoPlugin;
import com.dallenia.p2m.plugin.rule_network.RuleNetworkPlugin;
import com.dallenia.p2m.sdk.P2MSDK;

import java.io.InputStream;
import java.util.Arrays;

public final class CaptivateSdk
{
    private static final String MY_LOG = "P2M_Cordova";

    private final Context context;
    private final ICampaignLauncher campaignLauncher;

    /**
     * This is the only way to construct the class, and it always supplies a
     * CampaignActivityLauncher built on the same context as the SDK.
     */
    public static CaptivateSdk newInstance(Context pContext)
    {
        ICampaignLauncher campaignLauncher = new CampaignActivityLauncher(pContext);
        return new CaptivateSdk(pContext, campaignLauncher);
    }

    private CaptivateSdk(Context context, ICampaignLauncher campaignLauncher)
    {
        this.context = context;
        this.campaignLauncher = campaignLauncher;
    }
    
    public void initSdk()
    {
        final String appVersion = getAppVersion(context);
        // The plugins are passed as one list in the order written, and the package name and app
        // version come from the same context.
        P2MSDK.init(context,
                Arrays.asList(
                        new AbstractPlugin[] {
                        new AppInfoPlugin(), new DevInfoPlugin(),
                        new DataCollectorPlugin(),
                        // to change how campaigns are launched, replace the campaignLauncher implementation
                        new PromoPlugin(campaignLauncher), new RuleNetworkPlugin(),
                        new GeoPlugin(), new RuleBluetoothPlugin(),
                        new RuleAppPlugin(), new RuleAirplaneModePlugin(),
                        new RuleControllerPlugin() }),
                        this.context.getPackageName(), appVersion);
    }

    public String getBootstrapUrl()
    {
        // Falls back to the fixed default URL when the SDK returns null or an empty string, since
        // TextUtils.isEmpty treats both as empty.
        String bootstrapUrl = P2MSDK.bootstrapServerUrl(context);
        if (TextUtils.isEmpty(bootstrapUrl)) {
            bootstrapUrl = "https://qa.example/p2m/v3/bootstrap";
        }
        return bootstrapUrl;
    }

    public void bootstrap(String bootstrapUrl)
    {
        byte[] certificateBytes = null;
        // This is a plain prefix test on the URL string. Only URLs starting with that exact https
        // host load the certificate; any other URL leaves certificateBytes null.
        boolean isDevelopmentServer = bootstrapUrl.startsWith("https://203.0.113.10");
        if (isDevelopmentServer) {
            // Throws IllegalArgumentException when the raw resource is absent, and
            // IllegalStateException when it reads empty, so P2MSDK.bootstrap is not reached in
            // either case.
            certificateBytes = getCertificateResource(context);
        }
        P2MSDK.bootstrap(context, bootstrapUrl, certificateBytes);
    }

    public boolean isBootstrapped()
    {
        return P2MSDK.isBootstrapped(context);
    }

    public void poll()
    {
        P2MSDK.retry(context);
    }

    /**
     * Looks up the versionName of this app's own package. If the package manager cannot find the
     * package, it logs the exception and returns "0.0".
     */
    public static String getAppVersion(Context context)
    {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(MY_LOG, "", ex);
            versionName = "0.0";
        }
        return versionName;
    }

    public boolean isDebugLogsEnabled()
    {
        return P2MSDK.isLogEnabled();
    }

    public void setDebugLogsEnabled(boolean enabled)
    {
        P2MSDK.configureLog(enabled);
    }

    /**
     * To enable SSL encryption, the certificate needs to be found at hardcoded
     * location. If the certificate resource is not found, an
     * IllegalArgumentException is thrown.
     */
    private byte[] getCertificateResource(Context context)
    {
        // The certificate is expected as the raw resource "server_trust"
        int identifier = context.getResources().getIdentifier("server_trust",
                "raw", context.getPackageName());
        // getIdentifier returns 0 when no resource of that name and type exists, so 0 is the
        // not-found signal.
        if (identifier == 0) {
            throw new IllegalArgumentException("Certificate resource not found");
        }
        InputStream inputStream = context.getResources().openRawResource(
                identifier);
        // readFromStream closes the stream itself, which is why it is not closed here.
        CertificateResource cr = CertificateResource
                .readFromStream(inputStream);
        return cr.getBytes();
    }
}
