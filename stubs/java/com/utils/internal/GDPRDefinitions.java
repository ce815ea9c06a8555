// Stand-in for the GDPR dialog library's list of known ad networks.
package com.utils.internal;

public class GDPRDefinitions
{
	public static final GDPRNetwork IRONSOURCE = new GDPRNetwork("ironSource");
	public static final GDPRNetwork UNITY_ADS = new GDPRNetwork("Unity Ads");
	public static final GDPRNetwork APPLOVIN = new GDPRNetwork("AppLovin");
}
