/*
 * Builds the JSON request packets sent to the server and reads fields back from replies. Each
 * builder puts one message object, carrying an "a" action string plus its parameters, into a
 * JSONArray. Most hand that array to PacketsCommon.preparePacket for the envelope;
 * prepareGetMapPacket instead wraps each batch as {"messages": [...]} itself, and
 * preparePostFilePacket returns the bare array. Most builders print a failure and return null
 * instead of throwing.
 */
package com.ixmeno.wifimapandreviews.utils;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.PacketsCommon;
import com.ixmeno.lib.exchange.files.FileBase;
import com.ixmeno.wifimapandreviews.model.Network;
import com.ixmeno.wifimapandreviews.model.Point;
import com.ixmeno.wifimapandreviews.model.Review;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PacketsWifi
{
	/**
	 * Each flag is a distinct power of two, so callers combine them with bitwise OR into the
	 * nFlags that prepareGetMapPacket sends as "flags".
	 */
	public static final int	MAP_FLAG_NOT_EMPTY	= 4;
	public static final int	MAP_FLAG_PRIVATE	= 8;
	public static final int	MAP_FLAG_PUBLIC		= 16;
	public static final int	MAP_FLAG_DETAILED	= 2;
	
	public static final int	MAP_FLAG_ALL_TYPES	= 1;
	public static final int	MAP_FLAG_UNKNOWN	= 64;
	public static final int	MAP_FLAG_HALF		= 32;
	

	public static final int MAX_REVIEWS_IN_PACKET = 100;
	
	/**
	 * Upper bound on squares per map packet; a larger set is split over several packets.
	 */
	static final int MAX_SQUARE_IN_PACKET = 50;

	public static JSONObject[] prepareGetMapPacket(HashSet<String> aSquares, int nFlags)
	{
		JSONObject[] p_packets = null;
		try
		{
			// The square count is divided by 50 with integer division, plus one when a remainder
			// is left: 120 squares give 2 + 1 = 3 packets, 100 give 2, and an empty set gives an
			// empty array.
			int nNum = (int) Math.ceil(aSquares.size() / MAX_SQUARE_IN_PACKET)+(((int)Math.ceil(aSquares.size() / MAX_SQUARE_IN_PACKET))*MAX_SQUARE_IN_PACKET<aSquares.size()?1:0);
			p_packets = new JSONObject[nNum];
			int nPacketNum = 0;
			HashSet<String> aAskSet = new HashSet<String>();

			int nComplete = 0;
			for(String s_square:aSquares)
			{
				aAskSet.add(s_square);
				nComplete++;
				// A batch is closed when it reaches 50 squares or at the last square, so 120
				// squares split into 50, 50 and 20, filling exactly nNum slots.
				if((aAskSet.size()>=MAX_SQUARE_IN_PACKET)||nComplete==aSquares.size())
				{
					JSONObject oMessage0 = new JSONObject();
					{
						oMessage0.put("a", "map get");
						oMessage0.put("flags", nFlags);

						JSONArray   aMsgArr = new JSONArray(aAskSet);

						oMessage0.put("squares", aMsgArr);   //Array of squares
					}

					JSONArray messages = new JSONArray();
					messages.put(oMessage0);

					// Unlike the other builders, this envelope is built here and holds only the
					// messages array.
					p_packets[nPacketNum] = new JSONObject();
					p_packets[nPacketNum].put("messages", messages);
					
					// JSONArray copied the set's elements, so clearing lets the same set collect
					// the next batch.
					aAskSet.clear();
					nPacketNum++;		
				}
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			return null;
		}
		return p_packets;
	}

	/**
	 * Asks for a point's reviews, sending nTS as "ts" and nNum as "count"; the overload below
	 * sends the same message from a bare Point.NetID.
	 */
	public static JSONObject prepareGetReviewsPacket(Point oPoint, long nTS, int nNum)
	{
		JSONObject p_packet = null;

		try
		{
			JSONObject oMessage0 = new JSONObject();
			{
				oMessage0.put("a", "wifi reviews get");
				oMessage0.put("point", oPoint.oID.getJson());
				oMessage0.put("ts", nTS);
				oMessage0.put("count", nNum);
			}

			JSONArray messages = new JSONArray();
			messages.put(oMessage0);

			// Any exception, including a null point, leaves p_packet null.
			p_packet = PacketsCommon.preparePacket(messages);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return p_packet;
	}

	public static JSONObject prepareGetReviewsPacket(Point.NetID oNetID, long nTS, int nNum)
	{
		JSONObject p_packet = null;

		try
		{
			JSONObject oMessage0 = new JSONObject();
			{
				oMessage0.put("a", "wifi reviews get");
				oMessage0.put("point", oNetID.getJson());
				oMessage0.put("ts", nTS);
				oMessage0.put("count", nNum);
			}

			JSONArray messages = new JSONArray();
			messages.put(oMessage0);

			p_packet = PacketsCommon.preparePacket(messages);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return p_packet;
	}

	public static JSONObject prepareGetMyReviewPacket(Point.NetID oNetID)
	{
		JSONObject p_packet = null;

		try
		{
			JSONObject oMessage0 = new JSONObject();
			{
				oMessage0.put("a", "wifi my review get");
				oMessage0.put("point", oNetID.getJson());
			}

			JSONArray messages = new JSONArray();
			messages.put(oMessage0);

			p_packet = PacketsCommon.preparePacket(messages);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return p_packet;
	}

	public static JSONObject prepareGetPointProfilePacket(Point oPoint)
	{
		JSONObject p_packet = null;

		try
		{
			JSONObject oMessage0 = new JSONObject();
			{
				oMessage0.put("a", "wifi profile get");
				oMessage0.put("point", oPoint.oID.getJson());
			}

			JSONArray messages = new JSONArray();
			messages.put(oMessage0);

			p_packet = PacketsCommon.preparePacket(messages);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return p_packet;
	}

	public static JSONObject preparePostMyReviewPacket(Review oReview)
	{
		JSONObject p_packet = null;

		try
		{
			JSONObject oMessage0 = new JSONObject();
			{
				oMessage0.put("a", "wifi reviews add");
				oMessage0.put("review", oReview.getJson());
			}

			JSONArray messages = new JSONArray();
			messages.put(oMessage0);

			p_packet = PacketsCommon.preparePacket(messages);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return p_packet;
	}
	
	/**
	 * Returns only the messages array, without a preparePacket envelope, and logs it; after an
	 * exception it logs and returns null.
	 */
	public static JSONArray preparePostFilePacket(FileBase oFile)
	{
		JSONArray messages = null;
		
		try
		{
			JSONObject oMessage0 = new JSONObject();
			
			oMessage0.put("a", "file upload");
			oMessage0.put("type", oFile.getStringType());
			oMessage0.put("id", oFile.getKey());
			
			messages = new JSONArray();
			messages.put(oMessage0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		Log.i("TO SEND: "+ messages);
		return messages;
	}


	/**
	 * nNum is a zero-based index into the "messages" array. A null packet, bad JSON or an index
	 * with no entry gives null; nNum equal to the length makes getJSONObject throw, which is
	 * caught here.
	 */
	public static JSONObject getMessage(String sPacket, int nNum)
	{
		if (sPacket == null) return null;
		try
		{
			JSONArray   msgArr = new JSONObject(sPacket).getJSONArray("messages");
			if (msgArr.length()>=nNum)
				return msgArr.getJSONObject(nNum);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads client.uid from a reply; a missing client object or uid, a uid of length zero, or
	 * unparsable text all give null.
	 */
	public static String getClientUid(String sPacket)
	{
		try
		{
			JSONObject oClient = new JSONObject(sPacket).getJSONObject("client");

			if(oClient != null && oClient.has("uid"))
			{
				String sUID = oClient.getString("uid");
				if (sUID != null && sUID.length() > 0)
					return sUID;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Wraps one ssid and bssid pair as a single-element set for the set-based overload; a failing
	 * put is ignored, and the point is sent as far as it was filled.
	 */
	public static JSONObject prepareGetNetworksInfoPacket(String sSSID, String sBSSID)
	{
		HashSet<JSONObject> aAskSet = new HashSet<JSONObject>();
		JSONObject oPoint = new JSONObject();
		try
		{
			oPoint.put("ssid", sSSID);
			oPoint.put("bssid", sBSSID);
		}
		catch(Exception e1)
		{
		}

		aAskSet.add(oPoint);
		
		return prepareGetNetworksInfoPacket(aAskSet);
	}
	
	public static JSONObject prepareGetNetworksInfoPacket(HashSet<JSONObject> aAskSet)
	{
		try
		{
			JSONObject oMessage = new JSONObject();

			oMessage.put("a", "nets get");

			// Each set element becomes one entry of "nets"; JSONObject compares by identity, so
			// equal-looking points in the set are not merged.
			JSONArray   aNetList = new JSONArray(aAskSet);

			oMessage.put("nets", aNetList);

			JSONArray messages = new JSONArray();
			messages.put(oMessage);

			return PacketsCommon.preparePacket(messages);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Sends one network through the same path as a batch.
	 */
	public static JSONObject preparePostNetPacket(Network oNetwork)
	{
		HashSet<Network> aNets = new HashSet<Network>();
		aNets.add(oNetwork);
		
		return preparePostNetsPacket(aNets);
	}
	
	public static JSONObject preparePostNetsPacket(HashSet<Network> oNetworks)
	{
		JSONObject p_message = null;
		try
		{
			p_message = new JSONObject();
			p_message.put("a", "nets");

			JSONArray   messages = new JSONArray();

			for(Network oNetwork:oNetworks)
			{
				JSONObject  oMessage = oNetwork.getJson();
				messages.put(oMessage);
			}

			p_message.put("nets", messages);
			// The array is reused: after the per-network list is stored under "nets", it is
			// replaced by the outer array holding the single "nets" message.
			messages = new JSONArray();
			messages.put(p_message);

			p_message = PacketsCommon.preparePacket(messages);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}

		return p_message;
	}

	/**
	 * Unlike the other builders, a failure does not become null: preparePacket still receives the
	 * messages array, which is empty if the message was never added.
	 */
	public static JSONObject prepareSpeedPacket(String sSSID, String sBSSID, long nSpeed)
	{
		JSONArray   messages = new JSONArray();
		
		try
		{   
			JSONObject message = new JSONObject();
			JSONObject point = new JSONObject();
			{
				point.put("bssid", sBSSID);
				point.put("ssid", sSSID);
			}
			message.put("point", point);
			message.put("speed", nSpeed);
			message.put("a", "wifi speedtest");
			messages.put(message);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return PacketsCommon.preparePacket(messages);
	}

}
