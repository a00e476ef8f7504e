package com.alvario.cpottawa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches MainActivity under Robolectric the way Android does and prints what Cordova did.
 * Not a test (its name keeps it out of the test run); run it with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        App app = App.launch();
        System.out.println("launch URL: " + app.launchUrl());
        System.out.println("loaded URL: " + app.appView().getUrl());
        System.out.println("plugins created: " + app.createdPlugins().keySet());
    }
}
