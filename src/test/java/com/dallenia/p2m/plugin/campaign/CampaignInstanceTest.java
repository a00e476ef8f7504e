package com.dallenia.p2m.plugin.campaign;

import static com.dallenia.p2m.plugin.ServerDevice.read;
import static com.dallenia.p2m.plugin.ServerDevice.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dallenia.p2m.plugin.ServerDevice;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CampaignInstanceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stop() throws Exception {
        ServerDevice.stop();
    }

    @Test
    public void createReadAndDeleteACampaignWithItsFiles() throws Exception {
        ServerDevice.start(new PromoPlugin());
        String campaign = "{\"e\":[{\"n\":\"1\",\"sv\":\"https://example.com/offer.html\"},{\"n\":\"12\",\"sv\":\"Offer\"},"
                + "{\"n\":\"5\",\"v\":\"60\"},{\"n\":\"7\",\"v\":\"3\"}]}";
        // A create answers with a result, so the check is on status; the reads below return every
        // value as a string, numbers included.
        assertEquals(201, run("create", "/21/3", campaign).getInt("status"));
        assertEquals("https://example.com/offer.html", read("/21/3/1"));
        assertEquals("Offer", read("/21/3/12"));
        assertEquals("60", read("/21/3/5"));
        assertEquals("3", read("/21/3/7"));
        assertEquals(405, run("create", "/21/4", "{\"e\":[{\"n\":\"8\",\"v\":\"0\"}]}").getInt("code"));   // Times Shown: RO

        File files = new File(context.getFilesDir(), "PROMO/data/3");
        // A nested folder under PROMO/data/3 shows that the delete removes the instance's folder
        // along with its contents.
        assertTrue(new File(files, "page").mkdirs());
        assertEquals(202, run("delete", "/21/3", null).getInt("status"));
        assertFalse(files.exists());
        assertEquals(404, run("read", "/21/3", null).getInt("code"));
        assertEquals(205, run("read", "/21/0", null).getInt("status"));   // the first run's instance stays
    }
}
