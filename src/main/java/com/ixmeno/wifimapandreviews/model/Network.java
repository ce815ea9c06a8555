/*
 * Models one Wi-Fi access point, identified by SSID and BSSID, with its password, security label,
 * type, best known location, download speed, speed history and last connect time. Instances are
 * built from a saved Bundle, a database JSON string or a server JSON object. They are written back
 * through getState, serializeToDB and getJson, each using its own key names. updateBy and
 * updateLocation merge fresh data into an existing instance and raise the bUpdate flag when
 * something changed; callers read and clear that flag with isUpdate and setUpdate. Location
 * merging runs through updateGeoInfo, which keeps the more accurate or newer fix.
 */
package com.ixmeno.wifimapandreviews.model;

import android.location.Location;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Network
{
	/**
	 * Every updateGeoInfo call writes this value into nGeoLocVer; updateBy(Network) raises bUpdate
	 * when the incoming version is higher.
	 */
	private static final int GEOLOC_VER = 3;
	public static final int CHECK_UNKNOWN = 0;
	public static final int CHECK_SUCCESS = 1;
	public static final int CHECK_FAIL = 2;
	
	public static final int CHECK_PASSWORD_INCORRECT = 3;
	
	/**
	 * Dirty flag set by merges and setPassword; it is cleared only through setUpdate.
	 */
	private boolean bUpdate = false;
	private boolean bGeoPresent = false;
	
	/**
	 * getKey joins sSSID and sBSSID as "ssid:bssid".
	 */
	private String sBSSID;
	private String sSSID;
	
	private String sPassword;

	
	/**
	 * Security label: "OPEN", "WEP" or "WPA2" from updateBy(WifiConfiguration), or "OPEN" or null
	 * from fromDbString.
	 */
	private String sSysSec;

	private double fGeoAcc;
	/**
	 * fGeoX holds longitude and fGeoY latitude, as updateLocation and getLocation map them; fGeoZ
	 * holds altitude.
	 */
	private double fGeoX;
	private double fGeoY;
	private double fGeoZ;
	private int nGeoLevel;
	private String sGeoProv = "";
	/**
	 * -1 means no speed is known, and getJson then omits glsp.
	 */
	private int nGeoSpeed = -1;
	/**
	 * Fix time in milliseconds, compared in updateGeoInfo against a one-day window.
	 */
	private long nGeoTimestamp = 0;
	
	private int nType = TYPE_UNKNOWN;
	
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_PRIVATE = 1;
	public static final int TYPE_OPEN = 2;
	public static final int TYPE_COMMERCIAL = 3; 
	
	private long mSpeedDown;
	
	private long nLastTimeUpdated = 0;
	
	private int nGeoLocVer = 0;
	private SpeedHistoryItem[] speedHistory;
	/**
	 * -1 means no connect time; getState and serializeToDB write it only when positive, getJson
	 * whenever it is not -1.
	 */
	private long ts_last_connect = -1;

	/**конструктор для восстановления сохранённого состояния
	 * @param oState сохранённое состояние
	 */
	public Network(Bundle oState)
	{
		// Each key is read only if present, so an absent key keeps the field default; for example,
		// a Bundle without nGeoSpeed leaves it at -1. mSpeedDown and speedHistory are not restored
		// because getState never writes them.
		if (oState.containsKey("bGeoPresent")) bGeoPresent = oState.getBoolean("bGeoPresent");
		if (oState.containsKey("fGeoAcc")) fGeoAcc = oState.getDouble("fGeoAcc");
		if (oState.containsKey("fGeoX")) fGeoX = oState.getDouble("fGeoX");
		if (oState.containsKey("fGeoY")) fGeoY = oState.getDouble("fGeoY");
		if (oState.containsKey("fGeoZ")) fGeoZ = oState.getDouble("fGeoZ");
		if (oState.containsKey("sPassword")) sPassword = oState.getString("sPassword");
		if (oState.containsKey("nGeoLevel")) nGeoLevel = oState.getInt("nGeoLevel");
		if (oState.containsKey("nLastTimeUpdated")) nLastTimeUpdated = oState.getLong("nLastTimeUpdated");
		if (oState.containsKey("nType")) nType = oState.getInt("nType");
		if (oState.containsKey("sBSSID")) sBSSID = oState.getString("sBSSID");
		if (oState.containsKey("sSSID")) sSSID = oState.getString("sSSID");
		if (oState.containsKey("sSysSec")) sSysSec = oState.getString("sSysSec");
		if (oState.containsKey("sGeoProv")) sGeoProv = oState.getString("sGeoProv");
		if (oState.containsKey("nGeoSpeed")) nGeoSpeed = oState.getInt("nGeoSpeed");
		if (oState.containsKey("nGeoLocVer")) nGeoLocVer = oState.getInt("nGeoLocVer");
		if (oState.containsKey("nGeoTimestamp")) nGeoTimestamp = oState.getLong("nGeoTimestamp");
		if (oState.containsKey("nLastTimeConnect")) ts_last_connect = oState.getLong("nLastTimeConnect");
	}
	
	public Network(String sNewSSID, String sNewBSSID)
	{
		// Strips one pair of surrounding double quotes so that quoted and unquoted SSIDs give the
		// same key.
		sSSID = RemoveQuotation(sNewSSID);
		sBSSID = sNewBSSID;
	}
	
	public static String RemoveQuotation(String sInStr)
	{
		// Quotes are removed only when both ends have one: "\"Home\"" becomes Home, while "\"Home"
		// and null or empty input come back unchanged.
		if (!TextUtils.isEmpty(sInStr) && sInStr.startsWith("\"") && sInStr.endsWith("\""))
		{
			sInStr = sInStr.substring(1, sInStr.length() - 1);
		}
		return sInStr;
		
	}

	/*
	 * парсинг строки из БД
	 * */
	public static Network fromDbString(String ssid, boolean bToUpdate, boolean bCertPresent, boolean bPrivate, boolean bOpen, long lastTimeUsed, long lastTimeUpdated, long speedDown, long speedUp)
	{
		try
		{
			// The ssid argument holds the whole JSON record written by serializeToDB, not just a
			// name.
			JSONObject oJson = new JSONObject(ssid);
			Network network = new Network(oJson.optString("ssid"), oJson.optString("bssid"));
			// The x key marks a stored fix; z defaults to 0 when absent.
			if (oJson.has("x"))
			{
				network.fGeoX = oJson.optDouble("x");
				network.fGeoY = oJson.optDouble("y");
				network.fGeoZ = oJson.optDouble("z", 0d);
				network.fGeoAcc =  oJson.optDouble("acc");
				network.nGeoLevel = oJson.optInt("level");
				network.bGeoPresent = true; 
				if (oJson.has("geoprov"))
				{
					network.sGeoProv = oJson.optString("geoprov");
				}
				if (oJson.has("geosp"))
				{
					network.nGeoSpeed = (int) oJson.optInt("geosp");
				}
				
				if (oJson.has("geover"))
				{
					network.nGeoLocVer = (int) oJson.optInt("geover");
				}
				
				// A record with coordinates but no geots is treated as having no fix: the else
				// branch clears the geo fields and bGeoPresent, although fGeoZ and nGeoTimestamp
				// keep what was read.
				if (oJson.has("geots"))
				{
					network.nGeoTimestamp = (long) oJson.optLong("geots");
				}
				else
				{
					network.fGeoX = 0;
					network.fGeoY = 0;
					network.fGeoAcc = 0;
					network.nGeoLevel = 0;
					network.bGeoPresent = false; 
					network.sGeoProv = "";
					network.nGeoSpeed = -1;
					network.nGeoLocVer = 0;
				}
			}
			
			if (oJson.has("type")) network.nType = oJson.optInt("type");
			if (oJson.has("pass")) network.sPassword = oJson.optString("pass");
			if (oJson.has("cnf")) network.ts_last_connect = oJson.optLong("cnf", -1);
			
			
			network.bUpdate = bToUpdate;
			// The security label comes only from bOpen: true gives "OPEN", false leaves it null.
			network.sSysSec = bOpen ? "OPEN" : null;
			
			network.mSpeedDown = speedDown;
			return network;
		}
		catch (Exception e)
		{
			// Any parse error is printed and the method returns null, so callers must handle null.
			e.printStackTrace();
		}
		return null;		
	}
	
	/*
	 * парсинг объекта JSON
	 * */
	public static Network fromJson(JSONObject json)
	{
		
		try
		{
			Network network = new Network(json.optString("ssid"), json.optString("bssid"));
			// Defaults to the empty string rather than null, so hasPassword is true for server
			// records even without a pass key.
			network.sPassword = json.optString("pass", "");
			
			network.nType = json.optInt("type");
			if (json.has("speed_hist") && !json.isNull("speed_hist"))
			{
				JSONArray oSpeedHistJson = json.optJSONArray("speed_hist");
				network.speedHistory = new SpeedHistoryItem[oSpeedHistJson.length()];
				for (int i = 0; i < oSpeedHistJson.length(); i++)
				{
					// Stores the items in reverse: server array [a,b,c] becomes [c,b,a].
					// serializeToDB and getJson write the stored order.
					network.speedHistory[oSpeedHistJson.length() - 1 - i] = new SpeedHistoryItem().parseJson(oSpeedHistJson.optJSONObject(i));
				}
			}
			
			if (json.has("cnf")) network.ts_last_connect = json.optLong("cnf", -1);
			// An x of 0 counts as no location; accuracy and level are not read here and stay 0.
			if (json.has("x") && json.optDouble("x", 0) != 0)
			{
				network.fGeoX = json.optDouble("x", 0d);
				network.fGeoY = json.optDouble("y", 0d);
				network.fGeoZ = json.optDouble("z", 0d);
				network.bGeoPresent = true;
			}
			
			// A missing or zero speed leaves mSpeedDown at 0.
			if (json.has("speed") && json.optInt("speed", 0) != 0) network.mSpeedDown = json.optInt("speed", 0); 

			return network;
		}
		catch (Exception e)
		{
			Log.e("Exception: "+e.getMessage());
		}
		return null;
	}
	public static String getRatingString(int i_rate)
	{
		String outRate = "";
		// Builds i_rate filled stars followed by empty stars up to five; for example, 3 gives
		// ★★★☆☆. Values above 5 give only filled stars, and values of 0 or below give five empty
		// ones.
		for (int i=0; i<i_rate; i++)
		{
			outRate += "★";
		}
		for (int i=i_rate; i<5; i++)
		{
			outRate+="☆";
		}
		Log.d("set rating "+i_rate+" = "+outRate);
		return outRate;
	}
	
	/**Получение состояния для сохранения*/
	public Bundle getState()
	{
		Bundle state = new Bundle();
		state.putBoolean("bGeoPresent", bGeoPresent);
		state.putDouble("fGeoAcc", fGeoAcc);
		state.putDouble("fGeoX", fGeoX);
		state.putDouble("fGeoY", fGeoY);
		state.putDouble("fGeoZ", fGeoZ);
		state.putInt("nGeoLevel", nGeoLevel);
		state.putLong("nLastTimeUpdated", nLastTimeUpdated);
		state.putInt("nType", nType);
		// Strings are written only when non-null, so the Bundle constructor leaves them null on
		// restore.
		if (sBSSID != null) state.putString("sBSSID", sBSSID);
		if (sPassword != null) state.putString("sPassword", sPassword);
		if (sSSID != null) state.putString("sSSID", sSSID);
		if (sSysSec != null) state.putString("sSysSec", sSysSec);
		if (sGeoProv != null) state.putString("sGeoProv", sGeoProv);
		state.putInt("nGeoSpeed", nGeoSpeed);
		state.putInt("nGeoLocVer", nGeoLocVer);
		state.putLong("nGeoTimestamp", nGeoTimestamp);
		// Written only when positive, so a restored object otherwise keeps -1.
		if (ts_last_connect>0)
			state.putLong("nLastTimeConnect", ts_last_connect);

		return state;
	}
	
	public String getKey()
	{
		return sSSID + ":" + sBSSID;
	}
	
	public void updateBy(Network oNewNetwork)
	{
		Log.d("update сети "+sSSID);
		// TextUtils.equals treats two nulls as equal, so null to null is not a change.
		if (!TextUtils.equals(sSysSec, oNewNetwork.sSysSec))
		{
			sSysSec = oNewNetwork.sSysSec;
			bUpdate = true;
		}

		//если пришла -1, не обновляем
		if (oNewNetwork.mSpeedDown > 0)
		{
			long speed = oNewNetwork.mSpeedDown;
			if (speed > 0 ) mSpeedDown = speed; 
		}
		
		// A type change marks the network dirty; a speed change above does not.
		if (oNewNetwork.nType != this.nType)
		{
			this.nType = oNewNetwork.nType;
			bUpdate = true;
		}
		
		// A null incoming password never clears a stored one.
		if (oNewNetwork.sPassword != null && (sPassword == null || !sPassword.equals(oNewNetwork.sPassword)))
		{
			this.bUpdate = true;
			this.sPassword = oNewNetwork.sPassword;
		}

		if (oNewNetwork.bGeoPresent)
		{
			updateGeoInfo(oNewNetwork.fGeoX, oNewNetwork.fGeoY, oNewNetwork.fGeoZ, oNewNetwork.fGeoAcc, oNewNetwork.sGeoProv,
					oNewNetwork.nGeoSpeed, oNewNetwork.nGeoLevel, oNewNetwork.nGeoTimestamp);
		}
		
		// Refreshed on every merge, whether or not anything changed.
		nLastTimeUpdated = Dates.getTimeNow();
		
		// Runs after updateGeoInfo, which may already have set nGeoLocVer to GEOLOC_VER, so the
		// comparison sees that value.
		if (nGeoLocVer < oNewNetwork.nGeoLocVer)
		{
			bUpdate = true;
			nGeoLocVer = oNewNetwork.nGeoLocVer;
		}

	}
	
	/*
	 * обновление геолокации
	 * */
	
	private void updateGeoInfo(double fNewX, double fNewY, double fNewZ, double fNewAcc, String sNewProv, 
			int nNewSpeed, int nNewLevel, long nNewTs)
	{
		//если переданы более точные координаты, то записываем их
		// если старые координаты явно устарели день то так же записываем
		boolean bReplace = !bGeoPresent || ((nNewTs - nGeoTimestamp) > (1000 * 60 * 60 * 24));
		// Replaces when there is no fix yet, when the new time is more than 86,400,000 ms after
		// the stored one, when the new accuracy radius is smaller, or when accuracy ties and the
		// level is higher. For example, stored accuracy 50 against new 20 replaces; 20 against 20
		// with levels 1 and 3 also replaces.
		bReplace = bReplace || (fGeoAcc > fNewAcc) ||  ((fGeoAcc == fNewAcc) && (nGeoLevel < nNewLevel));
		if (bReplace)
		{
			bGeoPresent = true;
			fGeoAcc = fNewAcc;
			fGeoX = fNewX;
			fGeoY = fNewY;
			fGeoZ = fNewZ;
			sGeoProv = sNewProv;
			nGeoLevel = nNewLevel;
			nGeoSpeed = nNewSpeed;
			nGeoTimestamp = nNewTs;
			
			// A replaced fix marks the network dirty only when a password is known.
			if (this.sPassword != null)
			{
				this.bUpdate = true;
			}
		}
		else
		{
			//если координаты не обновились, то возможно обновился параметр accurancy
			bUpdate = true;
		}
		// Stamped on every call, even when the fix was kept.
		nGeoLocVer = GEOLOC_VER;
	}
	
	
	/**Обновление информации о геолокации
	 * @param loc Location объект Gps или Network*/
	public void updateLocation(Location loc)
	{
		if (loc != null)
		{
			// Longitude goes into X and latitude into Y, and speed is truncated to int or -1 when
			// absent. Level is passed as 0, so on equal accuracy this fix wins only against a
			// negative stored level.
			updateGeoInfo(	loc.getLongitude(), loc.getLatitude(), loc.getAltitude(), loc.getAccuracy(),
							loc.getProvider(), (int)(loc.hasSpeed() ? loc.getSpeed() : -1), 0, loc.getTime());
		}
	}
	
	/**Обновление информации о сети по объекту WifiConfiguration 
	 * @param wfconfig объект WifiConfiguration
	 * */
	public void updateBy(WifiConfiguration wfconfig)
	{
		// Any pre-shared key is labelled "WPA2". This method does not raise bUpdate.
		if (wfconfig.preSharedKey != null)
		{
			this.sSysSec = "WPA2";
			nType = TYPE_PRIVATE;
		}
		else if (wfconfig.wepKeys != null && wfconfig.wepKeys.length > 0 && wfconfig.wepKeys[0] != null)
		{
			this.sSysSec = "WEP";
			nType = TYPE_PRIVATE;
		}
		else
		{
			this.sSysSec = "OPEN";
			// A network already typed commercial keeps that type; private or unknown becomes open.
			if (nType != TYPE_OPEN && nType != TYPE_COMMERCIAL)
			{
				nType = TYPE_OPEN; //TODO определить тип
			}
		}
	}
	
	public void setType(int value)
	{
		nType = value;
	}

	public int getType()
	{
		return nType;
	}
	
	public boolean isPrivate()
	{
		return nType == TYPE_PRIVATE;
	}
	
	public boolean isOpen()
	{
		return false;
	}
	
	public boolean isOwn()
	{
		return false;
	}
	
	/**
	 * Returns its argument so the call can sit inside a condition.
	 */
	public boolean setUpdate(boolean bUp)
	{
		bUpdate = bUp;
		return bUp;
	}
	
	public boolean isUpdate()
	{
		return bUpdate;
	}
	
	public String getSSID()
	{
		return sSSID;
	}
	
	public String getBSSID()
	{
		return sBSSID;
	}
	
	public boolean hasGeo()
	{
		return bGeoPresent;
	}
	
	public long getLastTimeConnected()
	{
		return ts_last_connect;
	}
	
	public long getSpeedUp()
	{
		return 0;
	}
	
	public long getSpeedDown()
	{
		return mSpeedDown;
	}
	
	public boolean hasPassword()
	{
		return sPassword!=null;
	}
	
	public String serializeToDB()
	{
		try
		{
			JSONObject obj = new JSONObject();
			obj.put("ssid", sSSID);
			obj.put("bssid", sBSSID);
			
			// Writes geoprov, geosp, geover and geots, the keys fromDbString reads back; without
			// geots a reload would drop the fix.
			if (bGeoPresent)
			{
				obj.put("x", fGeoX);
				obj.put("y", fGeoY);
				obj.put("z", fGeoZ);
				obj.put("acc", fGeoAcc);
				obj.put("level", nGeoLevel);
				obj.put("geoprov", sGeoProv);
				obj.put("geosp", nGeoSpeed);
				if (nGeoLocVer>0) obj.put("geover", nGeoLocVer);
				obj.put("geots", nGeoTimestamp);
			}
			// Type is stored only when positive, so TYPE_UNKNOWN reloads as the default.
			if (nType > 0)
			{
				obj.put("type", nType);
			}
			if (speedHistory != null)
			{
				JSONArray oSpeedHistJson = new JSONArray();
				for (SpeedHistoryItem speedHistoryItem : speedHistory)
				{
					oSpeedHistJson.put(speedHistoryItem.getJson());
				}
				obj.put("speed_hist", oSpeedHistJson);
			}
			if (sPassword != null)
			{
				obj.put("pass", sPassword);
			}
			
			// mSpeedDown is not stored here; fromDbString takes it from its speedDown argument
			// instead.
			if (ts_last_connect>0)
				obj.put("cnf", ts_last_connect);
			
			return obj.toString();
		}
		catch (Exception e)
		{
			Log.e("Exception:" + e.getMessage());
		}
		
		// Reached only after an exception; callers must handle null.
		return null;
	}
	
	/*
	 * получение объекта JSON сети
	 * */
	public JSONObject getJson()
	{
		JSONObject oJson = new JSONObject();
		try
		{
			oJson.put("ssid", sSSID);
			oJson.put("bssid", sBSSID);
			if (bGeoPresent)
			{
				oJson.put("x", fGeoX);
				oJson.put("y", fGeoY);
				oJson.put("z", fGeoZ);
				oJson.put("acc", fGeoAcc);
				oJson.put("level", nGeoLevel);
				// The provider is compacted: "network" becomes 0 and any other non-empty name
				// becomes 1. This format uses glm, glsp and glv and has no fix time.
				if (!TextUtils.isEmpty(sGeoProv)) oJson.put("glm", sGeoProv.equals("network") ? 0 : 1);
				if (nGeoSpeed != -1) oJson.put("glsp", nGeoSpeed);
				if (nGeoLocVer > 0) oJson.put("glv", nGeoLocVer);
			}
			if (nType != TYPE_UNKNOWN) oJson.put("type", nType);
			if (sPassword != null) oJson.put("pass", sPassword);

			if (mSpeedDown>0)
			{
				oJson.put("speed", mSpeedDown);
			}
			
			
			if (speedHistory != null)
			{
				JSONArray oSpeedHistJson = new JSONArray();
				for (SpeedHistoryItem speedHistoryItem : speedHistory)
				{
					oSpeedHistJson.put(speedHistoryItem.getJson());
				}
				oJson.put("speed_hist", oSpeedHistJson);
			}
			
			if (ts_last_connect != -1)
				oJson.put("cnf", ts_last_connect);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return oJson;
	}
	
	public String getPassword()
	{
		return sPassword;
	}
	
	public void setPassword(String sPassword)
	{
		this.bUpdate = true;
		this.sPassword = sPassword;
	}
	
	public Location getLocation()
	{
		if (bGeoPresent)
		{
			// Rebuilds a Location with the stored provider, coordinates, altitude and accuracy;
			// speed and time are not set.
			Location loc = new Location(sGeoProv);
			loc.setLongitude(fGeoX);
			loc.setLatitude(fGeoY);
			loc.setAltitude(fGeoZ);
			loc.setAccuracy((float) fGeoAcc);
			return loc;
		}
		return null;
	}
	
	/**
	 * A timestamp and speed pair, serialised under the keys ts and speed.
	 */
	public static class SpeedHistoryItem
	{
		public long ts;
		public int speed;

		public JSONObject getJson()
		{
			JSONObject oJson = new JSONObject();
			try
			{
				oJson.put("ts", ts);
				oJson.put("speed", speed);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return oJson;
		}
		
		public SpeedHistoryItem parseJson(JSONObject oJson)
		{
			// Missing keys give 0; the method returns this so it can be chained after
			// construction, as fromJson does.
			speed = oJson.optInt("speed");
			ts = oJson.optLong("ts");
			return this;
		}
		
	}
	
	public boolean hasSpeedHistory()
	{
		// False for both a null and an empty array.
		return speedHistory != null && speedHistory.length>0; 
	}
	
	public SpeedHistoryItem[] getSpeedHistory()
	{
		return speedHistory;
	}

	/**
	 * Does not raise bUpdate; values of 0 or below are skipped by getState and serializeToDB.
	 */
	public void setConnectTime(long last_connect)
	{
		ts_last_connect = last_connect;
	}
	
}
