// Stand-in for the Play in-app billing v3 helper's Purchase: an item bought through the
// IabHelper stand-in (state 0 = purchased), with the developer payload given to the flow.
package com.ixmeno.wifimapandreviews.purchase;

public class Purchase
{
	private final String sku;
	private final String developerPayload;
	private final String token;

	Purchase(String sku, String developerPayload, String token)
	{
		this.sku = sku;
		this.developerPayload = developerPayload;
		this.token = token;
	}

	public String getSku()
	{
		return sku;
	}

	public String getDeveloperPayload()
	{
		return developerPayload;
	}

	public String getToken()
	{
		return token;
	}

	public int getPurchaseState()
	{
		return 0;
	}

	@Override
	public String toString()
	{
		return "PurchaseInfo(sku:" + sku + "):" + token;
	}
}
