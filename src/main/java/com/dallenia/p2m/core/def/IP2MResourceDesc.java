package com.dallenia.p2m.core.def;

/**
 * Description of one resource: id, name, type and access flags.
 */
public interface IP2MResourceDesc
{
	public int getId();

	public String getName();

	public P2MType getType();

	public boolean isMulti();

	public boolean isReadable();

	public boolean isWritable();

	public boolean isExecutable();

	public boolean supportsAtomic();
}
