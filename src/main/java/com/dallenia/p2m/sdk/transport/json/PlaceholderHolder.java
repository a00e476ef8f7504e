/*
 * Declares an empty package-private class with no members.
 */
package com.dallenia.p2m.sdk.transport.json;

class PlaceholderHolder {

}
