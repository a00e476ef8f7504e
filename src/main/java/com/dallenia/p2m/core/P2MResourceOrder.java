package com.dallenia.p2m.core;

/**
 * Sort order of one column of an {@link IP2MDbIndex}.
 */
public enum P2MResourceOrder
{
	ASCENDING, DESCENDING, UNSPECIFIED
}
