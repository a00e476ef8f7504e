package com.dallenia.p2m.plugin.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * An in-process call into a plugin (IP2MApi.callPlugin).
 */
public interface IPluginCallback<T extends AbstractPlugin> {

    Bundle call(Context context, Intent intent);
}
