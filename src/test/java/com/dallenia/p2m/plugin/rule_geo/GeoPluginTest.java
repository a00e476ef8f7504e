package com.dallenia.p2m.plugin.rule_geo;

import static com.dallenia.p2m.plugin.ServerDevice.android;
import static com.dallenia.p2m.plugin.ServerDevice.batch;
import static com.dallenia.p2m.plugin.ServerDevice.server;
import static com.dallenia.p2m.plugin.ServerDevice.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.plugin.ServerDevice;
import com.dallenia.p2m.plugin.rule_api.IRulePluginAPI;
import com.dallenia.p2m.plugin.rule_api.RuleState;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.framework.GenericActivity;
import com.dallenia.p2m.sdk.plugin.framework.GenericService;
import com.dallenia.p2m.sdk.plugin.framework.PluginServiceManager;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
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

/** Requests from the stand-in server to the location objects and rules, run on the fixes Robolectric's LocationManager reports. */
@RunWith(RobolectricTestRunner.class)
public class GeoPluginTest {
    /**
     * Drives the location plugin through the server's requests and direct rule API calls, feeding
     * network fixes through Robolectric's LocationManager shadow. setUp enables the network
     * provider before the plugin starts and registers an observer on every rule API, keeping the
     * last one in rules. serve() rewrites the quotes and returns the statuses, and fix() advances
     * a two-hour clock for each fix. askForThePermission() brings a rule to the permission prompt
     * for the two permission tests. Results are read from the core's dispatcher, the registered
     * location listeners, the started activities and services, and the reported states.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final List<String> states = new ArrayList<>();
    /**
     * Kept so the last test can build the plugin's service intent.
     */
    private final GeoPlugin plugin = new GeoPlugin();
    private P2MCore core;
    private IRulePluginAPI rules;
    /**
     * Hours past the base time, raised by 2 before each fix, so fixes fall at 2, 4, 6 hours.
     */
    private long hours;

    @Before
    public void setUp() throws Exception {
        // The network provider is on before the plugin starts; one test turns it off later.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ServerDevice.start(plugin);
        core = P2MCore.getInstance(app);
        for (IRulePluginAPI api : core.getPluginAPI(IRulePluginAPI.class)) {
            // rules ends up as the last API iterated, and each one gets the observer.
            rules = api;
            api.registerObserver((rule, inst, state) -> states.add(rule + "/" + inst + " " + state));
        }
    }

    @After
    public void stop() throws Exception {
        ServerDevice.stop();
    }

    private void grantLocation() {
        // Grants both fine and coarse location; tests that skip this reach the permission prompt
        // instead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The statuses the device answers the server's requests ("method uri params...", ' for ") with, after a poll. */
    private String serve(String... requests) throws Exception {
        for (int i = 0; i < requests.length; i++) {
            // Single quotes let the JSON sit inside Java strings; the caller's array is changed in
            // place.
            requests[i] = requests[i].replace('\'', '"');
        }
        JSONArray replies = batch(requests);
        android.settle();   // the location client connects
        List<Integer> statuses = new ArrayList<>();
        for (int i = 0; i < replies.length(); i++) {
            statuses.add(status(replies.getJSONObject(i)));
        }
        // Returned as a list string, such as "[204, 205, 204]".
        return statuses.toString();
    }

    /** A network fix, two hours after the one before. */
    private void fix(double latitude, double longitude, float accuracy) {
        // Raised first, so the first fix lands at 2 hours: time 1_700_007_200_000 ms and elapsed
        // realtime 7_200_000_000_000 ns.
        hours += 2;
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(1_700_000_000_000L + hours * 3_600_000);
        location.setElapsedRealtimeNanos(hours * 3_600_000_000_000L);
        // The shadow passes the fix to registered listeners, and settling lets the plugin handle
        // it before anything is read.
        shadowOf(manager).simulateLocation(location);
        android.settle();
    }

    private P2MValue read(int obj, int inst, int res) {
        return core.getDispatcher().readResourceValue(obj, inst, res).getValue();
    }

    /** Creates rule 1: a 500 m circle in Ottawa. */
    private void createRule() throws Exception {
        // Latitude 45.4215, longitude -75.6972 and radius 500; the create answers 201.
        assertEquals("[201]", serve("create /23/1 'data':{'e':[{'n':'0','v':'45.4215'},{'n':'1','v':'-75.6972'},{'n':'2','v':'500'}]}"));
    }

    @Test
    public void theLocationObjectReportsEachFixUntilStopped() throws Exception {
        grantLocation();
        // The attributes write and the observe of /28/0 come first so the first fix is notified,
        // and exec /27/0/0 then starts the updates.
        assertEquals("[204, 205, 204]", serve("writeAttributes /28 'min':0", "observe /28/0 'token':'loc'",
                "exec /27/0/0"));
        // Resource 2 of object 27 reads true while updates run.
        assertEquals(true, read(27, 0, 2).asBoolean());
        fix(45.5, -75.6, 30);
        // The fix is stored in object 28 as latitude, longitude, accuracy, a time 2 hours past the
        // base, and the provider name.
        assertEquals(45.5, read(28, 0, 10).asDouble(), 1e-9);
        assertEquals(-75.6, read(28, 0, 11).asDouble(), 1e-9);
        assertEquals(30, read(28, 0, 12).asDouble(), 1e-9);
        assertEquals(1_700_000_000_000L + 2 * 3_600_000, read(28, 0, 13).asDate().getTime());
        assertEquals("network", read(28, 0, 14).asString());
        JSONObject notify = new JSONObject(android.await(() -> server.next("/notify", 0), 20)).getJSONObject("params");
        assertEquals("loc", notify.getString("token"));
        assertTrue(notify.toString(), notify.toString().contains("45.5"));

        // the Exec Uri runs after each fix: here it stops the updates
        assertEquals("[204]", serve("write /27/0/7 'data':'/27/0/1'"));
        // This fix is still stored; the Exec Uri then stops the updates, so resource 2 goes false
        // and no listener is left.
        fix(45.6, -75.6, 30);
        assertEquals(45.6, read(28, 0, 10).asDouble(), 1e-9);
        assertEquals(false, read(27, 0, 2).asBoolean());
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());

        // Clearing the Exec Uri and starting again registers a listener, and executing resource 1
        // removes it.
        assertEquals("[204, 204]", serve("write /27/0/7 'data':''", "exec /27/0/0"));
        assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        assertEquals("[204]", serve("exec /27/0/1"));
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        fix(45.7, -75.6, 30);
        // With no listener the last fix was never stored, so the latitude stays 45.6.
        assertEquals(45.6, read(28, 0, 10).asDouble(), 1e-9);
    }

    @Test
    public void aRuleActivatesInsideItsZoneAndDeactivatesWellOutside() throws Exception {
        grantLocation();
        createRule();
        // Enabled through the rule API directly rather than by a request; the rule's resource 4
        // then reads true.
        rules.enableRule(1);
        android.settle();
        assertEquals(true, read(23, 1, 4).asBoolean());
        fix(45.4215, -75.6972, 600);   // too coarse to tell
        fix(45.4235, -75.6972, 40);    // 220 m from the centre
        // 40 m accuracy inside the 500 m radius activates the rule.
        assertEquals(RuleState.RULE_ACTIVATED, rules.getRuleState(1));
        fix(45.4270, -75.6972, 40);    // 610 m: outside, but not well outside
        fix(45.4400, -75.6972, 40);    // 2 km
        // The first DEACTIVATED comes from enabling, before any fix. Neither the 600 m accuracy
        // fix nor the 610 m fix reported anything; only the 2 km fix deactivated the rule.
        assertEquals("[23/1 RULE_DEACTIVATED, 23/1 RULE_ACTIVATED, 23/1 RULE_DEACTIVATED]", states.toString());
        assertEquals(RuleState.RULE_DEACTIVATED, rules.getRuleState(1));
        // Disabling gives RULE_DISABLED, clears resource 4 and removes the location listener.
        rules.disableRule(1);
        assertEquals(RuleState.RULE_DISABLED, rules.getRuleState(1));
        assertEquals(false, read(23, 1, 4).asBoolean());
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aGeofenceAlertActivatesTheRule() throws Exception {
        grantLocation();
        createRule();
        rules.enableRule(1);
        android.settle();
        // LocationManager's part: the proximity alert of the rule's geofence (rule 1, zone 0) fires
        Intent alert = new Intent("com.google.android.gms.location.Geofence.PROXIMITY").setPackage(app.getPackageName())
                .setData(Uri.fromParts("geofence", "1:0", null)).putExtra("com.google.android.gms.location.EXTRA_GEOFENCE_ID", "1:0");
        // FLAG_NO_CREATE returns only a PendingIntent already made for an equal intent, so this
        // finds the one registered for geofence 1:0. If none existed, getBroadcast would return
        // null and send would throw.
        PendingIntent.getBroadcast(app, 0, alert, PendingIntent.FLAG_NO_CREATE)
                .send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        android.settle();
        // The entering alert activates rule 1, after the DEACTIVATED that enabling reported.
        assertEquals("[23/1 RULE_DEACTIVATED, 23/1 RULE_ACTIVATED]", states.toString());
    }

    @Test
    public void locationTurnedOffAsksGeoActivityToResolveIt() throws Exception {
        grantLocation();
        // Starting updates while the provider is on queues no activity.
        assertEquals("[204]", serve("exec /27/0/0"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);   // sends PROVIDERS_CHANGED
        android.settle();
        Intent queued = shadowOf(app).getNextStartedActivity();
        // The queued intent carries an extra_status parcelable, and once built, GenericActivity
        // starts an intent sender for result with request code 555555.
        assertNotNull(queued.getParcelableExtra("extra_status"));
        GenericActivity activity = Robolectric.buildActivity(GenericActivity.class, queued).setup().get();
        assertEquals(555555, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    private GenericActivity askForThePermission() throws Exception {
        createRule();
        rules.enableRule(1);
        android.settle();
        // Without the permissions, enabling registers no listener and queues the permission
        // activity instead.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        GenericActivity activity = Robolectric.buildActivity(GenericActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        // The activity asks for the permissions with request code 3, the code both tests answer
        // with.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        return activity;
    }

    @Test
    public void aRefusedPermissionIsReportedByTheRule() throws Exception {
        GenericActivity activity = askForThePermission();
        // Both permissions are denied: resource 5 reads 2, the rule ends DISABLED after the
        // DEACTIVATED from enabling, and the activity finishes.
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(2, read(23, 1, 5).asInteger());
        assertEquals(RuleState.RULE_DISABLED, rules.getRuleState(1));
        assertEquals("[23/1 RULE_DEACTIVATED, 23/1 RULE_DISABLED]", states.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aGrantedPermissionStartsTheTrackingThroughGeoService() throws Exception {
        GenericActivity activity = askForThePermission();
        // Granted before the result is delivered, so a check of the permissions on receipt finds
        // them held.
        grantLocation();
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Resource 5 reads 3 and GeoService is started with its restart action;
        // peekNextStartedService reads the intent without taking it off the queue.
        assertEquals(3, read(23, 1, 5).asInteger());
        assertEquals(GeoService.ACTION_RESTART, shadowOf(app).peekNextStartedService().getStringExtra("PluginActionService"));
        android.settle();
        // After settling, a location listener is registered, so the tracking has started.
        assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void eachActivityReportIsHandledByGeoServiceWhichFinishesAndStopsGenericService() throws Exception {
        // Each activity type is sent as its own service start.
        for (int activity : new int[] {DetectedActivity.STILL, DetectedActivity.WALKING}) {
            // Play services' part: the report goes to the pending intent the location tracker asks for
            app.startService(plugin.getServiceIntent(ActivityUtils.ACTIVITY_EXTRA_KEY)
                    .putExtra("com.google.android.gms.location.EXTRA_ACTIVITY_TYPE", activity));
            android.settle();
            // Once a report is handled, no plugin service is active and GenericService is no
            // longer running.
            assertTrue(PluginServiceManager.getInstance(app).getActiveServices(app).isEmpty());
            assertFalse(android.isRunning(GenericService.class));
        }
    }
}
