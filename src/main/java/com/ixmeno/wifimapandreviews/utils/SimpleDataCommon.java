/*
 * Keeps app-wide values such as user id, disclaimer agreement, update data and crash text as typed
 * getter and setter pairs over one SimpleDataBase store. Each getter reads oData directly with a
 * fallback default, and each setter goes through the base class helpers. Callers reach the store
 * through getInstance.
 */
package com.ixmeno.wifimapandreviews.utils;

import android.content.Context;

import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.SimpleDataBase;

/**
 * Single shared store of app-wide values, kept under the preferences name
 * "ixmeno_simple_data_common".
 */
public class SimpleDataCommon extends SimpleDataBase {

	private SimpleDataCommon(Context oContext)
	{
		super(oContext,"ixmeno_simple_data_common");
	}
	
	private static SimpleDataCommon oThis;
	
	/**
	 * Lazily creates the one instance; only the context passed on the first call is used, and
	 * later ones are ignored.
	 */
	public static SimpleDataCommon getInstance(Context oContext)
	{
		if (oThis == null) 
		{
			oThis = new SimpleDataCommon(oContext);
		}
		return oThis;
	}
	
	/**
	 * Until a uid is stored here, the one the server gave (Passport.setClient) is used.
	 */
	public long getUid()
	{
		String sServerUid = SettingsExchange.UID;
		// A stored nUid wins. Otherwise a server uid of 1 to 18 digits is parsed, which always
		// fits a long because the long maximum has 19 digits: "12345" gives 12345, while null,
		// "abc" or a 19-digit string gives 0.
		return (oData.getLong("nUid", (sServerUid != null && sServerUid.matches("\\d{1,18}")) ? Long.parseLong(sServerUid) : 0));
	}
	
	public void setUid(long nUid)
	{
		setLong("nUid", nUid);
	}
	
	public String getHid()
	{
		return (oData.getString("sHid", ""));
	}	
	
	public void setHid(String sHid)
	{
		setString("sHid", sHid);
	}
	
	public long getDisclaimer()
	{
		return (oData.getLong("nDisclaimer", 0));
	}

	public void setDisclaimer(long nDisclaimer)
	{
		setLong("nDisclaimer", nDisclaimer);
	}

	/**
	 * Both agreement flags default to false, so nothing counts as agreed until it is set.
	 */
	public boolean  getDisclaimerAgreed()
	{
		return (oData.getBoolean("bDisclaimerAgreed", false));
	}

	public void setDisclaimerAgreed(boolean bAgreed)
	{
		setBoolean("bDisclaimerAgreed", bAgreed);
	}

	public boolean  getLocationAgreed()
	{
		return (oData.getBoolean("bLocationDisclaimerAgreed", false));
	}

	public void setLocationAgreed(boolean bAgreed)
	{
		setBoolean("bLocationDisclaimerAgreed", bAgreed);
	}

	public long getFirstSettings()
	{
		return (oData.getLong("nFirstSettings", 0));
	}
	
	public void setFirstSettings(long nFirstSettings)
	{
		setLong("nFirstSettings", nFirstSettings);
	}
	
	public String getStat()
	{
		return (oData.getString("sStat", ""));
	}

	public void setStat(String sStat)
	{
		setString("sStat", sStat);
	}
	
	public long getUpVersion()
	{
		return (oData.getLong("nUpVersion", 0));
	}

	public void setUpVersion(long nUpVersion)
	{
		setLong("nUpVersion", nUpVersion);
	}
	
	public String getUpPacket()
	{
		return (oData.getString("sUpPacket", ""));
	}

	public void setUpPacket(String sUpPacket)
	{
		setString("sUpPacket", sUpPacket);
	}
	
	public String getLastCrash()
	{
		return (oData.getString("sLastCrash", ""));
	}

	public void setLastCrash(String sLastCrash)
	{
		setString("sLastCrash", sLastCrash);
	}
	
	public long getInstallTime()
	{
		// -1 means no install time has been stored yet.
		return (oData.getLong("nFirstTime", -1));
	}
	
	public void setInstallTime(long nFirstTime)
	{
		setLong("nFirstTime", nFirstTime);
	}


	public boolean getIsExit()
	{
		return (oData.getBoolean("bIsExit", false));
	}

	public void setIsExit(boolean bAgreed)
	{
		setBoolean("bIsExit", bAgreed);
	}

    public void setSpeedNotifyPeriod(long lVal){
        setLong("speed_noty", lVal);
    }
    public long getSpeedNotifyPeriod(){
        // The default period is 2 × 60 × 1000 = 120,000 ms, two minutes.
        return oData.getLong("speed_noty", 2 * 60 * 1000l);
    }

	/**
	 * Logs eight stored values; the agreement flags, install time, exit flag and speed period are
	 * not printed.
	 */
	public void printContents()
	{
		Log.d("nUid: " + getUid());
		Log.d("sHid: " + getHid());
		Log.d("nDisclaimer: " + getDisclaimer());
		Log.d("nFirstSettings: " + getFirstSettings());
		Log.d("sStat: " + getStat());
		Log.d("nUpVersion: " + getUpVersion());
		Log.d("sUpPacket: " + getUpPacket());
		Log.d("sLastCrash: " + getLastCrash());
	}


}
