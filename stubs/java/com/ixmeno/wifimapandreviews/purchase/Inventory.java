// Stand-in for the Play in-app billing v3 helper's Inventory: the owned purchases and their
// details, as answered by the IabHelper stand-in.
package com.ixmeno.wifimapandreviews.purchase;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	private final Map<String, SkuDetails> details = new HashMap<>();
	private final Map<String, Purchase> purchases = new HashMap<>();

	void add(Purchase purchase, SkuDetails skuDetails)
	{
		purchases.put(purchase.getSku(), purchase);
		details.put(skuDetails.getSku(), skuDetails);
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return details.get(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return purchases.get(sku);
	}
}
