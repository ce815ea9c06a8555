/*
 * Builds the request packet for the actions service: one action object holding a fixed action name
 * and a timestamp is wrapped in a JSON array and passed to the shared packet preparer.
 */
package com.ixmeno.wifimapandreviews.bubbles;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.PacketsCommon;

import org.json.JSONArray;
import org.json.JSONObject;

/** генерация пакетов для actions сервиса
 */
public class PackectsActions
{
	
	public static JSONObject getGetActionsPacket(long nTs)
	{
		// Stays null if building fails, so callers get null instead of an exception.
		JSONObject oPacket = null;
		try
		{
			JSONObject oAction = new JSONObject();
			oAction.put("a", "wifi user actions");
			oAction.put("ts", nTs);
			
			JSONArray oActions = new JSONArray();
			oActions.put(oAction);
			oPacket = PacketsCommon.preparePacket(oActions);
		}
		catch(Exception e)
		{
			Log.printStackTrace(e);
		}
		
		return oPacket;
	}
}
