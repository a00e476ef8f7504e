package com.dallenia.p2m.plugin.rule_app.usage;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

/**
 * Usage-access checks. Usage access exists from LOLLIPOP on; callers check the level first.
 */
public final class UsageHelper {

    private UsageHelper() {
    }

    /**
     * True when the user has switched on usage access for this application in the settings.
     */
    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
}
