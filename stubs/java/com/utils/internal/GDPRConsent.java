// Stand-in for the GDPR dialog library's consent values.
package com.utils.internal;

public enum GDPRConsent
{
	UNKNOWN, NO_CONSENT, NON_PERSONAL_CONSENT_ONLY, PERSONAL_CONSENT, AUTOMATIC_PERSONAL_CONSENT;

	public boolean isPersonalConsent()
	{
		return this == PERSONAL_CONSENT;
	}

	public boolean isAutomaticConsent()
	{
		return this == AUTOMATIC_PERSONAL_CONSENT;
	}
}
