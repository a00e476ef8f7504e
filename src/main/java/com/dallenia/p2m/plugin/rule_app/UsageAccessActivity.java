/*
 * Plugin activity that checks usage-stats access when it is created. If access is already granted,
 * it finishes at once. Otherwise it shows a dialog that cannot be cancelled, and its OK button
 * opens the system usage access settings. On both paths the queued plugin activity is reported
 * finished to the host by its intent action, either here or in UsageAccessDialogListener.
 */
package com.dallenia.p2m.plugin.rule_app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.dallenia.p2m.plugin.framework.AbstractGenericActivity;
import com.dallenia.p2m.plugin.framework.ActivityOverrides;
import com.dallenia.p2m.plugin.rule_app.usage.UsageHelper;

public class UsageAccessActivity extends AbstractGenericActivity<RuleAppPlugin> {
    public final static String ACTIVITY_START = " com.dallenia.p2m.plugin.rule_app.RuleAppActivty.ACTIVITY_START";

    private static final String TAG = "RuleAppActivity";

    public UsageAccessActivity(RuleAppPlugin plugin) {
        super(plugin);
    }

    @Override
    public ActivityOverrides onCreate(Context ctx, Bundle savedInstanceState) {
        // The context passed in must be the hosting Activity, or this cast throws.
        Activity self = (Activity) ctx;
        if (UsageHelper.hasUsageAccess(self)) {
            self.finish();
            // Finish is reported by the intent action, which identifies the queued plugin
            // activity; the dialog path does the same after its button click.
            p2mApi().finishedQueuedPluginActivity(self.getIntent().getAction());
        } else {
            showUsageAccessDialog(self);
        }
        return null;
    }

    /**
     * The remaining lifecycle hooks do nothing; all work happens in onCreate and in the dialog
     * listener.
     */
    @Override
    public void onStart(Context ctx) {
    }

    @Override
    public void onRestart(Context ctx) {
    }

    @Override
    public void onResume(Context ctx) {
    }

    @Override
    public void onPause(Context ctx) {
    }

    @Override
    public void onStop(Context ctx) {
    }

    @Override
    public void onDestroy(Context ctx) {
    }

    @Override
    public void onActivityResult(Context ctx, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public Dialog onCreateDialog(Context ctx, int id) {
        return null;
    }

    @Override
    public void onBackPressed(Context ctx) {
    }

    @Override
    public void onRequestPermissionsResult(Context ctx, int requestCode, String[] permissions, int[] grantResults) {
    }

    private void showUsageAccessDialog(final Activity self) {
        AlertDialog.Builder builder = new AlertDialog.Builder(self);
        builder.setTitle("Usage Stats Permission");
        // Marked not cancelable, so back presses and outside taps leave the dialog open and OK is
        // the only way out.
        builder.setMessage(
                "Acme Insight monitors app usage to help identify ways in which we can better serve our customers. In the next screen, please locate the Acme Insight App in the list and then switch \"on\" the permission for usage access. You can then exit and Insight will be operational."
        ).setCancelable(false)
                .setPositiveButton("OK", new UsageAccessDialogListener(this, self));

        AlertDialog alert = builder.create();
        alert.show();
    }

    void openUsageAccessSettings(Context ctx) {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // The settings screen starts in a new task, and the calling activity is finished right
        // after by the dialog listener.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
