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

import com.dallenia.p2m.core.data.P2MObjInstanceValue;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.plugin.rule_api.IRulePluginAPI;
import com.dallenia.p2m.plugin.rule_api.RuleState;
import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.framework.GenericActivity;
import com.dallenia.p2m.sdk.plugin.framework.GenericService;
import com.dallenia.p2m.sdk.task.tasks.PluginReceiverTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RuleBluetoothTest {
    private static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private Application app;
    private BluetoothAdapter adapter;
    private P2MCore core;
    private final List<String> states = new ArrayList<>();

    private GenericService service;

    @Before
    public void setUp() throws Exception {
        for (String c : new String[] {"sdk.core.P2MCore.INSTANCE", "sdk.plugin.PluginBootstrap.initialized",
                "sdk.plugin.framework.PluginRegistry2.instance", "sdk.plugin.framework.PluginServiceManager.instance",
                "sdk.plugin.framework.database.ClientApiDbImpl.instance", "sdk.plugin.framework.FilePluginLog.instance",
                "sdk.util.AesWrapper.instance", "sdk.config.PlatformDataHolder.instance"}) {
            java.lang.reflect.Field f = Class.forName("com.dallenia.p2m." + c.substring(0, c.lastIndexOf('.')))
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

    /** Creates rule instance inst for beacon (UUID, 7, minor), trigger both, and starts it. */
    private P2MError enable(int inst, int minor, String nearUrl, String farUrl) {
        P2MObjInstanceValue v = new P2MObjInstanceValue();
        v.resources.put(5, new P2MValue(UUID));
        v.resources.put(3, new P2MValue(7));
        v.resources.put(4, new P2MValue(minor));
        v.resources.put(6, new P2MValue(nearUrl));
        v.resources.put(7, new P2MValue(farUrl));
        v.resources.put(8, new P2MValue(2));
        v.resources.put(9, new P2MValue(0));
        v.resources.put(10, new P2MValue(0));
        core.getDispatcher().createInstance(new P2MUri(29, inst), core.getObject(29), v);
        return core.executeUri(new P2MUri(29, inst, 0), null);
    }

    private void runServiceStarts() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(GenericService.class).create().get();
            }
            service.onStartCommand(i, 0, 1);
        }
    }

    private void beacon(int minor, int rssi) {
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, record(minor));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private P2MValue read(int obj, int inst, int res) {
        return core.getDispatcher().readResourceValue(obj, inst, res).getValue();
    }

    @Test
    public void beaconInRangeActivatesTheRuleAndOutOfRangeDeactivatesIt() throws Exception {
        enable(1, 8, "", "");
        core.executeUri(new P2MUri(29, 1, 1), null);
        assertEquals(P2MError.P2M_204_CHANGED, enable(0, 9, "/29/1/0", "/29/1/1"));
        runServiceStarts();
        beacon(9, -50);
        assertEquals("[29/0 RULE_ACTIVATED]", states.toString());
        assertEquals(true, read(29, 1, 12).asBoolean());
        assertEquals(UUID, read(30, 0, 1).asString());
        assertEquals(0, read(30, 0, 2).asInteger());
        beacon(9, -95);
        assertEquals(false, read(29, 1, 12).asBoolean());
        assertEquals(1, read(30, 0, 2).asInteger());
        Thread.sleep(20_500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[29/0 RULE_ACTIVATED, 29/0 RULE_ACTIVATED, 29/0 RULE_DEACTIVATED]", states.toString());
    }

    @Test
    public void refusingToTurnBluetoothOnReportsTheRuleDisabled() {
        shadowOf(adapter).setEnabled(false);
        enable(0, 9, "", "");
        Intent queued = shadowOf(app).getNextStartedActivity();
        GenericActivity activity = Robolectric.buildActivity(GenericActivity.class, queued).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[29/0 RULE_DISABLED]", states.toString());
        assertEquals(1, read(30, 0, 6).asInteger());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutLeFeatureEnableAnswers503() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(P2MError.P2M_503_SERVICE_UNAVAILABLE, enable(0, 9, "", ""));
    }

    @Test
    public void disableStopsTheScanAndBootRestartsTheEnabledRules() {
        enable(0, 9, "", "");
        enable(1, 8, "", "");
        runServiceStarts();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        assertEquals(P2MError.P2M_204_CHANGED, core.executeUri(new P2MUri(29, 1, 1), null));
        runServiceStarts();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        new PluginReceiverTask(shadowOf(app).getNextStartedService()).setContext(app).execute();
        runServiceStarts();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void tooManyAddressesPauseTheScanForADiscoveryThatFlushesTheStack() {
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
