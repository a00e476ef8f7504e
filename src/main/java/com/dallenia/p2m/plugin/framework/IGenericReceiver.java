package com.dallenia.p2m.plugin.framework;

import android.content.Context;
import android.content.Intent;

/**
 * A plugin's broadcast receiver; the intent's action is the plugin action.
 */
public interface IGenericReceiver<T extends AbstractPlugin> {

    void onReceive(Context context, Intent intent);
}
