// Stand-in for the AppLovin SDK's privacy settings: the user's consent as last set.
package com.applovin.sdk;

public class AppLovinPrivacySettings
{
	private static volatile boolean userConsent = false;

	public static void setHasUserConsent(boolean hasConsent)
	{
		userConsent = hasConsent;
	}

	static boolean hasUserConsent()
	{
		return userConsent;
	}
}
