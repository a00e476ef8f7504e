/*
 * Tagged value container: each instance holds a P2MValueType, which tells a single value from a
 * list and names the element type, together with the raw payload it describes. Constructors set
 * both at once. The as accessors check the tag before casting and throw IllegalArgumentException
 * on a mismatch, while getOrElse falls back only for the empty NONE value. Equality and hashing
 * look only at the payload and compare byte arrays by content. Serialization writes the payload
 * and then the type enum; reading rebuilds the multi flag from whether the payload is a List.
 */
package com.dallenia.p2m.core.data;

import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.util.Objects;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class P2MValue implements Externalizable
{
	private static final long serialVersionUID = 5655241060309521806L;

	/**
	 * The type of the resource.
	 */
	private P2MValueType type;

	/**
	 * The actual underlying value. Can be either a simple value
	 * (Boolean, Double, Integer, String, Date, byte[]) or a List<P2MValue>
	 */
	private Object value;

	/**
	 * Empty value: a NONE tag with a null payload, which isEmpty reports and getOrElse replaces
	 * with the fallback.
	 */
	public P2MValue()
	{
		type = P2MValueType.forNone();
		value = null;
	}

	public P2MValue(double value)
	{
		this.type = P2MValueType.forSingle(P2MType.FLOAT);
		this.value = value;
	}

	public P2MValue(int value)
	{
		this.type = P2MValueType.forSingle(P2MType.INTEGER);
		this.value = value;
	}

	public P2MValue(String value)
	{
		Objects.requireNonNull(value);
		this.type = P2MValueType.forSingle(P2MType.STRING);
		this.value = value;
	}

	public P2MValue(Date value)
	{
		Objects.requireNonNull(value);
		this.type = P2MValueType.forSingle(P2MType.TIME);
		this.value = value;
	}

	/**
	 * Every non-null element must share the declared type, and any nested list throws. Null
	 * elements skip the check and are kept.
	 */
	public P2MValue(List<P2MValue> value, P2MType type)
	{
		Objects.requireNonNull(value);
		Objects.requireNonNull(type);

		for (P2MValue v : value)
		{
			if (v != null)
			{
				if (v.isMulti())
				{
					throw new IllegalArgumentException("Nested multi types not allowed");
				}
				if (!v.getType().equals(type))
				{
					throw new IllegalArgumentException("Element's type " + v.getType() + " does not match declared type " + type);
				}
			}
		}

		// The list is stored as given, not copied, so later changes to it show through asList.
		this.type = P2MValueType.forMulti(type);
		this.value = value;
	}

	public P2MValue(boolean value)
	{
		this.type = P2MValueType.forSingle(P2MType.BOOLEAN);
		this.value = value;
	}

	public P2MValue(byte[] value)
	{
		Objects.requireNonNull(value);
		this.type = P2MValueType.forSingle(P2MType.OPAQUE);
		this.value = value;
	}

	public boolean asBoolean()
	{
		if (!type.isSingleType(P2MType.BOOLEAN))
		{
			throw new IllegalArgumentException("P2MValue is not P2MType.BOOLEAN");
		}

		return (boolean) value;
	}

	public Date asDate()
	{
		if (!type.isSingleType(P2MType.TIME))
		{
			throw new IllegalArgumentException("P2MValue is not P2MType.TIME");
		}

		return (Date) value;
	}

	public double asDouble()
	{
		if (!type.isSingleType(P2MType.FLOAT))
		{
			throw new IllegalArgumentException("P2MValue is not P2MType.FLOAT");
		}

		return (double) value;
	}

	public int asInteger()
	{
		if (!type.isSingleType(P2MType.INTEGER))
		{
			throw new IllegalArgumentException("P2MValue is not P2MType.INTEGER");
		}

		return (int) value;
	}

	@SuppressWarnings("unchecked")
	public List<P2MValue> asList()
	{
		if (!type.isMultiType())
		{
			throw new IllegalArgumentException("P2MValue is not multi type");
		}

		// Any list passes this check whatever its element type; callers that need a particular
		// element type compare getType first.
		return (List<P2MValue>) value;
	}

	public byte[] asOpaque()
	{
		if (!type.isSingleType(P2MType.OPAQUE))
		{
			throw new IllegalArgumentException("P2MValue is not P2MType.OPAQUE");
		}

		return (byte[]) value;
	}

	public String asString()
	{
		if (!type.isSingleType(P2MType.STRING))
		{
			throw new IllegalArgumentException("P2MValue is not P2MType.STRING");
		}

		return (String) value;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Compares payloads only, not tags. An INTEGER 1 differs from a FLOAT 1.0 because Integer
		// and Double are unequal, and two empty values are equal.
		if (!(obj instanceof P2MValue))
		{
			return false;
		}

		P2MValue that = (P2MValue) obj;

		// Arrays do not compare by content in equals, so byte payloads are compared element by
		// element here.
		if (this.value instanceof byte[] && that.value instanceof byte[])
		{
			return Arrays.equals((byte[]) this.value, (byte[]) that.value);
		}
		return Objects.equals(this.value, that.value);
	}

	/**
	 * Get the underlying value. If the value is empty then return orElse
	 */
	public double getOrElse(double orElse)
	{
		// Only NONE triggers the fallback; for example, getOrElse(0.0) on an INTEGER value still
		// throws from asDouble.
		return isEmpty() ? orElse : asDouble();
	}

	/**
	 * Get the underlying value. If the value is empty then return orElse
	 */
	public int getOrElse(int orElse)
	{
		return isEmpty() ? orElse : asInteger();
	}

	/**
	 * Get the underlying value. If the value is empty then return orElse
	 */
	public String getOrElse(String orElse)
	{
		return isEmpty() ? orElse : asString();
	}

	/**
	 * Get the underlying value. If the value is empty then return orElse
	 */
	public Date getOrElse(Date orElse)
	{
		return isEmpty() ? orElse : asDate();
	}

	/**
	 * Get the underlying value. If the value is empty then return orElse
	 */
	public List<P2MValue> getOrElse(List<P2MValue> orElse)
	{
		return isEmpty() ? orElse : asList();
	}

	/**
	 * Get the underlying value. If the value is empty then return orElse
	 */
	public boolean getOrElse(boolean orElse)
	{
		return isEmpty() ? orElse : asBoolean();
	}

	/**
	 * Get the underlying value. If the value is empty then return orElse
	 */
	public byte[] getOrElse(byte[] orElse)
	{
		return isEmpty() ? orElse : asOpaque();
	}

	public P2MType getType()
	{
		return type.getType();
	}

	@Override
	public int hashCode()
	{
		// Mirrors equals: byte payloads hash by content, so equal arrays give equal hash codes.
		return this.value instanceof byte[] ? Arrays.hashCode((byte[]) this.value) : Objects.hashCode(this.value);
	}

	public boolean isBoolean()
	{
		return type.isSingleType(P2MType.BOOLEAN);
	}

	public boolean isDate()
	{
		return type.isSingleType(P2MType.TIME);
	}

	public boolean isDouble()
	{
		return type.isSingleType(P2MType.FLOAT);
	}

	public boolean isEmpty()
	{
		return type.isNone();
	}

	public boolean isInteger()
	{
		return type.isSingleType(P2MType.INTEGER);
	}

	public boolean isMulti()
	{
		return type.isMultiType();
	}

	public boolean isOpaque()
	{
		return type.isSingleType(P2MType.OPAQUE);
	}

	public boolean isString()
	{
		return type.isSingleType(P2MType.STRING);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// Reads in writeExternal's order, payload then type. The multi flag is not stored; it is
		// taken from whether the payload is a List.
		this.value = in.readObject();
		P2MType p2mtype = (P2MType) in.readObject();
		boolean isMulti = this.value instanceof List;
		// An empty value comes back as a single NONE tag, because its null payload is not a List.
		type = new P2MValueType(p2mtype, isMulti);
	}

	@Override
	public String toString()
	{
		return Objects.toString(value);
	}

	@Override
	public void writeExternal(ObjectOutput objectOutput) throws IOException
	{
		// Writes only the element type, not the multi flag; readExternal depends on this order.
		objectOutput.writeObject(this.value);
		objectOutput.writeObject(this.type.getType());
	}
}
