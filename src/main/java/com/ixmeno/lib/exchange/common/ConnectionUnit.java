package com.ixmeno.lib.exchange.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.base.common.Passport;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTP transport of the exchange layer. A packet is one JSON object POSTed (UTF-8) to the server
 * address; the reply is the HTTP status plus the body. A "client" object in a reply is handed to
 * Passport.setClient. Every URL goes through Servers.local.
 */
public class ConnectionUnit
{
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	/**
	 * How long a failed server counts as timed out.
	 */
	private static final long TIMEOUT_MEMORY = 60 * 1000;

	private static final Map<String, Long> oFailed = new ConcurrentHashMap<>();

	public static class URLInfo
	{
		public int code;
		public int size;
	}

	private static HttpURLConnection open(String sUrl, int nConnect, int nRead, Proxy oProxy) throws IOException
	{
		URL oUrl = new URL(Servers.local(sUrl));
		HttpURLConnection oConn = (HttpURLConnection) (oProxy == null ? oUrl.openConnection() : oUrl.openConnection(oProxy));
		oConn.setConnectTimeout(nConnect);
		oConn.setReadTimeout(nRead);
		return oConn;
	}

	private static String readAll(InputStream oIS) throws IOException
	{
		if (oIS == null) return null;
		try (InputStream is = oIS)
		{
			ByteArrayOutputStream oOut = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0)
				oOut.write(buf, 0, n);
			return new String(oOut.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	private static Response finish(String sServer, HttpURLConnection oConn) throws IOException
	{
		int nCode = oConn.getResponseCode();
		String sAnswer = readAll(nCode >= 400 ? oConn.getErrorStream() : oConn.getInputStream());
		oFailed.remove(sServer);
		Log.d("<- " + nCode + " " + sAnswer);
		if (nCode == 200 && !TextUtils.isEmpty(sAnswer))
		{
			try
			{
				JSONObject oAnswer = new JSONObject(sAnswer);
				if (oAnswer.optJSONObject("client") != null)
					Passport.setClient(oAnswer.optJSONObject("client"));
			}
			catch (Exception e)
			{
				Log.d("answer is not a JSON object");
			}
		}
		return new Response(nCode, sAnswer);
	}

	private static Response fail(String sServer, Exception e)
	{
		Log.e("exchange with " + sServer + " failed: " + e);
		oFailed.put(sServer, Dates.getTimeNow());
		int nCode = Response.EXCHANGE_ERROR;
		if (e instanceof SocketTimeoutException) nCode = Response.TIMEOUT;
		else if (e instanceof UnknownHostException || e instanceof java.net.ConnectException) nCode = Response.NO_SERVER;
		return new Response(nCode, null);
	}

	/**
	 * Sends one packet; never null. A null packet gives EXCHANGE_ERROR without a request.
	 */
	public static Response sendPacket(Servers oServer, JSONObject oPacket)
	{
		if (oServer == null || oPacket == null)
			return new Response(Response.EXCHANGE_ERROR, null);
		String sServer = oServer.get();
		HttpURLConnection oConn = null;
		try
		{
			byte[] body = oPacket.toString().getBytes(StandardCharsets.UTF_8);
			Log.d("-> " + sServer + " " + oPacket);
			oConn = open(sServer, CONNECT_TIMEOUT, READ_TIMEOUT, null);
			oConn.setRequestMethod("POST");
			oConn.setDoOutput(true);
			oConn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			oConn.setFixedLengthStreamingMode(body.length);
			try (OutputStream os = oConn.getOutputStream())
			{
				os.write(body);
			}
			return finish(sServer, oConn);
		}
		catch (Exception e)
		{
			return fail(sServer, e);
		}
		finally
		{
			if (oConn != null) oConn.disconnect();
		}
	}

	/**
	 * One response per packet, in order.
	 */
	public static Response[] sendPackets(Servers oServer, JSONObject[] aoPackets)
	{
		if (aoPackets == null) return null;
		Response[] aoResp = new Response[aoPackets.length];
		for (int i = 0; i < aoPackets.length; i++)
			aoResp[i] = sendPacket(oServer, aoPackets[i]);
		return aoResp;
	}

	/**
	 * multipart/form-data POST: part "messages" (the JSON array string) and part "file"
	 * (file name = key) with the file's bytes.
	 */
	public static Response sendFilePost(Servers oServer, String sFilePath, String sKey, String sMessages)
	{
		String sServer = oServer.get();
		HttpURLConnection oConn = null;
		String sBoundary = "----ixmeno" + Long.toHexString(Dates.getTimeNow());
		try
		{
			oConn = open(sServer, CONNECT_TIMEOUT, READ_TIMEOUT, null);
			oConn.setRequestMethod("POST");
			oConn.setDoOutput(true);
			oConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + sBoundary);
			try (OutputStream os = oConn.getOutputStream())
			{
				String sHead = "--" + sBoundary + "\r\nContent-Disposition: form-data; name=\"messages\"\r\n"
					+ "Content-Type: application/json; charset=utf-8\r\n\r\n" + sMessages + "\r\n"
					+ "--" + sBoundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + sKey + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n";
				os.write(sHead.getBytes(StandardCharsets.UTF_8));
				try (InputStream is = new FileInputStream(new File(sFilePath)))
				{
					byte[] buf = new byte[8192];
					int n;
					while ((n = is.read(buf)) > 0)
						os.write(buf, 0, n);
				}
				os.write(("\r\n--" + sBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			}
			return finish(sServer, oConn);
		}
		catch (Exception e)
		{
			return fail(sServer, e);
		}
		finally
		{
			if (oConn != null) oConn.disconnect();
		}
	}

	/**
	 * GET; the body stream on 2xx, else null.
	 */
	public static InputStream getFileGetStream(URI oUri)
	{
		try
		{
			return getFileGetStream(oUri, CONNECT_TIMEOUT, READ_TIMEOUT, null, null, null, null);
		}
		catch (Exception e)
		{
			Log.e("GET " + oUri + " failed: " + e);
			return null;
		}
	}

	/**
	 * GET with timeouts, request headers, optional Basic auth and proxy; the body stream on 2xx,
	 * else null.
	 */
	public static InputStream getFileGetStream(URI oUri, int nConnectTimeout, int nReadTimeout, Map<String, String> oHeaders,
											   String sLogin, String sPassword, Proxy oProxy) throws IOException
	{
		HttpURLConnection oConn = open(oUri.toString(), nConnectTimeout, nReadTimeout, oProxy);
		if (oHeaders != null)
			for (Map.Entry<String, String> e : oHeaders.entrySet())
				oConn.setRequestProperty(e.getKey(), e.getValue());
		if (!TextUtils.isEmpty(sLogin))
			oConn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
				(sLogin + ":" + (sPassword == null ? "" : sPassword)).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
		int nCode = oConn.getResponseCode();
		if (nCode / 100 != 2)
		{
			oConn.disconnect();
			return null;
		}
		return oConn.getInputStream();
	}

	/**
	 * HEAD: status and Content-Length (code -1 when nothing answered).
	 */
	public static URLInfo getInfo(String sUrl)
	{
		URLInfo oInfo = new URLInfo();
		oInfo.code = -1;
		HttpURLConnection oConn = null;
		try
		{
			oConn = open(sUrl, CONNECT_TIMEOUT, READ_TIMEOUT, null);
			oConn.setRequestMethod("HEAD");
			oInfo.code = oConn.getResponseCode();
			oInfo.size = oConn.getContentLength();
		}
		catch (Exception e)
		{
			Log.e("HEAD " + sUrl + " failed: " + e);
		}
		finally
		{
			if (oConn != null) oConn.disconnect();
		}
		return oInfo;
	}

	public static boolean isNetworkConnected()
	{
		Context oContext = ProtoBaseApplication.getContext();
		if (oContext == null) return false;
		ConnectivityManager cm = (ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo oInfo = cm == null ? null : cm.getActiveNetworkInfo();
		return oInfo != null && oInfo.isConnected();
	}

	/**
	 * True when the last exchange with this server failed less than a minute ago.
	 */
	public static boolean isServerTimeoutedCheck(String sServerUrl)
	{
		Long nWhen = sServerUrl == null ? null : oFailed.get(Servers.local(sServerUrl));
		return nWhen != null && Dates.getTimeNow() - nWhen < TIMEOUT_MEMORY;
	}
}
