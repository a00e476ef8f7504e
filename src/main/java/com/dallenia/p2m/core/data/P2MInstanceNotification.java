/*
 * Serializable pairing of a timestamp with a whole instance value, written as a long followed by
 * the instance object.
 */
package com.dallenia.p2m.core.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class P2MInstanceNotification implements Externalizable
{
	private static final long serialVersionUID = -1817741559077085523L;

	public long timestamp;
	public P2MObjInstanceValue instance;

	@Override
	public void readExternal(ObjectInput objectInputStream) throws IOException, ClassNotFoundException
	{
		// Reads in the order writeExternal writes, timestamp then instance; changing either order
		// alone would misread the stream.
		timestamp = objectInputStream.readLong();
		instance = (P2MObjInstanceValue) objectInputStream.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput objectOutputStream) throws IOException
	{
		objectOutputStream.writeLong(timestamp);
		objectOutputStream.writeObject(instance);
	}
}
