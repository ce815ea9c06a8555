// Stand-in for the GDPR dialog library's result of the region check handed to the callback.
package com.utils.internal.helper;

import com.utils.internal.GDPRLocation;

public class GDPRPreperationData
{
	private final GDPRLocation location;

	public GDPRPreperationData(GDPRLocation location)
	{
		this.location = location;
	}

	public GDPRLocation getLocation()
	{
		return location;
	}
}
