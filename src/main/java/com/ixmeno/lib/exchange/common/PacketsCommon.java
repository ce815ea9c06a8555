/*
 * Builds outgoing JSON packets and reads messages from incoming ones. A packet is an object with a
 * client entry taken from the passport JSON, plus a messages array whose objects name their action
 * under a. The passport is created lazily and kept in ExchangeCommander.oPassport, so every
 * builder after the first reuses it.
 */
package com.ixmeno.lib.exchange.common;

import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.base.common.Passport;
import com.ixmeno.lib.exchange.files.ProtoFileBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PacketsCommon
{
	public static JSONArray preparePostFilePacket(ProtoFileBase oFile)
	{
		// Returns only the messages array, not a full packet; any exception, such as the key
		// lookup throwing, returns null after logging.
		JSONArray oMessages = null;
		try
		{
			JSONObject message = new JSONObject();
			message.put("a", "file upload");
			message.put("type", "file");
			message.put("id", oFile.getKey());

			oMessages = new JSONArray();
			oMessages.put(message);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Log.i("TO SEND: "+oMessages);
		return oMessages;
	}

	/**
	 * метод получения json - ответа с server
	 * @param sPacket - пакет в формате строки
	 * @return json
	 */
	public static JSONObject getMessage(String sPacket, int nNum)
	{
		JSONObject oLastMessage;
		try
		{
			JSONObject oJSONData = new JSONObject(sPacket);
			// Returns null for unparseable text, a missing or null messages entry, or an nNum past
			// the end; nNum 1 on a two-message array returns the second.
			if (!oJSONData.has("messages") || oJSONData.isNull("messages"))
				return null;

			JSONArray oMessages = oJSONData.getJSONArray("messages");
			if(oMessages.length() > nNum)
			{
				oLastMessage = oMessages.getJSONObject(nNum);
				return oLastMessage;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * метод подготовки пакета json, содержаего паспортные данные
	 *
	 * @return
	 */
	public static JSONObject preparePacket()
	{
		JSONObject oPacket = null;
		try
		{
			oPacket = new JSONObject();
			// If passport setup throws, the empty packet without a client entry is still returned.
			if (ExchangeCommander.oPassport == null)
				ExchangeCommander.oPassport = new Passport().init(ProtoBaseApplication.getContext());
			oPacket.put("client", ExchangeCommander.oPassport.getJson());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return oPacket;
	}

	/**
	 * метод создания пакета JSON с данными паспорта и переданным массивом сообщений
	 *
	 * @param oMessages - массив сообщений
	 * @return - JSONObject - пакет
	 */
	public static JSONObject preparePacket(JSONArray oMessages)
	{
		JSONObject oPacket = preparePacket();
		try
		{
			oPacket.put("messages", oMessages);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// A failed put returns null rather than a packet without messages.
			oPacket = null;
		}
		return oPacket;
	}

	/**
	 * метод получения пакета для запроса цертификата
	 *
	 * @return json - пакет
	 */
	protected static JSONObject preparePostCPacket()
	{
		// Called only to make sure the passport exists before getSign below; the packet it builds
		// is discarded.
		preparePacket();
		JSONObject oPacket = null;
		try
		{
			JSONObject message = new JSONObject();
			message.put("a", "cert");
			message.put("cert", ExchangeCommander.oPassport.getSign());

			JSONArray oMessages = new JSONArray();
			oMessages.put(message);
			oPacket = preparePacket(oMessages);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return oPacket;
	}

	/**
	 * метод получения пакета postPush
	 *
	 * @return
	 */
	public static JSONObject getPushTokenPostPacket(String sToken)
	{
		JSONObject packet = null;
		try
		{
			JSONObject message = new JSONObject();
			message.put("a", "reg push");
			message.put("token", sToken);

			JSONArray messages = new JSONArray();
			messages.put(message);

			packet = preparePacket(messages);

		}
		catch (Exception e)
		{
			Log.printStackTrace(e);
		}
		return packet;
	}
}
