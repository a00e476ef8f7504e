package com.dallenia.p2m.plugin.framework;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * A plugin's activity, hosted by the framework's generic activity, which passes itself as the
 * context. onCreate's overrides tell the host which other calls to forward.
 */
public interface IGenericActivity<T extends AbstractPlugin> {

    ActivityOverrides onCreate(Context context, Bundle savedInstanceState);

    void onStart(Context context);

    void onRestart(Context context);

    void onResume(Context context);

    void onPause(Context context);

    void onStop(Context context);

    void onDestroy(Context context);

    Dialog onCreateDialog(Context context, int id);

    void onActivityResult(Context context, int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults);

    void onBackPressed(Context context);
}
