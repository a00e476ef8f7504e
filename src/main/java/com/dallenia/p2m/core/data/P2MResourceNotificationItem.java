/*
 * One timestamped resource value, serialized as a long followed by the value object.
 */
package com.dallenia.p2m.core.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class P2MResourceNotificationItem implements Externalizable
{
	private static final long serialVersionUID = -3482202463850847721L;

	public long timestamp;
	public P2MValue value;

	@Override
	public void readExternal(ObjectInput objectInputStream) throws IOException, ClassNotFoundException
	{
		// Must mirror writeExternal: timestamp first, then value. A null value that was written
		// reads back as null.
		timestamp = objectInputStream.readLong();
		value = (P2MValue) objectInputStream.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput objectOutputStream) throws IOException
	{
		objectOutputStream.writeLong(timestamp);
		objectOutputStream.writeObject(value);
	}
}
