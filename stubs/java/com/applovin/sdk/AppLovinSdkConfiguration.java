// Stand-in for the AppLovin SDK's configuration handed to the initialisation callback.
package com.applovin.sdk;

public class AppLovinSdkConfiguration
{
	private final boolean consent;

	AppLovinSdkConfiguration(boolean consent)
	{
		this.consent = consent;
	}

	@Override
	public String toString()
	{
		return "AppLovinSdkConfiguration{consent=" + consent + "}";
	}
}
