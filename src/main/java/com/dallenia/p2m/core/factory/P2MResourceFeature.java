package com.dallenia.p2m.core.factory;

/**
 * Each value maps to a fixed set of descriptor flags in P2MResourceFactory.
 */
enum P2MResourceFeature {
    READ_ONLY, WRITE_ONLY, READ_WRITE, READ_WRITE_ATOMIC, EXEC
}
