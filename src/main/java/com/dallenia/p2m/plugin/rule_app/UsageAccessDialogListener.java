/*
 * Click handler for the usage access dialog: it opens the settings screen, dismisses the dialog,
 * finishes the plugin activity, then reports the queued activity finished by its intent action.
 */
package com.dallenia.p2m.plugin.rule_app;

import android.app.Activity;
import android.content.DialogInterface;

class UsageAccessDialogListener implements DialogInterface.OnClickListener {
    final UsageAccessActivity owner;
    final Activity activity;

    UsageAccessDialogListener(UsageAccessActivity owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        owner.openUsageAccessSettings(activity);
        dialog.dismiss();
        activity.finish();
        owner.p2mApi().finishedQueuedPluginActivity(activity.getIntent().getAction());
    }
}
