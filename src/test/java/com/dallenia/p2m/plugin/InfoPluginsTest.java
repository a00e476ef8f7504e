/*
 * Tests the Application Info, Device Information and Data Collector plugins through server
 * requests. ServerDevice.start brings up a device with just these three plugins against the
 * StandInServer, and run sends one operation with an optional body and returns the JSON reply.
 * Replies carry a status (205 after a read, 204 after a write), or a code when an operation is
 * refused. values() flattens a SenML reply so each resource can be compared as one string.
 */
package com.dallenia.p2m.plugin;

import static com.dallenia.p2m.plugin.ServerDevice.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.dallenia.p2m.core.data.P2MValueType;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.plugin.DevInfo.DevInfoPlugin;
import com.dallenia.p2m.plugin.P2MApInfo.AppInfoPlugin;
import com.dallenia.p2m.plugin.datacollector.DataCollectorPlugin;
import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.framework.database.ClientApiDbImpl;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests from the stand-in server to the info plugins. */
@RunWith(RobolectricTestRunner.class)
public class InfoPluginsTest {

    @Before
    public void start() throws Exception {
        ServerDevice.start(new AppInfoPlugin(), new DevInfoPlugin(), new DataCollectorPlugin());
    }

    @After
    public void stop() throws Exception {
        ServerDevice.stop();
    }

    /** The values a SenML reply holds under a resource id, joined with ",". */
    private static String values(JSONObject reply, String id) throws Exception {
        // The SenML entries sit under data.e, each named by its resource path in n.
        JSONArray e = reply.getJSONObject("data").getJSONArray("e");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < e.length(); i++) {
            JSONObject item = e.getJSONObject(i);
            // A name matches the id itself or any instance under it, so "3" picks up "3/0" and
            // "3/1" but not "30"; sv is used when present, otherwise v as text, and "" when
            // neither exists.
            if (item.getString("n").equals(id) || item.getString("n").startsWith(id + "/")) {
                out.append(out.length() == 0 ? "" : ",").append(item.optString("sv", item.optString("v")));
            }
        }
        return out.toString();
    }

    @Test
    public void deviceInfoReadsTheDevicesFields() throws Exception {
        // Instance 0 of object 10: resources 2, 3, 5 and 6 are compared with Build's manufacturer,
        // model, id plus incremental version, and release.
        JSONObject reply = run("read", "/10/0", null);
        assertEquals(205, reply.getInt("status"));
        assertEquals(Build.MANUFACTURER, values(reply, "2"));
        assertEquals(Build.MODEL, values(reply, "3"));
        assertEquals(Build.ID + "." + Build.VERSION.INCREMENTAL, values(reply, "5"));
        assertEquals(Build.VERSION.RELEASE, values(reply, "6"));
        assertEquals("", values(reply, "8"));   // no IMEI under Robolectric: "" rather than null
    }

    @Test
    public void applicationInfoListsThePluginsAndStoresItsProfiles() throws Exception {
        JSONObject reply = run("read", "/77/0", null);
        // Resources 0, 1 and 2 hold the package name, the app version and the SDK version.
        assertEquals("com.alvario.cpottawa", values(reply, "0"));
        assertEquals("1.0.0", values(reply, "1"));
        assertEquals(P2MSDK.versionName(), values(reply, "2"));
        List<String> names = Arrays.asList(values(reply, "3").split(","));
        String[] versions = values(reply, "4").split(",");
        // Five names: the three started here plus Security and Configuration, checked below; a
        // missing name would make indexOf return -1 and the array lookup throw.
        assertEquals(5, names.size());
        // Versions are matched to names by position, as resources 3 and 4 list them in the same
        // order.
        assertEquals("1.1.0", versions[names.indexOf("Application Info")]);
        assertEquals("1.0.2", versions[names.indexOf("Device Information")]);
        assertEquals("1.0.0", versions[names.indexOf("Data Collector")]);
        assertTrue(names.containsAll(Arrays.asList("Security", "Configuration")));

        // Two string entries written to resource 5 must read back the same; both sides pass
        // through JSONObject.toString so they are formatted alike.
        String profiles = "{\"e\":[{\"n\":\"0\",\"sv\":\"gold\"},{\"n\":\"1\",\"sv\":\"silver\"}]}";
        assertEquals(204, run("write", "/77/0/5", profiles).getInt("status"));
        assertEquals(new JSONObject(profiles).toString(), run("read", "/77/0/5", null).getJSONObject("data").toString());

        // Resource 0 refuses a write with code 405, and the read after it shows the package name
        // unchanged.
        assertEquals(405, run("write", "/77/0/0", "\"other\"").getInt("code"));
        assertEquals("com.alvario.cpottawa", values(run("read", "/77/0", null), "0"));
    }

    @Test
    public void dataCollectorIsRegisteredWithNoObject() throws Exception {
        JSONObject register = new JSONObject(ServerDevice.server.next("/register", 0)).getJSONObject("params");
        // The regex replaces each {"id":N,...} object with N, so exactly objects 0, 10, 77 and
        // 1002 must be registered, in that order.
        assertEquals("[0,10,77,1002]", register.getJSONArray("objects").toString().replaceAll("\\{\"id\":(\\d+)[^}]*}", "$1"));
        // A non-empty entry under the Data Collector's first-run key shows its static init ran and
        // stored its flag.
        assertFalse(ClientApiDbImpl.getInstance(ServerDevice.context, P2MCore.getInstance(ServerDevice.context)).readFromStorage(-1,
                "StaticPluginInit_FIRST_RUN_DataCollectorPlugin_1.0.0", P2MValueType.forSingle(P2MType.BOOLEAN)).isEmpty());
    }
}
