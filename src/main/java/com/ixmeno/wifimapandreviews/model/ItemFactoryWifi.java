/*
 * Defines Wi-Fi item type codes from base 200 and rebuilds a Review or Point from a saved Bundle
 * by its i_eType value, returning null for any other code.
 */
package com.ixmeno.wifimapandreviews.model;

import android.os.Bundle;

public class ItemFactoryWifi {
	static private final int IT_WIFI_BASE = 200;
	static public final int IT_WIFI_REVIEW = IT_WIFI_BASE + 1;
	static public final int IT_WIFI_POINT = IT_WIFI_BASE + 2;
	
	static public Item create(Bundle oBundle) {
		int eType = oBundle.getInt("i_eType");
		switch (eType) {
			case IT_WIFI_REVIEW:
				return new Review(oBundle);
			case IT_WIFI_POINT:
				return new Point(oBundle);
			default: 
		}
		return null;
	}
}
