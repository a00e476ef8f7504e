package com.dallenia.p2m.plugin.rule_network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.dallenia.p2m.plugin.framework.AbstractBackgroundService;
import com.dallenia.p2m.plugin.framework.ServiceOverrides;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service handling WiFi scanning for all enabled Wifi rules.
 * <p>
 * It's implemented as a primitive state machine using delayed messages
 * sent to a Handler. After sending the first message the whole logic is self-sustaining.
 */
public final class WifiRuleService extends AbstractBackgroundService<RuleNetworkPlugin> {

    public static final String ACTION_STOP = "com.dallenia.p2m.plugin.rule_network.ACTION_STOP";
    public static final String ACTION_RESTART = "com.dallenia.p2m.plugin.rule_network.ACTION_RESTART";
    public static final String ACTION_ADD_RULE = "com.dallenia.p2m.plugin.rule_network.ACTION_ADD_RULE";
    public static final String ACTION_REMOVE_RULE = "com.dallenia.p2m.plugin.rule_network.ACTION_REMOVE_RULE";

    public static final String EXTRA_INSTANCE = "com.dallenia.p2m.plugin.rule_network.EXTRA_INSTANCE";
    public static final String EXTRA_WIFI_RULE = "com.dallenia.p2m.plugin.rule_network.EXTRA_WIFI_RULE";

    private static final String TAG = "RuleNetwork_Service";
    private static final String PACKAGE_NAME = "com.dallenia.p2m.plugin.rule_network";

    private static final int FLAG_DEFER_SCAN = 1;

    /**
     * Created in onCreate. Handler's no-argument constructor binds it to the creating thread's
     * Looper, and throws if that thread has none. All rule maps are touched only from its
     * handleMessage.
     */
    MyHandler messageHandler;
    private BroadcastReceiver scanReceiver = null;
    /**
     * Upper bound for a restart delay handed to the plugin. Larger requests are cut to this.
     */
    private static final long MAX_DELAY_MS = 365L * 24 * 60 * 60 * 1000; // one year

    /**
     * Creates an instance of {@link WifiRuleService} with the given name.
     */
    public WifiRuleService(RuleNetworkPlugin plugin, String actionName) {
        super(plugin, actionName);
    }

    @Override
    public ServiceOverrides onCreate(Context context) {
        messageHandler = new MyHandler(this);
        getPlugin().wifiRuleServiceCreated();
        return super.onCreate(context);
    }

    @Override
    public void onDestroy(Context context) {
        unregisterScanReceiver();
        getPlugin().wifiRuleServiceDestroyed();
        super.onDestroy(context);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent re-reads the enabled rules from the plugin and restarts the cycle, the
        // same as ACTION_RESTART.
        if (intent == null) {
            pluginLog().d(TAG, "onHandleIntent() intent is null. Restarting scan");
            restartScan();
        } else {
            // The action comes from the "PluginActionService" extra, not from getAction().
            // Switching on a null String throws NullPointerException.
            String action = intent.getStringExtra("PluginActionService");
            switch (action) {
                case ACTION_STOP:
                    shutdownService();
                    break;
                case ACTION_RESTART:
                    restartScan();
                    break;
                case ACTION_ADD_RULE:
                    // Rule changes go through the handler so the maps change only on its thread.
                    // arg1 is left at 0, not FLAG_DEFER_SCAN, so the first rule in an empty index
                    // triggers an immediate scan. A null rule is logged and dropped in
                    // handleAddRule.
                    Message msg = messageHandler.obtainMessage();
                    msg.what = MyHandler.Messages.ADD_RULE.ordinal();
                    msg.obj = intent.getParcelableExtra(EXTRA_WIFI_RULE);
                    if (!messageHandler.sendMessage(msg)) {
                        pluginLog().e(TAG, "Unable to enqueue message " + MyHandler.Messages.ADD_RULE + " for rule: " + msg.obj);
                    }
                    break;
                case ACTION_REMOVE_RULE:
                    msg = messageHandler.obtainMessage();
                    msg.what = MyHandler.Messages.REMOVE_RULE.ordinal();
                    // Integer.MIN_VALUE is used when the extra is missing. The removal then logs
                    // "Not found", and the service still stops if no rules remain.
                    msg.arg1 = intent.getIntExtra(EXTRA_INSTANCE, Integer.MIN_VALUE);
                    if (!messageHandler.sendMessage(msg)) {
                        pluginLog().e(TAG, "Unable to enqueue message " + MyHandler.Messages.REMOVE_RULE + " for instance: " + msg.arg1);
                    }
                    break;
                default:
                    pluginLog().e(TAG, "onHandleIntent() unhandled action " + intent.getAction());
            }
        }
    }

    /**
     * Start the wifi scanning handler loop.
     * <p>
     * It adds all enabled WiFi rules and schedules the scan cycle. It's an entry point for the wifi
     * scanning mechanism triggered from various places. The method removes any scheduled scans and
     * schedules the next one.
     */
    private void restartScan() {
        pluginLog().d(TAG, "Restarting WiFi scan");
        // Runs in this order: stop when there are no rules, drop any pending SCAN so only one scan
        // chain exists, queue the adds, then schedule one scan.
        Set<WifiRule> rules = getPlugin().getEnabledWifiRules();

        // stop the service when there are no enabled rules.
        if (rules.isEmpty()) {
            pluginLog().d(TAG, "No enabled rules, stopping service.");
            shutdownService();
            return;
        }

        // clear any scheduled scans and start and new one
        messageHandler.removeMessages(MyHandler.Messages.SCAN.ordinal());

        long now = System.currentTimeMillis();
        // This is a sentinel. The set is non-empty here, so the loop always replaces it with the
        // smallest wait over all rules.
        long timeToNextScan = Long.MAX_VALUE;

        // add enabled rules & find earliest scan time
        for (WifiRule rule : rules) {
            // use flag to prevent scanning after each rule, so that we do only one after all
            // rules are added
            Message msg = Message.obtain();
            msg.what = MyHandler.Messages.ADD_RULE.ordinal();
            msg.obj = rule;
            // FLAG_DEFER_SCAN stops handleAddRule from firing its own scan. These adds are queued
            // ahead of the delayed SCAN, which is at least MIN_INTERVAL_MS later, so every rule is
            // indexed before it runs.
            msg.arg1 = FLAG_DEFER_SCAN;
            if (!messageHandler.sendMessage(msg)) {
                pluginLog().e(TAG, "Unable to enqueue message " + MyHandler.Messages.ADD_RULE + " for rule: " + msg.obj);
            }

            long msToUpdate = rule.getTimeUntilUpdate(now);
            if (msToUpdate < timeToNextScan) {
                timeToNextScan = msToUpdate;
            }
        }
        pluginLog().d(TAG, "Added " + rules.size() + " WiFi rules");
        // Registered before the scan is scheduled so its results can arrive. A second call does
        // nothing.
        registerScanReceiver();
        scheduleNextScan(timeToNextScan);
    }

    /**
     * Schedules next scan.
     * <p>
     * Takes a time to next scan as an argument and posts a scan message scheduled to be delivered
     * at "now + delay" time. If time to next scan is too long, the plugin schedules a restart
     * of the service at a later time instead and the service is stopped.
     *
     * @param timeToNextScan millis after which the scan should be performed.
     */
    final void scheduleNextScan(long timeToNextScan) {
        // Examples: 300 ms becomes 1000 ms on the handler, and 5 min stays on the handler. 2 h
        // (7,200,000 ms) becomes a plugin restart delay and this service stops. Anything over a
        // year is cut to MAX_DELAY_MS. Exactly 10 min still uses the handler.
        boolean useAlarmManager = false;
        long delay;
        if (timeToNextScan < MyHandler.MIN_INTERVAL_MS) {
            delay = MyHandler.MIN_INTERVAL_MS;
        } else if (timeToNextScan > MyHandler.MAX_INTERVAL_MS) {
            useAlarmManager = true;
            if (timeToNextScan > MAX_DELAY_MS) {
                pluginLog().w(TAG, "Requested delay too high, limiting to " + MAX_DELAY_MS + " ms");
                timeToNextScan = MAX_DELAY_MS;
            }
            delay = timeToNextScan;
        } else {
            delay = timeToNextScan;
        }

        if (useAlarmManager) {
            getPlugin().scheduleRestartWifiRuleService(delay);
            shutdownService();
        } else {
            messageHandler.sendEmptyMessageDelayed(MyHandler.Messages.SCAN.ordinal(), delay);
        }
    }

    /**
     * Clean up and shutdown the service.
     */
    final void shutdownService() {
        // The pending SCAN is dropped so no scheduled scan request fires after shutdown. Queued
        // ADD_RULE and REMOVE_RULE messages and the rule maps are kept.
        messageHandler.removeMessages(MyHandler.Messages.SCAN.ordinal());
        unregisterScanReceiver();
        p2mApi().pluginServiceFinished(RuleNetworkPlugin.RULE_OBJECT_ID);
        // onDestroy makes this call as well.
        getPlugin().wifiRuleServiceDestroyed();
    }

    /**
     * Register scan results receiver if not yet registered.
     */
    final void registerScanReceiver() {
        // The null check makes repeated calls harmless. unregisterScanReceiver resets it, so the
        // receiver can be registered again.
        if (scanReceiver == null) {
            scanReceiver = new ScanResultsReceiver(this);
            p2mApi().getContext().registerReceiver(scanReceiver,
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            pluginLog().d(TAG, "Registered Scan results receiver");
        }
    }

    /**
     * Unregister scan results receiver.
     */
    private void unregisterScanReceiver() {
        if (scanReceiver != null) {
            // Unregistered through the same context that registered it.
            p2mApi().getContext().unregisterReceiver(scanReceiver);
            scanReceiver = null;
            pluginLog().d(TAG, "Unregistered Scan results receiver");
        }
    }

    /**
     * Holds the rule index and runs every state transition on the handler's thread. msg.what
     * carries a Messages ordinal.
     */
    static final class MyHandler extends Handler {
        private final WifiRuleService service;
        /**
         * These are two indexes over the same rules. An SSID maps to one rule only, so a later
         * rule with the same SSID replaces the earlier one in rulesBySsid.
         */
        private Map<Integer, WifiRule> rulesById = new HashMap<>();
        private Map<String, WifiRule> rulesBySsid = new HashMap<>();

        /**
         * Scan delays under MIN_INTERVAL_MS are raised to it. Delays over MAX_INTERVAL_MS leave
         * the handler loop for a plugin-scheduled restart.
         */
        private static final int MIN_INTERVAL_MS = 1000;      // 1 second
        private static final int MAX_INTERVAL_MS = 10 * 60 * 1000; // 10 minutes

        enum Messages {
            ADD_RULE,         // obj = WifiRule, arg1 == FLAG_DEFER_SCAN to prevent scanning, arg2 unused.
            REMOVE_RULE,      // arg1 = int instance id, arg2 unused.
            SCAN,
            SCAN_RESULTS,     // obj = List<ScanResult>, arg1 & arg2 unused.
        }

        public MyHandler(WifiRuleService service) {
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {

            // Rejects codes outside the enum before values()[msg.what] could throw
            // ArrayIndexOutOfBoundsException.
            if (msg.what < 0 || msg.what > Messages.values().length - 1) {
                service.pluginLog().w(TAG, "Unhandled message " + msg.what + ", with obj: " + msg.obj + ", arg1: " + msg.arg1 + ", arg2: " + msg.arg2);
                return;
            }

            Messages message = Messages.values()[msg.what];
            switch (message) {
                case ADD_RULE:
                    WifiRule rule = (WifiRule) msg.obj;
                    // Any arg1 other than FLAG_DEFER_SCAN, including the default 0, asks for an
                    // immediate scan.
                    boolean scanNow = (msg.arg1 != FLAG_DEFER_SCAN);
                    handleAddRule(rule, scanNow);
                    break;
                case REMOVE_RULE:
                    int instance = msg.arg1;
                    handleRemoveRule(instance);
                    break;
                case SCAN:
                    handleScan();
                    break;
                case SCAN_RESULTS:
                    List<ScanResult> scanResults = (List<ScanResult>) msg.obj;
                    handleScanResults(scanResults);
                    break;
                default:
                    service.pluginLog().w(TAG, "Unhandled message " + msg.what + ", with obj: " + msg.obj + ", arg1: " + msg.arg1 + ", arg2: " + msg.arg2);
                    super.handleMessage(msg);
            }
        }

        private void handleAddRule(WifiRule rule, boolean scanNow) {
            if (rule == null) {
                service.pluginLog().w(TAG, "New rule is null");
            } else {
                indexRule(rule);
                // Only the rule that makes the index size 1 starts a scan. When rules are already
                // present, the running schedule picks up the new one at the next SCAN_RESULTS.
                // Re-adding the single existing id also matches.
                if (scanNow && rulesById.size() == 1) {
                    service.registerScanReceiver();
                    this.sendEmptyMessage(MyHandler.Messages.SCAN.ordinal());
                }
                service.pluginLog().d(TAG, "Added new rule: " + rule);
            }
        }

        private void handleRemoveRule(int instance) {
            WifiRule removedRule = removeRuleById(instance);
            if (removedRule == null) {
                service.pluginLog().e(TAG, "Could not remove rule " + instance + ". Not found");
            } else {
                service.pluginLog().d(TAG, "Removed rule: " + removedRule);
            }

            // stop service when no rules remaining
            if (rulesById.isEmpty()) {
                service.pluginLog().d(TAG, "No enabled rules, stopping service.");
                service.shutdownService();
            }
        }

        /**
         * This only requests a scan. The next delay is scheduled in handleScanResults, so without
         * a SCAN_RESULTS message no further scan is scheduled.
         */
        private void handleScan() {
            // start scheduled scan
            this.service.getPlugin().sendWifiScanRequest();
        }

        private void handleScanResults(List<ScanResult> scanResults) {
            // stop service when no rules remaining
            if (rulesById.isEmpty()) {
                service.pluginLog().d(TAG, "No enabled rules, stopping service.");
                service.shutdownService();
                return;
            }

            // analyze scan results:
            long now = System.currentTimeMillis();
            Set<WifiRule> foundNetworkRules = new HashSet<>();

            // using hashes for O(n) instead of O(n^2) of simple iteration.
            for (ScanResult network : scanResults) {
                // Exact String match against ScanResult.SSID. Networks not in the index are
                // ignored.
                WifiRule existingRule = rulesBySsid.get(network.SSID);
                if (existingRule != null) {
                    foundNetworkRules.add(existingRule);
                }
            }

            // update rules
            long nextScanTime = Long.MAX_VALUE;
            for (WifiRule rule : rulesById.values()) {
                // Rules not yet due keep their previous visibility even if their SSID was seen.
                // They still count towards the next scan time.
                if (rule.isUpdateDue(now)) {
                    service.getPlugin().wifiScanPerformed(rule.getInstanceId(), now);
                    boolean foundNow = foundNetworkRules.contains(rule);
                    boolean wasEntered = rule.isVisible();
                    // The new state and scan time are stored before notifying, so the plugin sees
                    // the updated rule.
                    rule.setVisible(foundNow);
                    rule.setLastScanTime(now);
                    if (foundNow != wasEntered) {
                        // rule state changed from entered to exited or other way, notify the plugin
                        service.getPlugin().wifiRuleStateChanged(rule);
                    }
                }
                long msToUpdate = rule.getTimeUntilUpdate(now);
                if (msToUpdate < nextScanTime) {
                    nextScanTime = msToUpdate;
                }
            }
            // rulesById is non-empty here, so nextScanTime always comes from a rule and is never
            // the Long.MAX_VALUE sentinel.
            service.scheduleNextScan(nextScanTime);
        }

        private void indexRule(WifiRule rule) {
            rulesById.put(rule.getInstanceId(), rule);
            // Overwrites any rule already indexed under the same SSID.
            rulesBySsid.put(rule.getSsid(), rule);
        }

        private WifiRule removeRuleById(int instanceId) {
            // Returns null when the id is unknown. The SSID entry is removed only while it still
            // points at the removed rule.
            WifiRule removedRule = rulesById.remove(instanceId);
            if (removedRule == null) {
                return null;
            } else {
                if (rulesBySsid.get(removedRule.getSsid()) == removedRule) {
                    rulesBySsid.remove(removedRule.getSsid());
                }
            }
            return removedRule;
        }
    }
}
