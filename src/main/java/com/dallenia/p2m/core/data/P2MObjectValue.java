/*
 * Holds the instance values of one object keyed by instance id, serialized as a single map. Each
 * nested instance value is written through its own writeExternal.
 */
package com.dallenia.p2m.core.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

public final class P2MObjectValue implements Externalizable
{

	public final HashMap<Integer, P2MObjInstanceValue> instances = new HashMap<>();

	@Override
	public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException
	{
		// Clears the final map before copying in the entries read, so reading replaces existing
		// instances rather than merging with them.
		Map<Integer, P2MObjInstanceValue> readObject = (Map<Integer, P2MObjInstanceValue>) objectInput.readObject();
		instances.clear();
		instances.putAll(readObject);
	}

	@Override
	public void writeExternal(ObjectOutput objectOutput) throws IOException
	{
		objectOutput.writeObject(instances);
	}
}
