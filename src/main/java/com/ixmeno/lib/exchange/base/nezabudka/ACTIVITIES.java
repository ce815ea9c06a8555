package com.ixmeno.lib.exchange.base.nezabudka;

/**
 * Screens named in "act.open" events.
 */
public enum ACTIVITIES
{
	ACT_PORTAL("portal"),
	ACT_MAP("map"),
	ACT_NETS("nets");

	private final String sName;

	ACTIVITIES(String sName)
	{
		this.sName = sName;
	}

	public String get()
	{
		return sName;
	}
}
