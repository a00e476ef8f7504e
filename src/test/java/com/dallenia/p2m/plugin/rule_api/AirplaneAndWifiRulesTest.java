/*
 * Drives the airplane-mode and network rule plugins end to end. The server's requests create,
 * configure and enable rule instances, and helper methods play Android's side by changing settings
 * and Wi-Fi shadows and then sending the matching broadcast. Every state change from either plugin
 * goes through the observer attached at setup into one shared list. deliver() drains that list
 * after letting Android settle, so each helper returns only the changes its own event caused, in
 * the order they were reported. The assertions compare that order exactly.
 */
package com.dallenia.p2m.plugin.rule_api;

import static com.dallenia.p2m.plugin.ServerDevice.android;
import static com.dallenia.p2m.plugin.ServerDevice.server;
import static com.dallenia.p2m.plugin.ServerDevice.statuses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.dallenia.p2m.plugin.ServerDevice;
import com.dallenia.p2m.plugin.rule_airplane_mode.RuleAirplaneModePlugin;
import com.dallenia.p2m.plugin.rule_network.RuleNetworkPlugin;
import com.dallenia.p2m.plugin.rule_network.ScanAlwaysActivity;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.framework.GenericActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The airplane-mode rule (object 33) and the network rule (object 22), set up by the stand-in server and triggered by
 * what Android sends; each reports its rule's state to the rule observers.
 */
@RunWith(RobolectricTestRunner.class)
public class AirplaneAndWifiRulesTest {
    /**
     * Kept as a constant because scanResults() sends this action and scanning() looks up receivers
     * for the same one.
     */
    private static final String SCAN_RESULTS = WifiManager.SCAN_RESULTS_AVAILABLE_ACTION;
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The WifiManager of the application context; its shadow is where connection info, scan
     * results and scan-always availability are set.
     */
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    /**
     * Filled by the observer from every rule plugin and emptied by each deliver(); entries look
     * like "22/0 RULE_ACTIVATED".
     */
    private final List<String> reported = new ArrayList<>();

    @Before
    public void registerWithTheServer() throws Exception {
        // Started before getPluginAPI is asked, so the loop below finds the rule APIs these
        // plugins provide.
        ServerDevice.start(new RuleAirplaneModePlugin(), new RuleNetworkPlugin());
        // Attaches the same kind of observer to each rule API returned, so reports from both
        // plugins are interleaved in one list in arrival order.
        for (IRulePluginAPI rule : P2MCore.getInstance(context).getPluginAPI(IRulePluginAPI.class)) {
            rule.registerObserver(new IRuleObserver() {
                @Override
                public void ruleStateChanged(int ruleId, int instance, RuleState state) {
                    // For example, ruleId 33, instance 1 and RULE_ACTIVATED become "33/1
                    // RULE_ACTIVATED", the form the assertions compare.
                    reported.add(ruleId + "/" + instance + " " + state);
                }
            });
        }
    }

    @After
    public void stop() throws Exception {
        ServerDevice.stop();
    }

    /** Lets Android deliver what was sent; the rule states reported meanwhile. */
    private String deliver() {
        // Without settling first, the reports caused by the broadcast just sent would not yet be
        // in the list.
        android.settle();
        // The list is copied and then cleared, so the next call sees only later reports; an event
        // that changes nothing yields "[]".
        String now = reported.toString();
        reported.clear();
        return now;
    }

    /** Android's part when airplane mode is switched: the setting changes and the broadcast goes out. */
    private String airplaneMode(boolean on) {
        // The setting is written before the broadcast, so a receiver that reads Settings.Global
        // instead of the "state" extra already sees the new value.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        context.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
        return deliver();
    }

    /** Android's connectivity broadcast for Wi-Fi connected to the network named, or disconnected (null). */
    private String wifiConnection(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A disconnect gets an empty SSID rather than null; the NetworkInfo state below is what
        // tells the two cases apart.
        shadowOf(info).setSSID(ssid == null ? "" : ssid);
        shadowOf(wifi).setConnectionInfo(info);
        // Both branches build a Wi-Fi NetworkInfo and differ only in the detailed and coarse
        // states, CONNECTED or DISCONNECTED.
        NetworkInfo network = ssid == null
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The NetworkInfo travels in the broadcast extra, while the SSID sits only on the
        // WifiManager connection info set above, so both are in place before sending.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
        return deliver();
    }

    /** A Wi-Fi scan ends with these networks in range. */
    private String scanResults(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            // Only SSID is filled in; the other ScanResult fields keep their defaults.
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        // Results are stored on the shadow before the broadcast, so anything that reads them from
        // WifiManager on receipt finds this list.
        shadowOf(wifi).setScanResults(results);
        context.sendBroadcast(new Intent(SCAN_RESULTS));
        return deliver();
    }

    /** Wi-Fi switched on or off, and Android's broadcast of it. */
    private void wifiState(boolean on) {
        wifi.setWifiEnabled(on);
        // The extras agree with the enabled flag: switching on reports DISABLED to ENABLED, and
        // switching off reports the reverse.
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, on ? WifiManager.WIFI_STATE_DISABLED : WifiManager.WIFI_STATE_ENABLED));
        // Settles without draining reported, so any rule states this causes are left for the next
        // deliver().
        android.settle();
    }

    /** Whether WifiRuleService is listening for scan results. */
    private boolean scanning() {
        // True while any receiver is registered for the scan-results action, and false once none
        // is.
        return !shadowOf(context).getReceiversForIntent(new Intent(SCAN_RESULTS)).isEmpty();
    }

    /** The server sets up network rule instance 0 as a scan rule for "Home", scanned at every scan, and enables it. */
    private void enableScanRule() throws Exception {
        // Four requests give four statuses, in the order sent; each write and the exec answer 204.
        assertEquals("204 204 204 204", statuses("write /22/0/9 \"data\":\"scan\"", "write /22/0/8 \"data\":\"Home\"",
                "write /22/0/6 \"data\":\"0\"", "exec /22/0/0"));
        // Lets the enabling take effect, such as registering the scan receiver, before the test
        // goes on.
        android.settle();
    }

    @Test
    public void anEnabledAirplaneRuleActivatesWithAirplaneModeAndRunsItsCommand() throws Exception {
        // instance 1 starts disabled; instance 0's command enables it
        assertEquals("201 204 204 204 204", statuses("create /33/1 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"2\"},{\"n\":\"1\",\"sv\":\"\"}]}",
                "exec /33/1/3", "write /33/0/0 \"data\":\"0\"", "write /33/0/1 \"data\":\"/33/1/2\"", "exec /33/0/2"));

        // Instance 0 has trigger 0 and is enabled. Airplane mode on activates it, and its command
        // enables instance 1, whose trigger 2 activates in either mode, so both report.
        assertEquals("[33/0 RULE_ACTIVATED, 33/1 RULE_ACTIVATED]", airplaneMode(true));
        // With airplane mode off, instance 0 reports DEACTIVATED because trigger 0 activates only
        // with airplane mode on, while instance 1 again reports ACTIVATED.
        assertEquals("[33/0 RULE_DEACTIVATED, 33/1 RULE_ACTIVATED]", airplaneMode(false));

        // Executing resource 3 of instance 0 stops it reporting, so the next switch reports
        // instance 1 alone.
        assertEquals("204", statuses("exec /33/0/3"));
        assertEquals("[33/1 RULE_ACTIVATED]", airplaneMode(true));
    }

    @Test
    public void eachAirplaneTriggerTakesItsBranch() throws Exception {
        // 0: BOTH (the default instance), 1: ACTIVE, 2: INACTIVE
        String noCommand = ",{\"n\":\"1\",\"sv\":\"\"}]}";
        // Instances 1 and 2 are created with triggers 0 and 1 and an empty command, instance 0
        // keeps its default, and all three are then enabled.
        assertEquals("201 201 204 204 204", statuses("create /33/1 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"0\"}" + noCommand,
                "create /33/2 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"1\"}" + noCommand, "exec /33/0/2", "exec /33/1/2", "exec /33/2/2"));

        // Airplane mode on: the BOTH and ACTIVE rules activate and the INACTIVE rule deactivates.
        assertEquals("[33/0 RULE_ACTIVATED, 33/1 RULE_ACTIVATED, 33/2 RULE_DEACTIVATED]", airplaneMode(true));
        // Airplane mode off: the ACTIVE and INACTIVE rules swap, and BOTH stays activated.
        assertEquals("[33/0 RULE_ACTIVATED, 33/1 RULE_DEACTIVATED, 33/2 RULE_ACTIVATED]", airplaneMode(false));
    }

    @Test
    public void anUnknownAirplaneTriggerDeactivatesItsRuleAndTheOthersStillRun() throws Exception {
        // Instance 0 gets trigger 7, none of the three known values, and instance 1 gets trigger
        // 2.
        assertEquals("204 201 204 204", statuses("write /33/0/0 \"data\":\"7\"",
                "create /33/1 \"data\":{\"e\":[{\"n\":\"0\",\"v\":\"2\"},{\"n\":\"1\",\"sv\":\"\"}]}", "exec /33/0/2", "exec /33/1/2"));

        // The unknown trigger makes instance 0 report DEACTIVATED, and instance 1 is still
        // evaluated and activates.
        assertEquals("[33/0 RULE_DEACTIVATED, 33/1 RULE_ACTIVATED]", airplaneMode(true));
    }

    @Test
    public void aWifiRuleWithoutARuleIdFollowsItsNetworkAndABroadcastWithoutNetworkIsIgnored() throws Exception {
        // instance 0 keeps its empty RuleID; instance 1 is made without one
        assertEquals("204 201 204 204", statuses("write /22/0/8 \"data\":\"Home\"",
                "create /22/1 \"data\":{\"e\":[{\"n\":\"8\",\"sv\":\"Home\"}]}", "exec /22/0/0", "exec /22/1/0"));

        // Neither instance has a RuleID and both name Home, so a connection to Home activates
        // both.
        assertEquals("[22/0 RULE_ACTIVATED, 22/1 RULE_ACTIVATED]", wifiConnection("Home"));
        // A connectivity broadcast without EXTRA_NETWORK_INFO makes the rules report nothing.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("[]", deliver());
    }

    @Test
    public void aWifiConnectionRuleFollowsItsNetworkAndTheServerHearsOfIt() throws Exception {
        // Observing /88/0 answers 205 and registers token t88 for notifies; RuleID "wifi" makes
        // instance 0 a connection rule for Home.
        assertEquals("205 204 204 204", statuses("observe /88/0 \"token\":\"t88\"",
                "write /22/0/9 \"data\":\"wifi\"", "write /22/0/8 \"data\":\"Home\"", "exec /22/0/0"));

        assertEquals("[22/0 RULE_ACTIVATED]", wifiConnection("Home"));
        // Waits for the first notify the server receives; its params carry the observe token and
        // the resource data.
        JSONObject notify = new JSONObject(android.await(() -> server.next("/notify", 0), 20)).getJSONObject("params");
        assertEquals("t88", notify.getString("token"));
        // The notified data holds Home as a string value, and the whole notify serves as the
        // failure message.
        assertTrue(notify.toString(), notify.get("data").toString().contains("\"sv\":\"Home\""));

        // A disconnect deactivates the rule.
        assertEquals("[22/0 RULE_DEACTIVATED]", wifiConnection(null));
        // A connection to another network changes nothing, because the rule is already
        // deactivated, so nothing is reported.
        assertEquals("[]", wifiConnection("Elsewhere"));
    }

    @Test
    public void aWifiScanRuleFollowsItsNetworkInTheScanResultsUntilDisabled() throws Exception {
        enableScanRule();
        // Enabling a scan rule registers the scan-results receiver.
        assertTrue(scanning());

        // Home anywhere among the results is enough to activate the rule.
        assertEquals("[22/0 RULE_ACTIVATED]", scanResults("Office", "Home"));
        // Home still in range means no change, so nothing is reported.
        assertEquals("[]", scanResults("Home"));
        // Home gone from the results deactivates the rule.
        assertEquals("[22/0 RULE_DEACTIVATED]", scanResults("Office"));

        // Executing resource 1 disables instance 0, and after settling no scan-results receiver is
        // left.
        assertEquals("204", statuses("exec /22/0/1"));
        android.settle();
        assertFalse(scanning());
    }

    @Test
    public void removingOneOfTwoScanRulesForANetworkLeavesTheOtherFollowingIt() throws Exception {
        enableScanRule();
        // Instance 1 is a second scan rule for Home, created with resources 6 and 5 at 0 and
        // enabled; instance 0 is then disabled.
        assertEquals("201 204 204", statuses("create /22/1 \"data\":{\"e\":[{\"n\":\"9\",\"sv\":\"scan\"},{\"n\":\"8\",\"sv\":\"Home\"},"
                + "{\"n\":\"6\",\"v\":\"0\"},{\"n\":\"5\",\"v\":\"0\"}]}", "exec /22/1/0", "exec /22/0/1"));
        android.settle();

        // Only instance 1 reports, so disabling instance 0 neither stopped the scanning nor
        // removed Home for instance 1.
        assertEquals("[22/1 RULE_ACTIVATED]", scanResults("Home"));
    }

    @Test
    public void wifiSwitchedOffStopsTheScanRuleAndSwitchedOnRestartsIt() throws Exception {
        enableScanRule();
        // With scan-always unavailable, switching Wi-Fi off leaves no way to scan.
        shadowOf(wifi).setIsScanAlwaysAvailable(false);
        wifiState(false);
        assertFalse(scanning());
        // The scan receiver is gone, and an activity is queued whose PluginActionActivity extra
        // names ScanAlwaysActivity's action.
        assertEquals(ScanAlwaysActivity.ACTION, shadowOf(context).getNextStartedActivity().getStringExtra("PluginActionActivity"));

        wifiState(true);
        // Once Wi-Fi is back on, scan results reach the rule again and Home activates it.
        assertEquals("[22/0 RULE_ACTIVATED]", scanResults("Home"));
    }

    @Test
    public void withoutWifiScanningTheScanRuleAsksTheUserAndScansOnceAllowed() throws Exception {
        // Both are set before the rule is enabled, so enabling already finds scanning impossible.
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setIsScanAlwaysAvailable(false);
        assertEquals("204 204 204", statuses("write /22/0/9 \"data\":\"scan\"", "write /22/0/8 \"data\":\"Home\"", "exec /22/0/0"));
        android.settle();

        // Enabling queued the prompt activity instead of starting a scan.
        Intent queued = shadowOf(context).getNextStartedActivity();
        assertEquals(ScanAlwaysActivity.ACTION, queued.getStringExtra("PluginActionActivity"));
        // Building GenericActivity from the queued intent runs the prompt, which asks Android for
        // scan-always with startActivityForResult.
        Activity prompt = Robolectric.buildActivity(GenericActivity.class, queued).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(prompt).getNextStartedActivityForResult();
        assertEquals(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE, ask.intent.getAction());

        // Scan-always is made available before the result arrives, as it would be once the user
        // agrees.
        shadowOf(wifi).setIsScanAlwaysAvailable(true);
        shadowOf(prompt).receiveResult(ask.intent, Activity.RESULT_OK, null);
        // After RESULT_OK the rule starts and first reports DEACTIVATED, since Home has not been
        // seen yet.
        assertEquals("[22/0 RULE_DEACTIVATED]", deliver());
        // The prompt finishes itself once the result is handled.
        assertTrue(prompt.isFinishing());
        assertEquals("[22/0 RULE_ACTIVATED]", scanResults("Home"));
    }
}
