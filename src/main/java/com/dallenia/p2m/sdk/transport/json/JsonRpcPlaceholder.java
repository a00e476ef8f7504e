/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.dallenia.p2m.sdk.transport.json;

class JsonRpcPlaceholder {

}
