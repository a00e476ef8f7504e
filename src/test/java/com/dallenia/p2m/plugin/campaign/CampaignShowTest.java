/*
 * Shows a campaign in CampaignActivity and checks what the plugin keeps per instance: a show
 * count, a last-shown time in seconds, the instance index in /90/0 and the plugin's campaign list.
 * Two instances then hit the two refusals: instance 5 allows one show, and instance 6 has a
 * timeout that a second show right after the first falls within. Each refusal answers 203 and
 * leaves its reason in resource 15.
 */
package com.dallenia.p2m.plugin.campaign;

import static com.dallenia.p2m.plugin.ServerDevice.read;
import static com.dallenia.p2m.plugin.ServerDevice.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.cordova.plugin.CampaignActivity;
import com.dallenia.p2m.cordova.plugin.CampaignActivityLauncher;
import com.dallenia.p2m.plugin.ServerDevice;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CampaignShowTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stop() throws Exception {
        ServerDevice.stop();
    }

    @Test
    public void showLaunchesTheCampaignAndCountsItWithinItsLimits() throws Exception {
        PromoPlugin plugin = new PromoPlugin(new CampaignActivityLauncher(context));
        ServerDevice.start(plugin);
        assertTrue(plugin.getCampaignList().isEmpty());   // nothing shown yet
        String url = "https://example.com/offer.html";
        run("create", "/21/5", "{\"e\":[{\"n\":\"1\",\"sv\":\"" + url + "\"},{\"n\":\"7\",\"v\":\"1\"}]}");
        // Taken in seconds, like resource 6, just before the show, so the recorded time can't be
        // smaller.
        long before = System.currentTimeMillis() / 1000;
        assertEquals(204, run("exec", "/21/5/21", null).getInt("status"));

        Intent shown = ServerDevice.nextStartedActivity();
        assertEquals(url, shown.getStringExtra(CampaignActivity.EXTRA_CAMPAIGN_URL));
        CampaignActivity activity = Robolectric.buildActivity(CampaignActivity.class, shown).setup().get();
        // appView is a field of CordovaActivity that isn't public, so reflection reads it to get
        // the URL the web view loaded.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        assertEquals(url, ((CordovaWebView) appView.get(activity)).getUrl());   // CampaignActivity loads it
        assertEquals("1", read("/21/5/8"));
        assertTrue(Long.parseLong(read("/21/5/6")) >= before);
        JSONObject data = new JSONObject(read("/90/0"));
        assertEquals("5", data.getJSONArray("e").getJSONObject(2).getString("v"));   // 24 InstanceIndex
        assertEquals(5, plugin.getCampaignList().get(0).getInstanceIndex());

        // With resource 7 at 1 and one show already counted, this second show is refused and the
        // count stays at 1.
        assertEquals(203, run("exec", "/21/5/21", null).getInt("status"));
        assertEquals("1501", read("/21/5/15"));   // the show limit
        assertEquals("1", read("/21/5/8"));

        // Here there is no show limit, only resource 5; the second exec follows the first at once,
        // well within 3600, so it is refused for the timeout instead.
        run("create", "/21/6", "{\"e\":[{\"n\":\"1\",\"sv\":\"" + url + "\"},{\"n\":\"5\",\"v\":\"3600\"}]}");
        assertEquals(204, run("exec", "/21/6/21", null).getInt("status"));
        assertEquals(203, run("exec", "/21/6/21", null).getInt("status"));
        assertEquals("1500", read("/21/6/15"));   // the show timeout
    }
}
