package com.ixmeno.lib.exchange.base.common;

/**
 * Thrown when the application cannot be identified.
 */
public class IdentException extends Exception
{
	public IdentException(String sMessage)
	{
		super(sMessage);
	}
}
