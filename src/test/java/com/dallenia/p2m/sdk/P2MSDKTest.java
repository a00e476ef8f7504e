/*
 * Checks that starting the SDK with no extra plugins brings up its built-in objects and stores the
 * app's id and version, and that the log switch decides what reaches the Android log. Each test
 * calls init first, so every later lookup through P2MCore, the security store or
 * PlatformDataHolder works on the state that call set up.
 */
package com.dallenia.p2m.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.sdk.config.PlatformDataHolder;
import com.dallenia.p2m.sdk.core.P2MCore;
import com.dallenia.p2m.sdk.plugin.security.SecurityInstance;
import com.dallenia.p2m.sdk.plugin.security.SecurityInstanceStore;
import com.dallenia.p2m.util.Logger;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class P2MSDKTest {

    @Test
    public void initWithTheSdkPluginsMakesTheSecurityAndConfigurationObjects() {
        Context context = RuntimeEnvironment.getApplication();
        // An empty plugin list leaves only the SDK's own plugins, and objects 0 and 1002 are still
        // expected to exist afterwards.
        P2MSDK.init(context, Collections.<AbstractPlugin>emptyList(), "com.example.app", "2.1");

        P2MCore core = P2MCore.getInstance(context);
        assertNotNull(core.getObject(0));
        assertNotNull(core.getObject(1002));
        // Before any bootstrap there is a security instance with server id 10 and instance id 0,
        // marked bootstrap, yet isBootstrapped stays false, so holding this instance alone does
        // not count as bootstrapped.
        SecurityInstance bootstrap = P2MSDK.getUniquePluginAPI(context, SecurityInstanceStore.class).getInstanceByServerId(10);
        assertEquals(0, bootstrap.getInstanceId());
        assertTrue(bootstrap.isBootstrap());
        assertFalse(P2MSDK.isBootstrapped(context));
        assertEquals("com.example.app", PlatformDataHolder.getInstance(context).getAppId());
        assertEquals("2.1", PlatformDataHolder.getInstance(context).getAppVersion());
    }

    @Test
    public void configureLogTurnsTheSdkLogOnAndOff() {
        Context context = RuntimeEnvironment.getApplication();
        P2MSDK.init(context, Collections.<AbstractPlugin>emptyList(), "com.example.app", "2.1");

        // configureLog is called here with two flags and later with one, and only the first flag
        // is checked, through isLogEnabled.
        P2MSDK.configureLog(true, false);
        assertTrue(P2MSDK.isLogEnabled());
        Logger.i("Test", "on");
        P2MSDK.configureLog(false);
        assertFalse(P2MSDK.isLogEnabled());
        Logger.i("Test", "off");

        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Tags are matched by suffix because the tag Test reaches the log as one ending in
            // P2M_Test; only the line written while logging was on may appear, so the joined
            // messages must be exactly on.
            if (item.type == Log.INFO && item.tag.endsWith("P2M_Test")) {
                logged.append(item.msg);
            }
        }
        assertEquals("on", logged.toString());
    }
}
