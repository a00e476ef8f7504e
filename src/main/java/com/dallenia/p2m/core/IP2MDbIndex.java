package com.dallenia.p2m.core;

import android.util.Pair;

import com.dallenia.p2m.core.def.IP2MResourceDesc;

import java.util.List;

/**
 * One database index over an object's table: either raw SQL or a list of (resource, order) columns.
 */
public interface IP2MDbIndex
{
	public int getId();

	public List<Pair<IP2MResourceDesc, P2MResourceOrder>> getIndexedResources();

	public String getRawSQL();

	public boolean isUnique();
}
