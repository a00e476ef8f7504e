/*
 * Declares an empty package-private class with no members.
 */
package com.dallenia.p2m.core.factory;

class FactoryUtils {
}
