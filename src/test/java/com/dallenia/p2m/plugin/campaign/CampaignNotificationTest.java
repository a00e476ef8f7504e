/*
 * Shows a campaign flagged for notification: execing its show resource posts a notification
 * instead of starting an activity, and the tap on it launches CampaignActivity with the campaign's
 * URL. After the tap, instance 0 of object /90 records that the campaign ran and which instance it
 * was, read back as a JSON list of resources.
 */
package com.dallenia.p2m.plugin.campaign;

import static com.dallenia.p2m.plugin.ServerDevice.read;
import static com.dallenia.p2m.plugin.ServerDevice.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.cordova.plugin.CampaignActivity;
import com.dallenia.p2m.cordova.plugin.CampaignActivityLauncher;
import com.dallenia.p2m.plugin.ServerDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CampaignNotificationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stop() throws Exception {
        ServerDevice.stop();
    }

    @Test
    public void aNotificationCampaignIsPostedAndItsTapLaunchesIt() throws Exception {
        ServerDevice.start(new PromoPlugin(new CampaignActivityLauncher(context)));
        String url = "https://example.com/offer.html";
        // Resource 11 set to true makes the show go through a notification, and 12 and 13 become
        // its title and text.
        run("create", "/21/2", "{\"e\":[{\"n\":\"1\",\"sv\":\"" + url + "\"},{\"n\":\"11\",\"bv\":\"true\"},"
                + "{\"n\":\"12\",\"sv\":\"Offer\"},{\"n\":\"13\",\"sv\":\"Today only\"}]}");
        assertEquals(204, run("exec", "/21/2/21", null).getInt("status"));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the fixed id it is posted with.
        Notification posted = shadowOf(manager).getNotification(333432);
        assertEquals("Offer", shadowOf(posted).getContentTitle());
        assertEquals("Today only", shadowOf(posted).getContentText());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());   // not before the tap

        posted.contentIntent.send();   // the tap: a broadcast to the manifest's generic receiver
        Intent shown = ServerDevice.nextStartedActivity();
        assertEquals(url, shown.getStringExtra(CampaignActivity.EXTRA_CAMPAIGN_URL));
        // Settling lets the tap's handling finish before /90/0 is read.
        ServerDevice.android.settle();
        JSONObject data = new JSONObject(read("/90/0"));
        // The e array is read by position, so these indexes depend on the order in which /90/0
        // lists its resources.
        assertEquals("true", data.getJSONArray("e").getJSONObject(1).getString("bv"));   // 23 IsExecuted, by the tap
        assertEquals("2", data.getJSONArray("e").getJSONObject(2).getString("v"));   // 24 InstanceIndex
    }
}
