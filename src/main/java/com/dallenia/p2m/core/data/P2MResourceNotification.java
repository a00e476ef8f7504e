/*
 * Ordered list of timestamped resource values, serialized as one list object so that item order
 * survives the round trip.
 */
package com.dallenia.p2m.core.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public final class P2MResourceNotification implements Externalizable
{
	private static final long serialVersionUID = 4785446304780644651L;

	public final ArrayList<P2MResourceNotificationItem> items = new ArrayList<>();

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// The final list is cleared before items are added, so after reading it holds exactly the
		// items from the stream and nothing from before.
		List<P2MResourceNotificationItem> readObject = (List<P2MResourceNotificationItem>) in.readObject();
		items.clear();
		items.addAll(readObject);
	}

	@Override
	public void writeExternal(ObjectOutput objectOutput) throws IOException
	{
		objectOutput.writeObject(items);
	}
}
