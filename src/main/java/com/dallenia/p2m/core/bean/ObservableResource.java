/*
 * Serializable record of one observation: the server id, the observed URI and the token are fixed
 * at construction, while the counter is the only mutable field. Each incCounter call raises the
 * counter by one, so a record built with counter 0 reads 3 after three calls.
 */
package com.dallenia.p2m.core.bean;

import com.dallenia.p2m.core.def.P2MUri;

import java.io.Serializable;

public final class ObservableResource implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String token;
	private final int serverId;
	private final P2MUri uri;
	private int counter;

	public ObservableResource(int serverId, P2MUri uri, String token, int counter)
	{
		this.serverId = serverId;
		this.uri = uri;
		this.token = token;
		this.counter = counter;
	}

	public int getCounter()
	{
		return counter;
	}

	public int getServerId()
	{
		return serverId;
	}

	public String getToken()
	{
		return token;
	}

	public P2MUri getUri()
	{
		return uri;
	}

	public void incCounter()
	{
		counter++;
	}
}
