/*
 * Holds one instance's resource values keyed by resource id, and serializes them as a single map
 * object.
 */
package com.dallenia.p2m.core.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

public final class P2MObjInstanceValue implements Externalizable
{
	private static final long serialVersionUID = 5827717804427313972L;

	public final HashMap<Integer, P2MValue> resources = new HashMap<>();

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// Unchecked cast: a map with other key or value types is not caught here and only fails
		// later, when entries are used.
		Map<Integer, P2MValue> readObject = (Map<Integer, P2MValue>) in.readObject();
		// The field is final, so reading clears and refills it; this replaces any entries already
		// present instead of merging with them.
		resources.clear();
		resources.putAll(readObject);
	}

	@Override
	public void writeExternal(ObjectOutput objectOutput) throws IOException
	{
		objectOutput.writeObject(resources);
	}

}
