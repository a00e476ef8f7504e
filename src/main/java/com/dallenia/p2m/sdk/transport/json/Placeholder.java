/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.dallenia.p2m.sdk.transport.json;

@SuppressWarnings({"UnnecessaryInterfaceModifier", "UnusedDeclaration"})
class Placeholder {
}
