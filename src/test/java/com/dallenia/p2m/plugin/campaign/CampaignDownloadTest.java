package com.dallenia.p2m.plugin.campaign;

import static com.dallenia.p2m.plugin.ServerDevice.read;
import static com.dallenia.p2m.plugin.ServerDevice.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import com.dallenia.p2m.cordova.plugin.CampaignActivity;
import com.dallenia.p2m.cordova.plugin.CampaignActivityLauncher;
import com.dallenia.p2m.plugin.ServerDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CampaignDownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stop() throws Exception {
        ServerDevice.stop();
    }

    @Test
    public void downloadUnzipsThePackageAndShowsItsLocalPage() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The bare folder entry carries no data; the second test unpacks the same page from a
            // zip without it.
            out.putNextEntry(new ZipEntry("www/"));   // as zip(1) writes it: the folder, then its files
            out.putNextEntry(new ZipEntry("www/index.html"));
            out.write("<h1>Offer</h1>".getBytes("UTF-8"));
        }
        ServerDevice.start(new PromoPlugin(new CampaignActivityLauncher(context)));

        // run hands back the reply's error object when there is no result, hence code here rather
        // than status; the same failure is then kept as 1402 in resource 15.
        assertEquals(402, run("exec", "/21/0/20", null).getInt("code"));   // the first run's instance has no package URL
        assertEquals("1402", read("/21/0/15"));

        ServerDevice.server.serve("/offer.zip", zip.toByteArray());
        String url = ServerDevice.server.url("/offer.zip");
        // Resource 2 holds the package URL and 3 the page inside it; instance id 4 names the
        // folder it unpacks into, PROMO/data/4.
        run("create", "/21/4", "{\"e\":[{\"n\":\"2\",\"sv\":\"" + url + "\"},{\"n\":\"3\",\"sv\":\"www/index.html\"}]}");
        assertEquals(204, run("exec", "/21/4/20", null).getInt("status"));
        File page = new File(context.getFilesDir(), "PROMO/data/4/www/index.html");
        // This polls until the page appears, since the download ends after the exec has already
        // replied; await fails the test if the answer stays null.
        ServerDevice.await(() -> page.exists() ? page : null);
        // Settling lets the work left after unpacking finish, so the status read and the zip check
        // below see its end state.
        ServerDevice.android.settle();
        assertEquals("<h1>Offer</h1>", new String(Files.readAllBytes(page.toPath()), "UTF-8"));
        assertEquals("200", read("/21/4/15"));
        assertEquals("true", read("/21/4/4"));
        // The package downloads to PROMO/download/4.zip, and that file is removed once it has been
        // unpacked.
        assertFalse(new File(context.getFilesDir(), "PROMO/download/4.zip").exists());

        assertEquals(204, run("exec", "/21/4/21", null).getInt("status"));
        Intent shown = ServerDevice.nextStartedActivity();
        assertEquals(CampaignActivity.class.getName(), shown.getComponent().getClassName());
        // The activity gets the unpacked page as a file URL, not the package URL.
        assertEquals("file://" + page.getPath(), shown.getStringExtra(CampaignActivity.EXTRA_CAMPAIGN_URL));
    }

    @Test
    public void aPackageWithoutFolderEntriesUnzipsIntoItsFolders() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("www/index.html"));
            out.write("<h1>Offer</h1>".getBytes("UTF-8"));
        }
        ServerDevice.start(new PromoPlugin(new CampaignActivityLauncher(context)));
        ServerDevice.server.serve("/offer.zip", zip.toByteArray());
        // Only the package URL is set here; the check below is on the unpacked file, so the
        // missing folder entry must not keep www from being created.
        run("create", "/21/4", "{\"e\":[{\"n\":\"2\",\"sv\":\"" + ServerDevice.server.url("/offer.zip") + "\"}]}");

        assertEquals(204, run("exec", "/21/4/20", null).getInt("status"));
        File page = new File(context.getFilesDir(), "PROMO/data/4/www/index.html");
        ServerDevice.await(() -> page.exists() ? page : null);
        ServerDevice.android.settle();
        assertEquals("200", read("/21/4/15"));
    }
}
