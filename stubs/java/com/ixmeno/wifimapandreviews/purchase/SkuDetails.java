// Stand-in for the Play in-app billing v3 helper's SkuDetails: the sku and its price string.
package com.ixmeno.wifimapandreviews.purchase;

public class SkuDetails
{
	private final String sku;
	private final String price;

	SkuDetails(String sku, String price)
	{
		this.sku = sku;
		this.price = price;
	}

	public String getSku()
	{
		return sku;
	}

	public String getPrice()
	{
		return price;
	}
}
