/*
 * Persists wifi-map state in one SimpleDataBase store reached through getInstance: exchange and
 * cleanup timestamps, help and online flags, AR timing, rating data and the chosen map mode.
 * SettingsWifi reads the map mode from here during its class initialization and writes it back
 * through setMapMode. The stored ordinal and the enum order must therefore agree.
 */
package com.ixmeno.wifimapandreviews.utils;

import android.content.Context;

import com.ixmeno.lib.exchange.SettingsCommon;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.SimpleDataBase;

/**
 * Single shared store of wifi-map values, kept under the preferences name
 * "ixmeno_simple_data_wifi".
 */
public class SimpleDataWifi extends SimpleDataBase {

	private SimpleDataWifi(Context oContext)
	{
		super(oContext, "ixmeno_simple_data_wifi");
	}
	
	private static SimpleDataWifi oInstance;
	
	/**
	 * Lazily creates the one instance; the context from the first call is kept and later ones are
	 * ignored.
	 */
	public static SimpleDataWifi getInstance(Context oContext)
	{
		if (oInstance == null)
		{
			oInstance = new SimpleDataWifi(oContext);
		}
		return oInstance;
	}
	
	/**
	 * The timestamp getters here return 0 when nothing is stored.
	 */
	public long getLastServerExchange()
	{
		return (oData.getLong("nLastServerExchange", 0));
	}
	
	public void setLastServerExchange(long nLastServerExchange) 
	{
		setLong("nLastServerExchange", nLastServerExchange);
	}
	
	public long getLastServerLongExchange()
	{
		return (oData.getLong("nLastServerLongExchange", 0));
	}
	
	public void setLastServerLongExchange(long nLastServerLongExchange) 
	{
		setLong("nLastServerLongExchange", nLastServerLongExchange);
	}

	
	public long getLastCleanNetworkDb()
	{
		return (oData.getLong("nLastCleanNetworkDb", 0));
	}
	
	public void setLastCleanNetworkDb(long nLastCleanNetworkDb) 
	{
		setLong("nLastCleanNetworkDb", nLastCleanNetworkDb);
	}

	
	public long getLastCleanMapDb()
	{
		return (oData.getLong("nLastCleanMapDb", 0));
	}
	
	public void setLastCleanMapDb(long nLastCleanMapDb) 
	{
		setLong("nLastCleanMapDb", nLastCleanMapDb);
	}
	
	public boolean getShowHelpMode()
	{
		return (oData.getBoolean("nShowHelpMode", true));
	}
	
	public void setShowHelpMode(boolean nShowHelpMode) 
	{
		setBoolean("nShowHelpMode", nShowHelpMode);
	}
	
	/**
	 * The AR time getters return -1 until a value is stored.
	 */
	public long getOpenTimeAR()
	{
		return (oData.getLong("nOpenTimeAR", -1));
	}
	
	public void setOpenTimeAR(long nOpenTimeAR)
	{
		setLong("nOpenTimeAR", nOpenTimeAR);
	}
	
	public long getReleaseTimeAR()
	{
		return (oData.getLong("nReleaseTimeAR", -1));
	}
	
	public void setReleaseTimeAR(long nReleaseTimeAR)
	{
		setLong("nReleaseTimeAR", nReleaseTimeAR);
	}
	
	public long getFirstTimeAR()
	{
		return (oData.getLong("nFirstTimeAR", -1));
	}
	
	public void setFirstTimeAR(long nFirstTimeAR)
	{
		setLong("nFirstTimeAR", nFirstTimeAR);
	}
	
	public boolean getOnlineModeAR()
	{
		return (oData.getBoolean("bOnlineModeAR", true));
	}
	
	public void setOnlineModeAR(boolean bOnlineMode)
	{
		setBoolean("bOnlineModeAR", bOnlineMode);
	}
	
	/**
	 * Defaults to true, so a fresh install reports the service as stopped.
	 */
	public boolean getServiceStopped()
	{
		return (oData.getBoolean("bStoppedMode", true));
	}
	
	public void setServiceStopped(boolean bStoppedMode)
	{
		setBoolean("bStoppedMode", bStoppedMode);
	}
	
	public boolean getRateShown()
	{
		return (oData.getBoolean("bRateShown", false));
	}
	
	/**
	 * Also updates the in-memory SettingsCommon flag, so code reading that flag matches the stored
	 * value.
	 */
	public void setRateShown(boolean bVal)
	{
		SettingsCommon.bRateShown = bVal;
		setBoolean("bRateShown", bVal);
	}
	
	public long getRateShownTS()
	{
		return (oData.getLong("tsRateShown", 0));
	}
	
	public void setRateShownTS(long ts)
	{
		setLong("tsRateShown", ts);
	}

    /**
     * Stores the current time only while the key is still absent (-1), so repeated calls keep the
     * first recorded time.
     */
    public void checkInstallTSv6(){
        if(oData.getLong("installed_v6", -1) == -1){
            oData.edit().putLong("installed_v6", Dates.getTimeNow()).apply();
        }
    }

    public long getInstallTSv6(){
        return (oData.getLong("installed_v6", -1));
    }

    public SettingsWifi.EMapMode getMapMode(){
        // The mode is stored as its enum ordinal; when nothing is stored the value is 0, which is
        // M_GOOGLE.
        int val = (int) oData.getLong("map_mode", 0);
        try {
            return SettingsWifi.EMapMode.values()[val];
        }catch (Exception x){
            return SettingsWifi.EMapMode.M_OSM;
        }
    }

    public void setMapMode(SettingsWifi.EMapMode modeName){
        setLong("map_mode", modeName.ordinal());
    }

    public long getLastRegionsLoad(){
        return (oData.getLong("last_load_regions", 0));
    }

    public void setLastRegionsLoad(long ts){
        setLong("last_load_regions", ts);
    }

    /**
     * Writes the flag, rating and time as three keys; the rating is stored as a long and cast back
     * to int by getRated.
     */
    public void setRated(int rating, long timeNow) {
        setBoolean("rated", true);
        setLong("rated_value", rating);
        setLong("rated_ts", timeNow);
    }
    public long wasRatedTS(){
        return oData.getLong("rated_ts", 0);
    }
    public int getRated(){
        return (int) oData.getLong("rated_value", 0);
    }
    public boolean wasRated(){
        return oData.getBoolean("rated", false);
    }
}
