// Stand-in for the GDPR dialog library's setup: the networks, whether "no consent" is offered,
// whether a choice is forced and how the region is judged.
package com.utils.internal;

import java.util.Arrays;
import java.util.List;

public class GDPRSetup
{
	private final List<GDPRNetwork> networks;
	private boolean allowNoConsent = true;
	private boolean forceSelection = false;
	private List<GDPRLocationCheck> locationChecks = Arrays.asList(GDPRLocationCheck.LOCALE, GDPRLocationCheck.TIMEZONE);

	public GDPRSetup(GDPRNetwork... networks)
	{
		this.networks = Arrays.asList(networks);
	}

	public GDPRSetup withAllowNoConsent(boolean allow)
	{
		allowNoConsent = allow;
		return this;
	}

	public GDPRSetup withForceSelection(boolean force)
	{
		forceSelection = force;
		return this;
	}

	public GDPRSetup withCheckRequestLocation(GDPRLocationCheck... checks)
	{
		locationChecks = Arrays.asList(checks);
		return this;
	}

	List<GDPRNetwork> getNetworks()
	{
		return networks;
	}

	boolean isAllowNoConsent()
	{
		return allowNoConsent;
	}

	boolean isForceSelection()
	{
		return forceSelection;
	}

	List<GDPRLocationCheck> getLocationChecks()
	{
		return locationChecks;
	}
}
