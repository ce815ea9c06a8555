/*
 * Holds an HTTP status code and the raw response body, and pulls out the messages array or
 * messages by their a action. Negative constants report failures that have no HTTP status, and
 * only status 200 counts as success.
 */
package com.ixmeno.lib.exchange.common;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Response
{
	protected int nResponceCode;
	protected String sAnswer;
	public boolean serverError = false;
	/**
	 * Negative, so they never equal an HTTP status.
	 */
	public final static int NO_NETWORK = -1;
	public static final int NO_SERVER = -2;
	public static final int EXCHANGE_ERROR = -3;
	public static final int TIMEOUT = -4;

	public Response()
	{}

	public Response(int nCode, String sAnswer)
	{
		this.nResponceCode = nCode;
		this.sAnswer = sAnswer;
	}

	public int getResponceCode()
	{
		return nResponceCode;
	}

	public String getAnswer()
	{
		return sAnswer;
	}

	public boolean isResponceCodeOk()
	{
		return (nResponceCode == 200);
	}

	public JSONArray getMessages()
	{
		// Returns an empty array for a null body or invalid JSON, but null when valid JSON has no
		// messages entry or holds null there.
		if (sAnswer == null)
			return new JSONArray();
		try
		{
			JSONObject message = new JSONObject(sAnswer);
			if (message.has("messages") && !message.isNull("messages"))
				return message.getJSONArray("messages");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return new JSONArray();
		}
		return null;
	}

	/**
	 * Возвращает JSONArray, содержащий сообщения с действием sAction
	 *
	 * @param sAction
	 *            искомое действие
	 * @return JSONArray, содержащий сообщения с действием sAction
	 */
	public JSONArray getMessages(String sAction)
	{
		JSONArray out = new JSONArray();

		try
		{
			if (!TextUtils.isEmpty(sAnswer))
			{
				JSONObject obj = new JSONObject(sAnswer);
				if (obj.has("messages") && !obj.isNull("messages"))
				{
					JSONArray msgs = obj.getJSONArray("messages");

					for (int i = 0; i < msgs.length(); i++)
					{
						JSONObject jo = msgs.optJSONObject(i);
						// Entries that are not objects are skipped; matches keep their order, and
						// no match gives an empty array.
						if (jo != null && sAction.equals(jo.optString("a")))
							out.put(jo);
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * Accepts null: a null response counts as not OK.
	 */
	public static boolean isResponceCodeOk(Response oResp)
	{
		return oResp != null && oResp.isResponceCodeOk();
	}

	/**
	 * метод получения сообщения из пакета с заданным типом
	 *
	 * @param oResp
	 *            пакет - ответ server
	 * @param sMessageType
	 *            тип запрашиваемого сообщения
	 * @return
	 */
	public static JSONObject getMessage(Response oResp, String sMessageType)
	{
		// oResp must be non-null; unlike the instance method, this returns only the first match,
		// or null.
		JSONArray messages = oResp.getMessages();
		if (messages != null)
			for (int i = 0; i < messages.length(); i++)
			{
				JSONObject message = messages.optJSONObject(i);
				if (message != null && sMessageType.equals(message.optString("a")))
					return message;
			}

		return null;
	}
}
