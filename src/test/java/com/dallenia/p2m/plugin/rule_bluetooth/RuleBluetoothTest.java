package com.dallenia.p2m.plugin.rule_bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.plugin.rule_api.IRulePluginAPI;
import com.dallenia.p2m.plugin.rule_api.RuleState;
import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.core.JsonExecutor;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.intent.PluginIntents;
import com.dallenia.p2m.sdk.plugin.framework.GenericActivity;
import com.dallenia.p2m.sdk.plugin.framework.GenericService;
import com.dallenia.p2m.sdk.task.tasks.PluginReceiverTask;
import com.dallenia.p2m.sdk.transport.json.JsonRpcCodec;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Rules set up by server requests (JsonExecutor), run on what Robolectric's Bluetooth shadows report. */
@RunWith(RobolectricTestRunner.class)
public class RuleBluetoothTest {
    private static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private Application app;
    private BluetoothAdapter adapter;
    private P2MCore core;
    private GenericService service;
    private final List<Intent> otherStarts = new ArrayList<>();
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // a new process: the SDK's singletons start over with this test's application
        for (String c : new String[] {"sdk.core.P2MCore.INSTANCE", "sdk.plugin.PluginBootstrap.initialized",
                "sdk.plugin.framework.PluginRegistry2.instance", "sdk.plugin.framework.PluginServiceManager.instance",
                "sdk.plugin.framework.database.ClientApiDbImpl.instance", "sdk.plugin.framework.FilePluginLog.instance",
                "sdk.util.AesWrapper.instance", "sdk.config.PlatformDataHolder.instance"}) {
            Field f = Class.forName("com.dallenia.p2m." + c.substring(0, c.lastIndexOf('.')))
                    .getDeclaredField(c.substring(c.lastIndexOf('.') + 1));
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        P2MSDK.init(app, Collections.singletonList(new RuleBluetoothPlugin()), "app", "1");
        core = P2MCore.getInstance(app);
        for (IRulePluginAPI api : core.getPluginAPI(IRulePluginAPI.class)) {
            api.registerObserver((rule, inst, state) -> states.add(rule + "/" + inst + " " + state));
        }
    }

    /** The status the device answers a server request with. */
    private int request(String method, String params) throws Exception {
        JsonRpcCodec codec = new JsonRpcCodec();
        String request = "{\"jsonrpc\":\"2.0\",\"id\":\"1\",\"method\":\"" + method + "\",\"params\":{" + params + "}}";
        JSONObject reply = new JSONObject(codec.toJsonResponse(new JsonExecutor(app).execute(codec.parseRequest(request))));
        return reply.has("result") ? reply.getJSONObject("result").getInt("status") : reply.getJSONObject("error").getInt("code");
    }

    /** Creates rule instance inst for the beacon (UUID, 7, minor), trigger both, and starts it. */
    private int enable(int inst, int minor, String nearUrl, String farUrl) throws Exception {
        create(inst, minor, nearUrl, farUrl);
        return request("exec", "\"uri\":\"/29/" + inst + "/0\"");
    }

    private void create(int inst, int minor, String nearUrl, String farUrl) throws Exception {
        assertEquals(201, request("create", "\"uri\":\"/29/" + inst + "\",\"data\":{\"e\":[{\"n\":\"5\",\"sv\":\"" + UUID + "\"},{\"n\":\"3\",\"v\":\"7\"},"
                + "{\"n\":\"4\",\"v\":\"" + minor + "\"},{\"n\":\"6\",\"sv\":\"" + nearUrl + "\"},{\"n\":\"7\",\"sv\":\"" + farUrl
                + "\"},{\"n\":\"8\",\"v\":\"2\"},{\"n\":\"9\",\"v\":\"0\"},{\"n\":\"10\",\"v\":\"0\"}]}"));
    }

    /** Android's part: plugin service starts reach the one running GenericService. */
    private void runServiceStarts() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (!PluginIntents.ACTION_GENERIC_PLUGIN_SERVICE.equals(i.getAction())) {
                otherStarts.add(i);
            } else {
                if (service == null) {
                    service = Robolectric.buildService(GenericService.class).create().get();
                }
                service.onStartCommand(i, 0, 1);
            }
        }
    }

    private void beacon(int minor, int rssi) {
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, record(minor));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        runServiceStarts();
    }

    private P2MValue read(int obj, int inst, int res) {
        return core.getDispatcher().readResourceValue(obj, inst, res).getValue();
    }

    @Test
    public void aBeaconInRangeActivatesTheRuleAndOutOfRangeDeactivatesIt() throws Exception {
        create(1, 1, "", "");
        create(2, 2, "", "");
        // the near URL starts rule 1, the far URL rule 2
        assertEquals(204, enable(0, 9, "/29/1/0", "/29/2/0"));
        assertEquals(204, request("writeAttributes", "\"uri\":\"/30\",\"min\":0"));
        assertEquals(205, request("observe", "\"uri\":\"/30/0\",\"token\":\"bt\""));
        runServiceStarts();
        beacon(9, -50);
        assertEquals("[29/0 RULE_ACTIVATED]", states.toString());
        assertEquals(true, read(29, 1, 12).asBoolean());
        assertTrue(read(29, 2, 12).isEmpty());
        assertEquals(UUID, read(30, 0, 1).asString());
        assertEquals(0, read(30, 0, 2).asInteger());   // NEAR
        assertEquals("NotifyTaskAction", otherStarts.get(0).getAction());   // the server is notified
        assertEquals("bt", otherStarts.get(0).getStringExtra("TOKEN"));
        beacon(9, -95);
        assertEquals(true, read(29, 2, 12).asBoolean());
        assertEquals(1, read(30, 0, 2).asInteger());   // FAR
        Thread.sleep(20_500);   // a beacon is lost after 20 s unseen, by the wall clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[29/0 RULE_ACTIVATED, 29/0 RULE_ACTIVATED, 29/0 RULE_DEACTIVATED]", states.toString());
    }

    @Test
    public void refusingToTurnBluetoothOnReportsTheRuleDisabled() throws Exception {
        shadowOf(adapter).setEnabled(false);
        assertEquals(204, enable(0, 9, "", ""));
        Intent queued = shadowOf(app).getNextStartedActivity();
        GenericActivity activity = Robolectric.buildActivity(GenericActivity.class, queued).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[29/0 RULE_DISABLED]", states.toString());
        assertEquals(1, read(30, 0, 6).asInteger());   // BLE status DISABLED
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheLeFeatureEnableAnswers503() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(503, enable(0, 9, "", ""));
    }

    @Test
    public void disableStopsTheScanAndBootRestartsTheEnabledRules() throws Exception {
        enable(0, 9, "", "");
        enable(1, 8, "", "");
        runServiceStarts();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        assertEquals(204, request("exec", "\"uri\":\"/29/1/1\""));
        runServiceStarts();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        new PluginReceiverTask(shadowOf(app).getNextStartedService()).setContext(app).execute();
        runServiceStarts();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void tooManyAddressesPauseTheScanForADiscoveryThatFlushesTheStack() throws Exception {
        enable(0, 9, "", "");
        runServiceStarts();
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        for (int i = 0; i < BeaconTracker.RECOVERY_THRESHOLD; i++) {
            scan.onLeScan(adapter.getRemoteDevice(String.format("00:00:00:00:%02X:%02X", i >> 8, i & 0xFF)), -90, new byte[0]);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isDiscovering());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    /** An advertisement: flags, then Apple's iBeacon data (UUID, major 7, minor, TX power -59 at 1 m). */
    static byte[] record(int minor) {
        byte[] r = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, r, 0, head.length);
        for (int i = 0; i < 16; i++) {
            r[9 + i] = (byte) Integer.parseInt(UUID.replace("-", "").substring(2 * i, 2 * i + 2), 16);
        }
        r[26] = 7;
        r[28] = (byte) minor;
        r[29] = (byte) -59;
        return r;
    }
}
