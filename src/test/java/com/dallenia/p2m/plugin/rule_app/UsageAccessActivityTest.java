package com.dallenia.p2m.plugin.rule_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;
import android.provider.Settings;

import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.plugin.framework.GenericActivity;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UsageAccessActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private int status(String method, String uri, String data) throws Exception {
        JSONObject reply = RuleAppPluginTest.request(app, method, uri, data);
        return reply.has("result") ? reply.getJSONObject("result").getInt("status") : reply.getJSONObject("error").getInt("code");
    }

    @Test
    public void withoutUsageAccessEnableAsksForItAndBadValuesAreRefused() throws Exception {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        P2MSDK.init(app, Collections.singletonList(new RuleAppPlugin()), "app", "1");
        assertEquals(201, status("create", "/32/0", "{\"e\":[{\"n\":\"0\",\"sv\":\"com.example.maps\"}]}"));
        assertEquals(204, status("exec", "/32/0/3", null));

        Activity activity = Robolectric.buildActivity(GenericActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        assertEquals(400, status("write", "/32/0/1", "\"not a uri\""));
        assertEquals(400, status("write", "/32/0/2", "\"0\""));
        assertEquals(204, status("write", "/32/0/2", "\"30\""));
    }
}
