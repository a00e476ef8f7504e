/*
 * Exercises ClientApiDbImpl, the storage API plugins use, through writeToStorage, readFromStorage
 * and deleteFromStorage, after P2MSDK.init has set up the core it is built from. Each test uses
 * its own negative first argument, so its keys stay apart from the other tests' rows in the shared
 * database. The cases cover multi-value keys with their deletion and recreation, single values
 * read back as last written, and a typed resource that keeps its value when given one of the wrong
 * type.
 */
package com.dallenia.p2m.sdk.plugin.framework.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dallenia.p2m.core.data.P2MValue;
import com.dallenia.p2m.core.data.P2MValueType;
import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.plugin.framework.AbstractPlugin;
import com.dallenia.p2m.plugin.framework.IP2MApi;
import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.core.P2MCore;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The plugins' storage on SQLite: key-value rows and object tables. */
@RunWith(RobolectricTestRunner.class)
public class ClientApiDbImplTest {

    private static IP2MApi api() {
        Context context = RuntimeEnvironment.getApplication();
        P2MSDK.init(context, Collections.<AbstractPlugin>emptyList(), "app", "1");
        return ClientApiDbImpl.getInstance(context, P2MCore.getInstance(context));
    }

    @Test
    public void multiValueKeysRoundTripAndTheirDeleteDropsTheTable() {
        IP2MApi api = api();
        // The first element contains a semicolon, so the round trip also checks that element
        // boundaries survive that character.
        P2MValueType multi = P2MValueType.forMulti(P2MType.STRING);
        P2MValue list = new P2MValue(Arrays.asList(new P2MValue("a;b"), new P2MValue("c")), P2MType.STRING);

        assertTrue(api.writeToStorage(-7, "k", list));
        assertEquals(list.asList(), api.readFromStorage(-7, "k", multi).asList());

        // Deleting the multi-value key returns true the first time; after that a read gives an
        // empty list, and a second delete returns false because nothing is left to drop.
        assertTrue(api.deleteFromStorage(-7, "k", true));
        assertTrue(api.readFromStorage(-7, "k", multi).asList().isEmpty());
        assertFalse(api.deleteFromStorage(-7, "k", true));

        // the dropped table is made again by the next write
        assertTrue(api.writeToStorage(-7, "k", new P2MValue("d")));
        assertEquals("d", api.readFromStorage(-7, "k", P2MValueType.forSingle(P2MType.STRING)).asString());
    }

    @Test
    public void keyValuesReadBackAsLastWritten() {
        IP2MApi api = api();

        // 0.1 has no exact binary form, so the zero delta checks that the double reads back with
        // no loss at all.
        assertTrue(api.writeToStorage(-8, "f", new P2MValue(0.1)));
        assertEquals(0.1, api.readFromStorage(-8, "f", P2MValueType.forSingle(P2MType.FLOAT)).asDouble(), 0.0);

        assertTrue(api.writeToStorage(-9, "k", new P2MValue(Arrays.asList(new P2MValue("a"), new P2MValue("b")), P2MType.STRING)));
        // The second write replaces the list, and its null element must come back as null in the
        // same place rather than being dropped.
        assertTrue(api.writeToStorage(-9, "k", new P2MValue(Arrays.asList(new P2MValue("a"), null), P2MType.STRING)));
        assertEquals(Arrays.asList(new P2MValue("a"), null), api.readFromStorage(-9, "k", P2MValueType.forMulti(P2MType.STRING)).asList());
    }

    @Test
    public void aValueOfTheWrongTypeLeavesTheStoredResourceAsItWas() {
        IP2MApi api = api();

        // security instance 0, resource 10: the server id, an integer
        assertFalse(api.writeToStorage(0, 0, 10, new P2MValue("x")));
        assertEquals(10, api.readFromStorage(0, 0, 10).asInteger());
    }
}
