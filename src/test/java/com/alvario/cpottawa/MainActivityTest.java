/*
 * Launches MainActivity under Robolectric and checks that Cordova's configured launch URL and the
 * URL the web view actually loaded are both the bundled start page.
 */
package com.alvario.cpottawa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndLoadsTheConfiguredPage() {
        App app = App.launch();
        assertEquals("file:///android_asset/www/index.html", app.launchUrl());
        assertEquals("file:///android_asset/www/index.html", app.appView().getUrl());
    }
}
