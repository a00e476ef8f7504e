package com.dallenia.p2m.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Build;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.data.P2MValueType;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.plugin.DevInfo.DevInfoPlugin;
import com.dallenia.p2m.plugin.P2MApInfo.AppInfoPlugin;
import com.dallenia.p2m.plugin.datacollector.DataCollectorPlugin;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.core.JsonExecutor;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.PluginBootstrap;
import com.dallenia.p2m.sdk.plugin.framework.database.ClientApiDbImpl;
import com.dallenia.p2m.sdk.transport.json.JsonRpcCodec;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Server requests to the info plugins, run the way a poll runs them (JsonExecutor). */
@RunWith(RobolectricTestRunner.class)
public class InfoPluginsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private JSONObject run(String method, String uri, String data) throws Exception {
        P2MSDK.init(context, Arrays.asList(new AppInfoPlugin(), new DevInfoPlugin(), new DataCollectorPlugin()), "com.example.app", "2.1");
        JsonRpcCodec codec = new JsonRpcCodec();
        String request = "{\"jsonrpc\":\"2.0\",\"id\":\"5\",\"method\":\"" + method + "\",\"params\":{\"uri\":\"" + uri + "\""
                + (data == null ? "" : ",\"data\":" + data) + "}}";
        return new JSONObject(codec.toJsonResponse(new JsonExecutor(context).execute(codec.parseRequest(request))));
    }

    /** The values a SenML reply holds under a resource id, joined with ",". */
    private static String values(JSONObject reply, String prefix) throws Exception {
        JSONArray e = reply.getJSONObject("result").getJSONObject("data").getJSONArray("e");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < e.length(); i++) {
            JSONObject item = e.getJSONObject(i);
            if (item.getString("n").equals(prefix) || item.getString("n").startsWith(prefix + "/")) {
                out.append(out.length() == 0 ? "" : ",").append(item.optString("sv", item.optString("v")));
            }
        }
        return out.toString();
    }

    @Test
    public void deviceInfoReadsTheDevicesFields() throws Exception {
        JSONObject reply = run("read", "/10/0", null);
        assertEquals(205, reply.getJSONObject("result").getInt("status"));
        assertEquals(Build.MANUFACTURER, values(reply, "2"));
        assertEquals(Build.MODEL, values(reply, "3"));
        assertEquals(Build.ID + "." + Build.VERSION.INCREMENTAL, values(reply, "5"));
        assertEquals(Build.VERSION.RELEASE, values(reply, "6"));
        assertEquals("", values(reply, "8"));   // no IMEI under Robolectric: "" rather than null
    }

    @Test
    public void applicationInfoListsThePluginsAndStoresItsProfiles() throws Exception {
        JSONObject reply = run("read", "/77/0", null);
        assertEquals("com.example.app", values(reply, "0"));
        assertEquals("2.1", values(reply, "1"));
        assertEquals(P2MSDK.versionName(), values(reply, "2"));
        String names = values(reply, "3");
        String versions = values(reply, "4");
        for (String plugin : new String[] {"Application Info:1.1.0", "Device Information:1.0.2", "Data Collector:1.0.0",
                "Security:", "Configuration:"}) {
            String name = plugin.split(":")[0];
            assertTrue(names, names.contains(name));
            int at = Arrays.asList(names.split(",")).indexOf(name);
            assertTrue(versions, versions.split(",")[at].startsWith(plugin.split(":", -1)[1]));
        }

        String profiles = "{\"e\":[{\"n\":\"0\",\"sv\":\"gold\"},{\"n\":\"1\",\"sv\":\"silver\"}]}";
        assertEquals(204, run("write", "/77/0/5", profiles).getJSONObject("result").getInt("status"));
        assertEquals(new JSONObject(profiles).toString(),
                run("read", "/77/0/5", null).getJSONObject("result").getJSONObject("data").toString());

        assertEquals(405, run("write", "/77/0/0", "\"other\"").getJSONObject("error").getInt("code"));
        assertEquals("com.example.app", values(run("read", "/77/0", null), "0"));
    }

    @Test
    public void dataCollectorIsRegisteredWithNoObject() throws Exception {
        run("read", "/77/0/3", null);   // the first request initialises the plugins
        P2MValue firstRun = ClientApiDbImpl.getInstance(context, P2MCore.getInstance(context)).readFromStorage(-1,
                "StaticPluginInit_FIRST_RUN_DataCollectorPlugin_1.0.0", P2MValueType.forSingle(P2MType.BOOLEAN));
        assertFalse(firstRun.isEmpty());
        for (AbstractPlugin plugin : PluginBootstrap.getPlugins()) {
            if (plugin instanceof DataCollectorPlugin) {
                assertTrue(plugin.getObjects().isEmpty());
                return;
            }
        }
        fail("not registered");
    }
}
