// Stand-in for the GDPR dialog library's ways of judging the region.
package com.utils.internal;

public enum GDPRLocationCheck
{
	INTERNET, LOCALE, TIMEZONE
}
