/*
 * Answers single-resource reads for the Application Info object by mapping the resource id to an
 * AppInfoPlugin getter and wrapping the result with a 205 Content status. List-valued ids 3 and 4
 * become one multi-value of string elements.
 */
package com.dallenia.p2m.plugin.P2MApInfo;

import com.dallenia.p2m.core.bean.ReadResult;
import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.core.factory.P2MDefaultResourceOperations;

import java.util.List;

/**
 * Resource operations implementation for the read-only resources {0,1,2,3,4,10}.
 */
class AppInfoResourceOperations extends P2MDefaultResourceOperations {
    final AppInfoPlugin plugin;

    AppInfoResourceOperations(AppInfoPlugin plugin) {
        this.plugin = plugin;
    }


    @Override
    public ReadResult<P2MValue> onRead(P2MUri uri) {
        P2MValue value;
        // The id is read once and compared against AppInfoPlugin's constants.
        int resId = uri.getResourceId();

        if (AppInfoPlugin.RES_NAME == resId) {
            value = new P2MValue(plugin.getAppName());
        }
        else if (AppInfoPlugin.RES_VERSION == resId) {
            value = new P2MValue(plugin.getAppVersion());
        }
        else if (AppInfoPlugin.RES_SDK_VERSION == resId) {
            value = new P2MValue(plugin.getSdkVersion());
        }
        else if (AppInfoPlugin.RES_LIBS == resId) {
            // Each plugin name becomes one element, so the multi-value holds as many entries as
            // the list returned by getPluginNames.
            List<P2MValue> stringList = AppInfoPlugin.toP2MValues(plugin.getPluginNames());
            value = new P2MValue(stringList, P2MType.STRING);
        }
        else if (AppInfoPlugin.RES_LIBS_VERSION == resId) {
            List<P2MValue> stringList = AppInfoPlugin.toP2MValues(plugin.getPluginVersions());
            value = new P2MValue(stringList, P2MType.STRING);
        }
        else if (AppInfoPlugin.RES_APPLICATION_ID == resId) {
            value = new P2MValue(plugin.getClientPackageName());
        }
        else {
            // Any other resource is not handled here.
            plugin.pluginLog().w("AppInfo","Unhandled read! Resource ID: " + resId);
            return new ReadResult<>(P2MError.P2M_500_INTERNAL_SERVER_ERROR);
        }
        return new ReadResult<>(P2MError.P2M_205_CONTENT, value);
    }
}
