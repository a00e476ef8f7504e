package com.dallenia.p2m.sdk.core;

/**
 * Where observations and pending notifications are kept; each getStore() is one scoped store.
 */
public interface P2MObserveRegistry {

    /**
     * What a visitor tells the walk in ObserveStore.updateNotifyState: CONTINUE goes on, DONE stops
     * the walk, DONE_WITH_TYPE skips the rest of that observation type.
     */
    enum VisitorResult {
        CONTINUE, DONE, DONE_WITH_TYPE
    }

    ObserveStore getStore();
}
