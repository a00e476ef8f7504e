/*
 * Runs campaigns with PromoPlugin's default launcher, which shows PromoActivity inside a generic
 * activity, and drives the page's web view through Robolectric's shadows. One test queues two
 * shows: the first opens in the portrait activity, whose web client keeps links to the campaign's
 * own site in the page, sends other sites out and leaves the page alone on a link nothing can
 * open. Only after the first activity ends does the second, flagged by resource 16, open in the
 * dialog activity. The other test checks that pausing runs the page's registered leaving script
 * and waits for its report.
 */
package com.dallenia.p2m.plugin.campaign;

import static com.dallenia.p2m.plugin.ServerDevice.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dallenia.p2m.plugin.ServerDevice;
import com.dallenia.p2m.sdk.plugin.framework.cordova_ext.GenericDialogActivityExt;
import com.dallenia.p2m.sdk.plugin.framework.cordova_ext.GenericPortraitActivityExt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** With no launcher given, campaigns show in PromoActivity, inside the generic activities (their cordova_ext variants). */
@RunWith(RobolectricTestRunner.class)
public class PromoCampaignLauncherTest {

    @After
    public void stop() throws Exception {
        ServerDevice.stop();
    }

    @Test
    public void theDefaultLauncherShowsPromoActivityInTheGenericPortraitOrDialogActivity() throws Exception {
        ServerDevice.start(new PromoPlugin());
        run("create", "/21/7", "{\"e\":[{\"n\":\"1\",\"sv\":\"https://example.com/a.html\"},{\"n\":\"12\",\"sv\":\"A\"}]}");
        // Resource 16 set to true sends this campaign to the dialog activity rather than the
        // portrait one.
        run("create", "/21/8", "{\"e\":[{\"n\":\"1\",\"sv\":\"https://example.com/b.html\"},{\"n\":\"12\",\"sv\":\"B\"},"
                + "{\"n\":\"16\",\"bv\":\"true\"}]}");
        assertEquals(204, run("exec", "/21/7/21", null).getInt("status"));
        // Both shows are accepted at once; the second waits in the queue while the first is on
        // screen, so only one activity has started at this point.
        assertEquals(204, run("exec", "/21/8/21", null).getInt("status"));

        Intent portrait = ServerDevice.nextStartedActivity();
        assertEquals(GenericPortraitActivityExt.class.getName(), resolve(portrait));
        ActivityController<GenericPortraitActivityExt> shown = Robolectric.buildActivity(GenericPortraitActivityExt.class, portrait).setup();
        WebView page = webView(shown.get());
        assertEquals("https://example.com/a.html", shadowOf(page).getLastLoadedUrl());
        // The page reaches the plugin through this object; the second test's leaving script calls
        // it by this same name.
        assertTrue(shadowOf(page).getJavascriptInterface("PromoInterface") instanceof PromoJsBridge);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/c.html");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://other.example.org/x.html");
        assertEquals("https://example.com/c.html", shadowOf(page).getLastLoadedUrl());   // only the campaign's own site gets the bridge
        assertEquals("https://other.example.org/x.html", ServerDevice.nextStartedActivity().getDataString());   // others open outside
        // With checking on, Robolectric refuses to start an activity that nothing resolves, which
        // is how the mailto link finds no app; it is switched off again afterwards so that later
        // starts are not refused.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:a@example.com");   // no app for it: the page stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        shown.pause().stop().destroy();   // PromoActivity finishes on pause; the queue then starts the next one
        Intent dialog = ServerDevice.nextStartedActivity();
        assertEquals(GenericDialogActivityExt.class.getName(), resolve(dialog));
        WebView dialogPage = webView(Robolectric.buildActivity(GenericDialogActivityExt.class, dialog).setup().get());
        assertEquals("https://example.com/b.html", shadowOf(dialogPage).getLastLoadedUrl());
    }

    @Test
    public void thePagesScriptForLeavingItRunsAtPauseAndItsReportEndsTheWait() throws Exception {
        ServerDevice.start(new PromoPlugin());
        run("create", "/21/7", "{\"e\":[{\"n\":\"1\",\"sv\":\"https://example.com/a.html\"},{\"n\":\"12\",\"sv\":\"A\"}]}");
        assertEquals(204, run("exec", "/21/7/21", null).getInt("status"));
        ActivityController<GenericPortraitActivityExt> shown =
                Robolectric.buildActivity(GenericPortraitActivityExt.class, ServerDevice.nextStartedActivity()).setup();
        WebView page = webView(shown.get());
        PromoJsBridge bridge = (PromoJsBridge) shadowOf(page).getJavascriptInterface("PromoInterface");
        // This registers the page's script for leaving, which pause later wraps and loads into the
        // web view.
        bridge.onPause("p=1");
        new Thread(bridge::reportFinished).start();   // what the script's last call does in the page

        // Pause blocks until the bridge reports, so timing it shows that the report from the other
        // thread ended the wait, not the time limit.
        long start = System.nanoTime();
        shown.pause();
        assertTrue(System.nanoTime() - start < 3_000_000_000L);   // well within the 4 s the wait allows
        // The registered script is wrapped in a function that ends with the report call, and that
        // call is what ends the wait in a real page.
        assertEquals("javascript:(function(){p=1;PromoInterface.reportFinished();})()", shadowOf(page).getLastLoadedUrl());
        shown.stop().destroy();
    }

    /**
     * Gives the class an intent resolves to through the package manager, so the check holds
     * however the launcher addresses the activity; an exception ends the test if nothing resolves.
     */
    private static String resolve(Intent intent) {
        return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    /**
     * Takes the first child of the content view, so this holds only while the activity puts its
     * web view there.
     */
    private static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
