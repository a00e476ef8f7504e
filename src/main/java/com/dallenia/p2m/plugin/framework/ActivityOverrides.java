package com.dallenia.p2m.plugin.framework;

/**
 * Which activity calls the host forwards to the plugin's activity. Flags: 1 onStart, 2 onRestart,
 * 4 onResume, 8 onPause, 16 onStop, 32 onDestroy, 64 onCreateDialog, 128 onBackPressed. Results
 * (onActivityResult, onRequestPermissionsResult) are forwarded for the listed request codes.
 */
public class ActivityOverrides {

    private int overrides;
    private int[] resultRequestCodes;

    public ActivityOverrides addOverride(int flag) {
        overrides |= flag;
        return this;
    }

    public boolean isOverriden(int flag) {
        return (overrides & flag) != 0;
    }

    public ActivityOverrides setResultRequestCodes(int[] requestCodes) {
        this.resultRequestCodes = requestCodes;
        return this;
    }

    public int[] getResultRequestCodes() {
        return resultRequestCodes;
    }
}
