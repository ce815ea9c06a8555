// Stand-in for the AppLovin MAX waterfall of a loaded ad: no network answered here.
package com.applovin.mediation;

import java.util.Collections;
import java.util.List;

public class MaxAdWaterfallInfo
{
	public List<Object> getNetworkResponses()
	{
		return Collections.emptyList();
	}
}
