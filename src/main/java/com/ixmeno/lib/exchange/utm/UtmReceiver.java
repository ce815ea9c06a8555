/*
 * Reads the "referrer" extra from an incoming broadcast and URL-decodes it as UTF-8. It parses the
 * result into key/value pairs for Passport.setUTM and then pings the library; any failure is only
 * printed.
 */
package com.ixmeno.lib.exchange.utm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.ExchangeLib;
import com.ixmeno.lib.exchange.base.common.Passport;

import java.net.URLDecoder;
import java.util.HashMap;

public class UtmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent oIntent) {
		Bundle extras = oIntent.getExtras();
		if (extras != null) {
			for (String sKey : extras.keySet()) {  //referrer
				if (sKey.equals("referrer")) {
					try{
						String sRef = extras.getString(sKey);
						if (!TextUtils.isEmpty(sRef)) {
							Passport.setUTM(getValues(URLDecoder.decode(sRef, "UTF-8")));
							ExchangeLib.ping();
						}
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		}
	}

	private HashMap<String,String> getValues (String sStuff) {
		HashMap<String,String> oRes = new HashMap<>();
		String[] params = sStuff.split("&");
		for (String param : params) {
			int k = param.indexOf("=");
			// Each pair is split at its first '='. Parts without '=' or with an empty key are
			// dropped, and a repeated key keeps its last value: "a=1&b&=2&a=3" gives {a=3}.
			if (k > 0) {
				oRes.put(param.substring(0, k), param.substring(k + 1));
			}
		}
		return oRes;
	}

}
