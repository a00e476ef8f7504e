/*
 * Turns system broadcasts into rule actions for the plugin. Connectivity changes are reduced to a
 * network type, an optional Wi-Fi SSID and a connect or disconnect trigger. handleNetworkState
 * then queries the plugin's enabled rule instances for that type. For each instance it updates the
 * rule's activation state, records a NetworkEntry, and executes the instance's command URI when
 * the instance's configured trigger matches. Wi-Fi radio on/off broadcasts bypass this path and go
 * straight to the plugin's wifiBecameEnabled or wifiBecameDisabled.
 */
package com.dallenia.p2m.plugin.rule_network;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.framework.AbstractGenericReceiver;
import com.dallenia.p2m.plugin.rule_network.networks.NetworkEntry;

import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class NetworkStateReceiver extends AbstractGenericReceiver<RuleNetworkPlugin> {
    /**
     * Trigger codes shared with the stored trigger resource and with WifiRule: 0 fires on connect,
     * 1 on disconnect, and 2 on either.
     */
    public static final int TRIGGER_CONNECT = 0;

    private static final int TRIGGER_DISCONNECT = 1;

    private static final int TRIGGER_BOTH = 2;

    /**
     * Stored rule ID that marks mobile-data rules; the handler matches it against the rule column
     * in the instance query.
     */
    static final String MOBILE_STATE = "mobile_state";

    public NetworkStateReceiver(final RuleNetworkPlugin plugin) {
        super(plugin);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        pluginLog().d("RuleNetwork", "received: " + action);
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo nwInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            pluginLog().d("RuleNetwork", "networkInfo: " + nwInfo);
            // A missing NetworkInfo, or one that is unavailable or not connected, is treated as a
            // disconnect.
            final int trigger = nwInfo != null && nwInfo.isAvailable() && nwInfo.isConnected()
                    ? TRIGGER_CONNECT
                    : TRIGGER_DISCONNECT;
            // Both stay null when NetworkInfo is missing, so the query below runs with a null type
            // and finds no rules.
            String name = null;
            String nwType = null;
            if (nwInfo != null) {
                switch (nwInfo.getType()) {
                // Mobile types
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                // Every mobile subtype collapses into one mobile_state rule ID, so rules cannot
                // tell these subtypes apart.
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    nwType = NetworkStateReceiver.MOBILE_STATE;
                    break;

                case ConnectivityManager.TYPE_WIFI:
                    nwType = "wifi";
                    final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    // The SSID is read only on connect; on a Wi-Fi disconnect name stays null, and
                    // every Wi-Fi rule then gets the disconnect trigger whatever its SSID.
                    if (trigger == TRIGGER_CONNECT && wifiManager != null && wifiManager.getConnectionInfo() != null) {
                        name = wifiManager.getConnectionInfo().getSSID();
                        // The platform reports SSIDs wrapped in double quotes, for example "Home"
                        // in quotes becomes Home. The length check keeps a lone quote character
                        // from being trimmed into a bad substring.
                        if (name != null && name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
                            name = name.substring(1, name.length() - 1);
                        }
                    }
                    break;

                default:
                    // Ethernet, Bluetooth and other types end handling here, with no query and no
                    // log of a trigger.
                    return; // Nothing to do for other types
                }
            }

            // An IllegalArgumentException from the query or from parsing a command URI is logged,
            // so one bad rule does not crash the receiver.
            try {
                handleNetworkState(nwType, name, trigger);
            } catch (IllegalArgumentException e) {
                pluginLog().e("RuleNetwork", e.toString());
            }
        } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            final int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            final int previousWifiState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE,
                WifiManager.WIFI_STATE_UNKNOWN);
            // As written, enabled is true whenever the new state is ENABLED and the previous state
            // is anything else, including the UNKNOWN default when the extra is absent.
            final boolean becameEnabled = wifiState == WifiManager.WIFI_STATE_ENABLED &&
                    (previousWifiState == WifiManager.WIFI_STATE_ENABLING || previousWifiState != WifiManager.WIFI_STATE_ENABLED);
            final boolean becameDisabled = wifiState == WifiManager.WIFI_STATE_DISABLED &&
                    (previousWifiState == WifiManager.WIFI_STATE_DISABLING || previousWifiState != WifiManager.WIFI_STATE_DISABLED);
            // Disabled is checked first, but the two flags cannot both be true, because each needs
            // a different current state.
            if (becameDisabled) {
                getPlugin().wifiBecameDisabled();
            } else if (becameEnabled) {
                getPlugin().wifiBecameEnabled();
            }
        }
    }

    private void handleNetworkState(final String type, final String name, final int trigger) {
        int curTrigger;
        // A non-null type is SQL-escaped; a null type matches no rule. For "wifi" this builds
        // "(<ruleCol> IN ('wifi') OR <ruleCol> IS NULL OR <ruleCol>='') AND <enabledCol>=1", as a
        // rule without a RuleID is a Wi-Fi rule.
        final String ruleColumn = p2mApi().getDbHelper().getColumnName(RuleNetworkPlugin.RESOURCE_RULE_ID.intValue());
        String selection = String.format(Locale.US, "(%s IN (%s)%s) AND %s=%s ", ruleColumn,
            (type == null ? "NULL" : DatabaseUtils.sqlEscapeString(type)),
            ("wifi".equals(type) ? " OR " + ruleColumn + " IS NULL OR " + ruleColumn + "=''" : ""), p2mApi().getDbHelper()
                .getColumnName(RuleNetworkPlugin.RESOURCE_ENABLED_ID.intValue()), "1");
        String execURL;
        int instanceTrigger;
        // Only the SSID, trigger and command URI resources are fetched for each matching instance.
        final Set<Integer> resourceIds = new HashSet<>();
        resourceIds.add(RuleNetworkPlugin.RESOURCE_SSID_ID);
        resourceIds.add(RuleNetworkPlugin.RESOURCE_TRIGGER_ID);
        resourceIds.add(RuleNetworkPlugin.RESOURCE_COMMAND_URI_ID);
        final Map<Integer, P2MObjInstanceValue> instanceValueMap = p2mApi().doQuery(getPlugin().getObject().getId(),
                resourceIds, selection);
        for (final int instanceId : instanceValueMap.keySet()) {
            instanceTrigger = trigger;
            final P2MObjInstanceValue instanceValue = instanceValueMap.get(instanceId);
            // For Wi-Fi, a connect to a different SSID becomes a disconnect for this instance. A
            // rule with no SSID stored defaults to "", so any named network counts as a mismatch
            // for it.
            if ("wifi".equals(type)) {
                final String wantedSSID = instanceValue.resources.get(RuleNetworkPlugin.RESOURCE_SSID_ID).getOrElse("");
                if (name != null && !name.equals(wantedSSID)) {
                    // A network other than the required one counts as a disconnect for this instance
                    instanceTrigger = TRIGGER_DISCONNECT;
                    pluginLog().d("RuleNetwork", "Required ssid: " + wantedSSID + ", got: " + name);
                }
            }
            // An instance with no stored trigger defaults to 0, the connect trigger.
            curTrigger = instanceValue.resources.get(RuleNetworkPlugin.RESOURCE_TRIGGER_ID).getOrElse(0);

            pluginLog().d(
                "RuleNetwork",
                "ruleId: " + type + ", trigger: " + instanceTrigger + ", curr.trigger:" + curTrigger + ", instance:" +
                        instanceId);

            // The activation state and the network history are updated for every matched instance,
            // before and regardless of the trigger filter below.
            if (instanceTrigger == TRIGGER_CONNECT) {
                getPlugin().activateRule(instanceId, type);
                getPlugin().appendNetwork(
                    new NetworkEntry(name, TRIGGER_CONNECT, new Date()));
            } else if (instanceTrigger == TRIGGER_DISCONNECT) {
                getPlugin().deactivateRule(instanceId, type);
                getPlugin().appendNetwork(
                    new NetworkEntry(name, TRIGGER_DISCONNECT, new Date()));
            }

            // The command runs only when the instance's configured trigger is 2 (both) or equals
            // this event's trigger. For example, a stored 1 skips the command on a connect.
            if (curTrigger != TRIGGER_BOTH && curTrigger != instanceTrigger) {
                continue;
            }

            execURL = instanceValue.resources.get(RuleNetworkPlugin.RESOURCE_COMMAND_URI_ID).getOrElse("");
            pluginLog().d("RuleNetwork", "Execute instance: " + instanceId + ", execURL: " + execURL);
            // An instance with no command URI updates its state only; nothing is executed, and
            // executeUri is passed a null value.
            if (!TextUtils.isEmpty(execURL)) {
                final P2MError status = p2mApi().getObjectCore().executeUri(P2MUri.fromString(execURL), null);
                pluginLog().d("RuleNetwork", "Execute returned: " + status);
            }
        }
    }
}
