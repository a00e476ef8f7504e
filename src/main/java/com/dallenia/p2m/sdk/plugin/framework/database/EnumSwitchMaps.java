/*
 * Holds two lookup tables, indexed by enum ordinal, that turn each constant of P2MResourceOrder
 * and P2MType into a fixed case number. Both tables are sized from values().length when the class
 * loads, so their length matches the number of constants the enums have at run time.
 */
package com.dallenia.p2m.sdk.plugin.framework.database;

import com.dallenia.p2m.core.P2MResourceOrder;
import com.dallenia.p2m.core.def.P2MType;

class EnumSwitchMaps
{
    static final int[] $SwitchMap$com$dallenia$p2m$core$P2MResourceOrder = new int[P2MResourceOrder.values().length];
    static final int[] $SwitchMap$com$dallenia$p2m$core$def$P2MType;

    static
    {
        // Each store sits in its own try block. A constant missing at run time throws
        // NoSuchFieldError, which is caught and ignored, so only that slot stays 0 and class setup
        // still finishes.
        try
        {
            $SwitchMap$com$dallenia$p2m$core$P2MResourceOrder[P2MResourceOrder.ASCENDING.ordinal()] = 1;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$dallenia$p2m$core$P2MResourceOrder[P2MResourceOrder.DESCENDING.ordinal()] = 2;
        }
        catch (NoSuchFieldError e)
        {
        }
        // Numbers run from 1 to 7 in the order BOOLEAN to NONE, and any constant not listed keeps
        // 0. For example, if INTEGER has ordinal 4, slot 4 holds 2.
        $SwitchMap$com$dallenia$p2m$core$def$P2MType = new int[P2MType.values().length];
        try
        {
            $SwitchMap$com$dallenia$p2m$core$def$P2MType[P2MType.BOOLEAN.ordinal()] = 1;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$dallenia$p2m$core$def$P2MType[P2MType.INTEGER.ordinal()] = 2;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$dallenia$p2m$core$def$P2MType[P2MType.TIME.ordinal()] = 3;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$dallenia$p2m$core$def$P2MType[P2MType.FLOAT.ordinal()] = 4;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$dallenia$p2m$core$def$P2MType[P2MType.OPAQUE.ordinal()] = 5;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$dallenia$p2m$core$def$P2MType[P2MType.STRING.ordinal()] = 6;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$dallenia$p2m$core$def$P2MType[P2MType.NONE.ordinal()] = 7;
        }
        catch (NoSuchFieldError e)
        {
        }
    }
    
}
