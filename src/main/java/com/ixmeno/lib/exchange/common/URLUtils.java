package com.ixmeno.lib.exchange.common;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Набор методов по работе с URL
 */
public class URLUtils
{
	/**
	 * Создание URL с параметрами
	 * @param oServer сервер, к которому подключаемся
	 * @param oGetParams параметры коннекта
	 * @param sEncoding кодировка
	 * @return напр. http://example.org/login.php?key=value
	 */
	public static String createURL(Servers oServer, Map<String, String> oGetParams, String sEncoding)
	{
		// The connection details come from oServer.get(); only the parameters and encoding are
		// passed on unchanged.
		return createURL(oServer.get(), oGetParams, sEncoding);
	}

	/**
	 * Создание URL с параметрами
	 * @param sScheme напр. https://
	 * @param sServer сервер, к которому подключаемся
	 * @param nPort порт сервера
	 * @param sPath URL в формате path/to/resource
	 * @param oGetParams параметры коннекта
	 * @param sEncoding кодировка
	 * @return напр. http://example.org/login.php?key=value
	 */
	public static String createURL(String sScheme, String sServer, int nPort, String sPath, Map<String, String> oGetParams, String sEncoding)
	{
		StringBuilder sResult = new StringBuilder();

		if(!TextUtils.isEmpty(sScheme))
		{
			sResult.append(sScheme);
			if(!sScheme.endsWith("://")) sResult.append("://");
		} else
		{
			sResult.append("http://");
		}

		sResult.append(sServer);
		sResult.append(":");
		sResult.append(nPort);

		// sPath must not be null. A missing leading slash is added so host and path never run
		// together.
		if(!sPath.startsWith("/")) sResult.append("/");
		sResult.append(sPath);

		return createURL(sResult.toString(), oGetParams, sEncoding);
	}

	/**
	 * Создание URL с параметрами
	 * @param sServerFull сервер, к которому подключаемся: http://example.org/path/to/resource
	 * @param oGetParams параметры коннекта
	 * @param sEncoding кодировка
	 * @return напр. http://example.org/name/place.php?key=value
	 */
	public static String createURL(String sServerFull, Map<String, String> oGetParams, String sEncoding)
	{
		// A null or empty encoding falls back to UTF-8.
		if(TextUtils.isEmpty(sEncoding))
		{
			sEncoding = "UTF-8";
		}

		StringBuilder sUrl = new StringBuilder();
		sUrl.append(sServerFull);

		// добавим нужные гет-параметры
		if(oGetParams  != null && oGetParams.size() > 0)
		{
			// The first pair gets '?' and the rest get '&', so sServerFull should not already
			// carry a query. E.g. {a="1 2", b="x"} gives "?a=1+2&b=x". Pair order follows the
			// map's iteration order.
			char cSeparator = '?';

			Set<String> oParamsKeys = oGetParams.keySet();

			for(String sKey : oParamsKeys)
			{
				try
				{
					sUrl.append(cSeparator);
					cSeparator = '&';

					sUrl.append( URLEncoder.encode(sKey, sEncoding) );
					sUrl.append( "=" );
					sUrl.append( URLEncoder.encode(oGetParams.get(sKey), sEncoding) );

				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
		}
		return sUrl.toString();
	}


	/**
	 * Парсинг параметров URL
	 * @param sUrl полный url
	 * @param sEncoding кодировка
	 * @return map параметров
	 * @throws UnsupportedEncodingException
	 */
	public static LinkedHashMap<String, String> parseURLParameters(String sUrl, String sEncoding)
	throws UnsupportedEncodingException
	{
		if(TextUtils.isEmpty(sEncoding))
		{
			sEncoding = "UTF-8";
		}

		// Insertion order of the pairs is kept. With no '=' anywhere in sUrl, the result is an
		// empty map.
		LinkedHashMap<String, String> oOutMap = new LinkedHashMap<>();
		int nIndex = sUrl.indexOf("=");
		if(nIndex != -1)
		{
			String[] oArr = sUrl.substring(sUrl.indexOf("?") + 1).split("&");
			for (String aOArr : oArr) {
				 nIndex = aOArr.indexOf("=");
				String sLeft = URLDecoder.decode(aOArr.substring(0, nIndex), sEncoding);
				String sRigth = URLDecoder.decode(aOArr.substring(nIndex + 1), sEncoding);
				oOutMap.put(sLeft, sRigth);
			}
		}

		return oOutMap;
	}

	/**
	 * Убрать последнюю часть url (имя файла, если таковое имеется)
	 * @param url адрес
	 * @return урезанная строка
	 */
	public static String removeFilename(String url)
	{
		return url.substring(0, url.lastIndexOf("/") + 1);
	}
}
