package com.ixmeno.lib.exchange.files;

/**
 * Base of the exchanged files: the server key.
 */
public class ProtoFileBase
{
	protected String sKey;

	public String getKey()
	{
		return sKey;
	}
}
