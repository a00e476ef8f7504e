/*
 * Declares no members; Option itself provides the of and none factory methods.
 */
package com.dallenia.p2m.sdk.optional;

class OptionFactory {
}
