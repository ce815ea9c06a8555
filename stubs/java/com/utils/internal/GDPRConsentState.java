// Stand-in for the GDPR dialog library's consent state: the consent given and the region judged.
package com.utils.internal;

public class GDPRConsentState
{
	private final GDPRConsent consent;
	private final GDPRLocation location;

	GDPRConsentState(GDPRConsent consent, GDPRLocation location)
	{
		this.consent = consent;
		this.location = location;
	}

	public GDPRConsent getConsent()
	{
		return consent;
	}

	public GDPRLocation getLocation()
	{
		return location;
	}
}
