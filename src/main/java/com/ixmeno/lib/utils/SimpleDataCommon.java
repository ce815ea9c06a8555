/*
 * Persists small per-install values through the SimpleDataBase wrapper, backed by one lazily
 * created shared instance. The values include an id, a hid string, disclaimer and first-settings
 * versions, update data, last crash text, install time and several flags. Getters read straight
 * from oData with a fixed default. Setters write through the base class's setLong, setString and
 * setBoolean helpers. printContents sends part of the stored data to the debug log.
 */
package com.ixmeno.lib.utils;

import android.content.Context;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.SimpleDataBase;

/**
 * Stored values live in the preferences file "ixmeno_simple_data_common". Keys must stay unchanged
 * or values saved earlier stop being read.
 */
public class SimpleDataCommon extends SimpleDataBase {

    private static SimpleDataCommon oThis = null;
    
    private SimpleDataCommon(Context oContext)
    {
    	super(oContext, "ixmeno_simple_data_common");
    }

    /**
     * The context from the first call builds the instance, and contexts passed in later calls are
     * ignored.
     */
    public static SimpleDataCommon getInstance(Context oContext) {
    	if (oThis == null) oThis = new SimpleDataCommon(oContext);
    	
    	return oThis;
    }

    public long getUid()
    {
        // Returns 0 when no id has been stored.
        return oData.getLong("nUid", 0);
    }
    
    public void setUid(long nUid)
    {
        setLong("nUid", nUid);
    }

    public String getHid()
    {
        return oData.getString("sHid", "");
    }
    
    public void setHid(String sHid)
    {
        setString("sHid", sHid);
    }

    public long getDisclaimer()
    {
        return oData.getLong("nDisclaimer", 0);
    }
    
    public void setDisclaimer(long nDisclaimer)
    {
        setLong("nDisclaimer", nDisclaimer);
    }

    public boolean getDisclaimerAgreed()
    {
        return  oData.getBoolean("bDisclaimerAgreed", false);
    }
    
    public void setDisclaimerAgreed(boolean bAgreed)
    {
        setBoolean("bDisclaimerAgreed", bAgreed);
    }

    public long getFirstSettings()
    {
        return oData.getLong("nFirstSettings", 0);
    }
    
    public void setFirstSettings(long nFirstSettings)
    {
        setLong("nFirstSettings", nFirstSettings);
    }

    public String getStat()
    {
        return oData.getString("sStat", "");
    }
    
    public void setStat(String sStat)
    {
        setString("sStat", sStat);
    }

    public long getUpVersion()
    {
        return oData.getLong("nUpVersion", 0);
    }
    
    public void setUpVersion(long nUpVersion)
    {
        setLong("nUpVersion", nUpVersion);
    }

    public String getUpPacket()
    {
        return oData.getString("sUpPacket", "");
    }
    
    public void setUpPacket(String sUpPacket)
    {
        setString("sUpPacket", sUpPacket);
    }

    public String getLastCrash()
    {
        return oData.getString("sLastCrash", "");
    }
    
    public void setLastCrash(String sLastCrash)
    {
        setString("sLastCrash", sLastCrash);
    }

    public long getInstallTime()
    {
        // The key is "nFirstTime", not a name matching the method. A result of -1 means no install
        // time was ever saved.
        return oData.getLong("nFirstTime", -1);
    }
    
    public void setInstallTime(long nFirstTime)
    {
        setLong("nFirstTime", nFirstTime);
    }

    public boolean getIsExit()
    {
        return  oData.getBoolean("bIsExit", false);
    }
    
    public void setIsExit(boolean bAgreed)
    {
        setBoolean("bIsExit", bAgreed);
    }

    /**
     * getIsHelpNeededAnswer returns false both after an answer of no and when the question was
     * never asked. This flag tells those two cases apart.
     */
    public boolean getIsHelpNeededAnswered()
    {
        return  oData.getBoolean("bIsHelpAnswered", false);
    }
    public boolean getIsHelpNeededAnswer()
    {
        return  oData.getBoolean("bIsHelpNeededAnswer", false);
    }
    
    public void setIsHelpNeededAnswer(boolean bVal)
    {
        // Any call, with true or false, sets the answered flag as well as the answer.
        setBoolean("bIsHelpAnswered", true);
        setBoolean("bIsHelpNeededAnswer", bVal);
    }
    
    public void setSpeedNotifyPeriod(long lVal)
    {
        setLong("speed_noty", lVal);
    }
    
    public long getSpeedNotifyPeriod()
    {
        // Returns 120000 until a period has been saved.
        return  oData.getLong("speed_noty", 120000L);
    }
    
    public void setIntShowPreviously(boolean val)
    {
        setBoolean("int_shown_prev", val);
    }
    
    public boolean getIntShowPreviously()
    {
        return  oData.getBoolean("int_shown_prev", false);
    }

    public void printContents() {

        // Only these eight values are logged. The exit, help, disclaimer-agreed, notify-period and
        // shown-previously values are left out.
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
