/*
 * Looks up a single network record, preferring the server's answer over the local cache. Also
 * saves a network locally before posting it to the server.
 */
package com.ixmeno.wifimapandreviews.manage;

import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Response;
import com.ixmeno.wifimapandreviews.db.DbNetworkCache;
import com.ixmeno.wifimapandreviews.model.Network;
import com.ixmeno.wifimapandreviews.utils.PacketsWifi;
import com.ixmeno.wifimapandreviews.utils.SettingsWifi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {

	public static Network getNetwork(String sNetSSID, String sNetBSSID)
	{
		Network oRes = null;
		// Cache and comparison key: the SSID and BSSID joined by a colon.
		String sNetKey = sNetSSID + ":" + sNetBSSID;
		
		DbNetworkCache oDb = DbNetworkCache.getInstance(ProtoBaseApplication.getContext());
		// The cached record is the result whenever the server request or its reply fails, and it
		// may be null.
		oRes = oDb.readNetwork(sNetKey);
		
		Response oResponse = ConnectionUnit.sendPacket(SettingsWifi.SRV_WIFI, PacketsWifi.prepareGetNetworksInfoPacket(sNetSSID, sNetBSSID));
		if (Response.isResponceCodeOk(oResponse))
		{
			final String sAnswer = oResponse.getAnswer();
			final JSONObject oJsonAnswer = PacketsWifi.getMessage(sAnswer, 0);
			if ((oJsonAnswer != null) && (!oJsonAnswer.has("error")) && (!oJsonAnswer.isNull("nets")))
			{
				try
				{
					final JSONArray oJsonNets = oJsonAnswer.getJSONArray("nets");
					for (int k = 0; k < oJsonNets.length(); k++)
					{
						// Every network in the reply is cached, not only the requested one, and
						// the one with the matching key replaces the result. If parsing fails
						// partway, the entries before the failure stay cached.
						Network oNet = Network.fromJson(oJsonNets.getJSONObject(k));
						oDb.insertNetwork(oNet);
						if (oNet.getKey().equals(sNetKey)) oRes = oNet;
					}
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
				
		}
		return oRes;
	}
	
	public static void saveAndSendNetwork(Network oNet) {
		if (oNet != null)
		{
			DbNetworkCache oDb = DbNetworkCache.getInstance(ProtoBaseApplication.getContext());
			// Stored locally first, so the network is kept even when sending fails.
			oDb.insertNetwork(oNet);
			Response oResponse = ConnectionUnit.sendPacket(SettingsWifi.SRV_WIFI, PacketsWifi.preparePostNetPacket(oNet));
			if (Response.isResponceCodeOk(oResponse))
			{
				final String sAnswer = oResponse.getAnswer();
				final JSONObject oJson = PacketsWifi.getMessage(sAnswer, 0);
				if ((oJson != null) && (!oJson.has("error")))
				{
					// Only an ok reply without an error clears the update flag, and the record is
					// saved again to keep that change.
					oNet.setUpdate(false);
					oDb.insertNetwork(oNet);
				}
			}
		}
	}

}
