/*
 * Runs Bluetooth beacon rules (object 29) and reads the beacon values the device keeps in object
 * 30, all against Robolectric's BluetoothAdapter shadow. serve() sends the server's requests and
 * returns the device's statuses. beacon() hands the single scan callback an advertisement built by
 * record() and then advances the main looper. Before each test the LE feature and the adapter are
 * switched on, the plugin is started, and every rule API gets an observer that appends to states.
 * The tests cover near and far distance with the URL each runs, loss of a beacon, a refused
 * enable, a missing LE feature, restart at boot and the recovery discovery.
 */
package com.dallenia.p2m.plugin.rule_bluetooth;

import static com.dallenia.p2m.plugin.ServerDevice.android;
import static com.dallenia.p2m.plugin.ServerDevice.batch;
import static com.dallenia.p2m.plugin.ServerDevice.server;
import static com.dallenia.p2m.plugin.ServerDevice.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alvario.cpottawa.AndroidSystem;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.plugin.ServerDevice;
import com.dallenia.p2m.plugin.rule_api.IRulePluginAPI;
import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.framework.GenericActivity;
import com.dallenia.p2m.sdk.plugin.framework.database.ClientApiDbImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Rules the stand-in server sets up, run on what Robolectric's Bluetooth shadows report. */
@RunWith(RobolectricTestRunner.class)
public class RuleBluetoothTest {
    /**
     * Shared by create(), which puts it in each rule, and record(), which puts it in each
     * advertisement, so rule and beacon always match.
     */
    private static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final List<String> states = new ArrayList<>();

    @Before
    public void bootstrap() throws Exception {
        // LE support and an enabled adapter are set before the plugin starts; tests that need
        // otherwise switch them back before enabling a rule.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        ServerDevice.start(new RuleBluetoothPlugin());
        for (IRulePluginAPI api : P2MCore.getInstance(app).getPluginAPI(IRulePluginAPI.class)) {
            api.registerObserver((rule, inst, state) -> states.add(rule + "/" + inst + " " + state));
        }
    }

    @After
    public void stop() throws Exception {
        ServerDevice.stop();
    }

    /** The server's requests ("method uri params..."), run at one poll; the statuses the device answers. */
    private int[] serve(String... requests) throws Exception {
        // batch sends all requests together and returns one reply per request, in order; settling
        // lets the work they start run before the statuses are read.
        JSONArray replies = batch(requests);
        android.settle();
        int[] statuses = new int[replies.length()];
        for (int i = 0; i < statuses.length; i++) {
            statuses[i] = status(replies.getJSONObject(i));
        }
        return statuses;
    }

    /** Creates rule inst for the beacon (UUID, 7, minor), trigger both, no scan pause. */
    private static String create(int inst, int minor, String nearUrl, String farUrl) {
        // The listed values give the UUID, major 7, the minor, both URLs, trigger both and no scan
        // pause. For example, create(0, 9, "", "") is a rule for minor 9 that runs no URL.
        return "create /29/" + inst + " \"data\":{\"e\":[{\"n\":\"5\",\"sv\":\"" + UUID + "\"},"
                + "{\"n\":\"3\",\"v\":\"7\"},{\"n\":\"4\",\"v\":\"" + minor + "\"},{\"n\":\"6\",\"sv\":\"" + nearUrl + "\"},"
                + "{\"n\":\"7\",\"sv\":\"" + farUrl + "\"},{\"n\":\"8\",\"v\":\"2\"},{\"n\":\"9\",\"v\":\"0\"},{\"n\":\"10\",\"v\":\"0\"}]}";
    }

    /** Android reports the beacon at that RSSI; a second later the service checks its beacons. */
    private void beacon(int minor, int rssi) {
        // getSingleLeScanCallback expects exactly one registered scan; it gets a fixed device
        // address, the RSSI and the advertisement for that minor.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, record(minor));
        // A second of main-looper time runs the service's check, and settling then lets whatever
        // it started finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.settle();
    }

    private P2MValue read(int obj, int inst, int res) {
        return P2MCore.getInstance(app).getDispatcher().readResourceValue(obj, inst, res).getValue();
    }

    @Test
    public void aBeaconInRangeActivatesTheRuleAndOutOfRangeDeactivatesIt() throws Exception {
        // the near URL starts rule 1, the far URL rule 2
        assertArrayEquals(new int[] {201, 201, 201, 204, 204, 205}, serve(create(1, 1, "", ""), create(2, 2, "", ""),
                create(0, 9, "/29/1/0", "/29/2/0"), "exec /29/0/0", "writeAttributes /30 \"min\":0", "observe /30/0 \"token\":\"bt\""));
        // RSSI -50 counts as NEAR: rule 0 activates and its near URL /29/1/0 runs on rule 1,
        // setting rule 1's resource 12, while rule 2's stays empty.
        beacon(9, -50);
        assertEquals("[29/0 RULE_ACTIVATED]", states.toString());
        assertEquals(true, read(29, 1, 12).asBoolean());
        assertTrue(read(29, 2, 12).isEmpty());
        // Instance 0 of object 30 now holds the seen beacon's UUID and distance 0.
        assertEquals(UUID, read(30, 0, 1).asString());
        assertEquals(0, read(30, 0, 2).asInteger());   // NEAR
        // The observe of /30/0 makes the device notify the server with the bt token.
        assertEquals("bt", new JSONObject(android.await(() -> server.next("/notify", 0), 20)).getJSONObject("params").getString("token"));
        // RSSI -95 moves the beacon to FAR: the far URL runs on rule 2, the distance reads 1, and
        // rule 0 reports ACTIVATED again.
        beacon(9, -95);
        assertEquals(true, read(29, 2, 12).asBoolean());
        assertEquals(1, read(30, 0, 2).asInteger());   // FAR
        // Rule 2's resource 12 is reset to false in storage, so a later true can only come from
        // the far URL running again.
        ClientApiDbImpl.getInstance(app, P2MCore.getInstance(app)).writeToStorage(29, 2, 12, new P2MValue(false));
        Thread.sleep(20_500);   // a beacon is lost after 20 s unseen, by the wall clock
        // After the wall-clock wait, a second of looper time lets the check find the beacon lost.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Near, then far, then lost gives two ACTIVATED reports and finally DEACTIVATED.
        assertEquals("[29/0 RULE_ACTIVATED, 29/0 RULE_ACTIVATED, 29/0 RULE_DEACTIVATED]", states.toString());
        assertEquals(true, read(29, 2, 12).asBoolean());   // lost at its last (far) distance: the far URL again
    }

    @Test
    public void refusingToTurnBluetoothOnReportsTheRuleDisabled() throws Exception {
        // Bluetooth is off before the rule is enabled, so enabling queues an activity to ask for
        // it.
        shadowOf(adapter).setEnabled(false);
        assertArrayEquals(new int[] {201, 204}, serve(create(0, 9, "", ""), "exec /29/0/0"));
        GenericActivity activity = Robolectric.buildActivity(GenericActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // Cancelling the request disables the rule, sets resource 6 of object 30 to 1 and finishes
        // the activity.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[29/0 RULE_DISABLED]", states.toString());
        assertEquals(1, read(30, 0, 6).asInteger());   // BLE status DISABLED
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheLeFeatureEnableAnswers503() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Without BLUETOOTH_LE the create still succeeds, but the enable is refused with 503.
        assertArrayEquals(new int[] {201, 503}, serve(create(0, 9, "", ""), "exec /29/0/0"));
    }

    @Test
    public void disableStopsTheScanAndBootRestartsTheEnabledRules() throws Exception {
        serve(create(0, 9, "", ""), "exec /29/0/0", create(1, 8, "", ""), "exec /29/1/0");
        // Two enabled rules share one scan callback.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        assertArrayEquals(new int[] {204}, serve("exec /29/1/1"));
        // After resource 1 of instance 1 is executed, no scan callback remains.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        AndroidSystem.newProcess();   // reboot
        // android is replaced by a fresh AndroidSystem, so the settle below and later calls use
        // it.
        android = new AndroidSystem();
        // The SDK is initialised again with only the Bluetooth plugin before the boot broadcast
        // arrives.
        P2MSDK.init(app, Collections.singletonList(new RuleBluetoothPlugin()));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        android.settle();
        // After the boot broadcast, one scan callback is registered again.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void tooManyAddressesPauseTheScanForADiscoveryThatFlushesTheStack() throws Exception {
        serve(create(0, 9, "", ""), "exec /29/0/0");
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        // RECOVERY_THRESHOLD distinct addresses, with i packed into the last two bytes: i = 300
        // gives 00:00:00:00:01:2C. Each comes with an empty record and RSSI -90.
        for (int i = 0; i < BeaconTracker.RECOVERY_THRESHOLD; i++) {
            scan.onLeScan(adapter.getRemoteDevice(String.format("00:00:00:00:%02X:%02X", i >> 8, i & 0xFF)), -90, new byte[0]);
        }
        android.settle();
        // Reaching the threshold removes the LE scan and starts a classic discovery.
        assertTrue(adapter.isDiscovering());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // When the discovery finishes, the LE scan is registered again.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        android.settle();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    /** An advertisement: flags, then Apple's iBeacon data (UUID, major 7, minor, TX power -59 at 1 m). */
    static byte[] record(int minor) {
        // Thirty bytes: the 9-byte head, then the UUID at 9 to 24, the major at 25 and 26, the
        // minor at 27 and 28, and the TX power at 29.
        byte[] r = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, r, 0, head.length);
        for (int i = 0; i < 16; i++) {
            // Each UUID byte comes from two hex digits once the dashes are removed; i = 0 takes
            // "E2", giving 0xE2 at index 9.
            r[9 + i] = (byte) Integer.parseInt(UUID.replace("-", "").substring(2 * i, 2 * i + 2), 16);
        }
        // Major and minor are two bytes with the high byte first, and only the low bytes are set.
        // A minor above 255 therefore keeps only its low 8 bits: 300 would read as 44.
        r[26] = 7;
        r[28] = (byte) minor;
        r[29] = (byte) -59;
        return r;
    }
}
