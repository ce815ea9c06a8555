// Stand-in for the GDPR dialog library's description of an ad network that needs consent.
package com.utils.internal;

public class GDPRNetwork
{
	private final String name;

	GDPRNetwork(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
