/*
 * Immutable tag pairing an element type with a flag that tells a list value from a single one; the
 * NONE type marks an empty value.
 */
package com.dallenia.p2m.core.data;

import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.util.Objects;

public class P2MValueType
{
	private final P2MType type;
	private final boolean multi;

	public P2MValueType(P2MType type, boolean multi)
	{
		// Rejects a null type, so every tag names a type, including the empty one.
		Objects.requireNonNull(type);

		this.type = type;
		this.multi = multi;
	}

	public static P2MValueType forMulti(P2MType type)
	{
		return new P2MValueType(type, true);
	}

	public static P2MValueType forNone()
	{
		return forSingle(P2MType.NONE);
	}

	public static P2MValueType forSingle(P2MType type)
	{
		return new P2MValueType(type, false);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		P2MValueType that = (P2MValueType) obj;
		if (multi != that.multi) return false;
		// Both fields must match, and the enum is compared by identity.
		return type == that.type;
	}

	public P2MType getType()
	{
		return type;
	}

	@Override
	public int hashCode()
	{
		int result = type.hashCode();
		// Combines both fields with the usual multiplier of 31, so tags that are equal under
		// equals hash alike.
		result = 31 * result + (multi ? 1 : 0);
		return result;
	}

	public boolean isMultiType()
	{
		return multi;
	}

	public boolean isNone()
	{
		// Ignores the multi flag, so a multi tag of NONE also counts as none.
		return type == P2MType.NONE;
	}

	public boolean isSingleType()
	{
		return !multi;
	}

	public boolean isSingleType(P2MType singleType)
	{
		// Needs a single tag and a matching type, so a list of INTEGER fails
		// isSingleType(INTEGER).
		return !multi && type == singleType;
	}

	@Override
	public String toString()
	{
		return "P2MValueType{" +
			"singleType=" + type +
			", isMulti=" + multi +
			'}';
	}
}
