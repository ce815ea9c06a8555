/*
 * Reports the kind of the active network connection as one of the string constants, caching the
 * result in static fields for two seconds so repeated calls do not query ConnectivityManager each
 * time. Wi-Fi, the mobile variants with WiMAX, and Bluetooth or Ethernet map to their constants,
 * no connected network maps to TYPE_CONNECTION_NO, and any other network type or a failure yields
 * TYPE_CONNECTION_UNKN.
 */
package com.ixmeno.lib.exchange.nezabudka;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixmeno.lib.exchange.common.Dates;

/**
 * Информация о типе текущего соединения.
 */
public class ConnectionInfoUnit
{
	final public static String		TYPE_CONNECTION			= "ConnectionType";

	final public static String		TYPE_CONNECTION_NO		= "conn_0_no";
	final public static String		TYPE_CONNECTION_WIFI	= "conn_2_wifi";
	final public static String		TYPE_CONNECTION_MOBILE	= "conn_1_mobile";
	final public static String		TYPE_CONNECTION_WIFI_OSM= "conn_3_wifi_ixmeno";
	final public static String		TYPE_CONNECTION_NET		= "conn_4_netw";
	final public static String		TYPE_CONNECTION_UNKN	= "conn_?_unkn";
	

	/**
	 * Starts at -1 so the first call always queries the system.
	 */
	private static long 			nLastTs = -1;
	private static String			sLastValue = "";
	
	public static String getCurrentConnection(Context oContext)
	{
		// Example: after a query at 0 ms, a call at 1500 ms returns the cached value, while a call
		// at 2500 ms queries again.
		if(nLastTs < Dates.getTimeNow() - 2000)		// сохранённое значение старше 2 секунд
		{
			// Set first so that a connected network of an unlisted type, or an exception, leaves
			// the unknown value.
			sLastValue = TYPE_CONNECTION_UNKN;

			try
			{
				ConnectivityManager	connMgr; 
				NetworkInfo			connInfo;
				connMgr = (ConnectivityManager)oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				connInfo = connMgr.getActiveNetworkInfo();  
				if(connInfo != null && connInfo.isConnected())
					{
						switch (connInfo.getType()) 
					    {
					        case ConnectivityManager.TYPE_WIFI:
					        {
					        		sLastValue = TYPE_CONNECTION_WIFI;
					        	break;
					        }
							case ConnectivityManager.TYPE_MOBILE:
					        case ConnectivityManager.TYPE_MOBILE_DUN:
					        case ConnectivityManager.TYPE_MOBILE_HIPRI:
					        case ConnectivityManager.TYPE_MOBILE_MMS:
					        case ConnectivityManager.TYPE_MOBILE_SUPL:
					        case ConnectivityManager.TYPE_WIMAX:
					        {
					        	sLastValue = TYPE_CONNECTION_MOBILE;
					        	break;
					        }
					        //noinspection InlinedApi
							case 7/*ConnectivityManager.TYPE_BLUETOOTH*/:
					        case 9/*ConnectivityManager.TYPE_ETHERNET*/:
					        {
					        	sLastValue = TYPE_CONNECTION_NET;
					        	break;
					        }
					    }
					}
					else
					{
						sLastValue = TYPE_CONNECTION_NO;
					}
				// Reached only without an exception, so after a failure the next call queries
				// again instead of keeping the unknown value for two seconds.
				nLastTs = Dates.getTimeNow();
			}
			catch(Exception e)
			{
				// ошибка игнорируется, остаётся TYPE_CONNECTION_UNKN
			}
		}
		
		return sLastValue;
	}

}
