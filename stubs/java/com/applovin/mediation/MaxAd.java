// Stand-in for the AppLovin MAX loaded ad.
package com.applovin.mediation;

public class MaxAd
{
	private final String adUnitId;

	public MaxAd(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public String getNetworkName()
	{
		return "stand-in";
	}

	public MaxAdWaterfallInfo getWaterfall()
	{
		return new MaxAdWaterfallInfo();
	}

	@Override
	public String toString()
	{
		return "MaxAd{" + adUnitId + "}";
	}
}
