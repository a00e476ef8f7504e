/*
 * Receives Wi-Fi scan-result broadcasts and hands each result list to WifiRuleService's message
 * handler, so the rules are evaluated on the handler's thread rather than in onReceive. A null
 * intent, a null action or any other action is logged and dropped.
 */
package com.dallenia.p2m.plugin.rule_network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Message;

import java.util.Collections;
import java.util.List;

/**
 * BroadcastReceiver for {@link WifiManager#SCAN_RESULTS_AVAILABLE_ACTION}
 * signals. Once scan results are ready this class enqueues scan results to be processed in
 * {@link WifiRuleService}.
 */
final class ScanResultsReceiver extends BroadcastReceiver {
    /**
     * Matches the platform string value of WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.
     */
    public static final String SCAN_RESULTS_ACTION = "android.net.wifi.SCAN_RESULTS";

    final WifiRuleService service;

    ScanResultsReceiver(final WifiRuleService service) {
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            service.pluginLog().w("RuleNetwork_Service", "Intent is null");
            return;
        }

        final String action = intent.getAction();
        if (action == null) {
            service.pluginLog().w("RuleNetwork_Service", "Action is null");
            return;
        }

        if (action.equals(SCAN_RESULTS_ACTION)) {
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // A null list is replaced with an empty one, so the handler always gets a list and can
            // treat "no results" like an empty scan.
            List<ScanResult> results = wifiManager.getScanResults();
            if (results == null) {
                results = Collections.emptyList();
            }
            // obtainMessage comes from the handler's pool; the SCAN_RESULTS ordinal tells the
            // handler how to cast msg.obj.
            final Message msg = service.messageHandler.obtainMessage();
            msg.what = WifiRuleService.MyHandler.Messages.SCAN_RESULTS.ordinal();
            msg.obj = results;
            // sendMessage returns false when the handler's looper is exiting; the results are then
            // lost and only logged.
            if (!service.messageHandler.sendMessage(msg)) {
                service.pluginLog().e(
                    "RuleNetwork_Service",
                    "Unable to enqueue message " + WifiRuleService.MyHandler.Messages.SCAN_RESULTS);
            }
        } else {
            service.pluginLog().w("RuleNetwork_Service", "Unhandled action: " + action);
        }
    }
}
