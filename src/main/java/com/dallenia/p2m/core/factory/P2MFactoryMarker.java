/*
 * Holds the shared log tag prefix that factory classes build their tags from.
 */
package com.dallenia.p2m.core.factory;

class P2MFactoryMarker {

    static final String TAG = "P2M";

}
