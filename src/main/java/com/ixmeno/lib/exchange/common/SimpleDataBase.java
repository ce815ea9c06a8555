/*
 * Wraps one private SharedPreferences file named by sConfigName and gives subclasses typed
 * setters. Each setter saves through apply, which updates memory at once and writes to disk in the
 * background, so a read straight after sees the new value.
 */
package com.ixmeno.lib.exchange.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Простая таблица настройки
 */
public class SimpleDataBase
{

	protected SharedPreferences oData;

	public SimpleDataBase(Context oContext, String sConfigName)
	{
		oData = oContext.getSharedPreferences(sConfigName, Context.MODE_PRIVATE);
	}

	protected void setLong(String sKey, long nValue)
	{
		SharedPreferences.Editor oEditor = oData.edit();
		oEditor.putLong(sKey, nValue);
		oEditor.apply();
	}

	protected void setString(String sKey, String sValue)
	{
		SharedPreferences.Editor oEditor = oData.edit();
		oEditor.putString(sKey, sValue);
		oEditor.apply();
	}

	protected void setBoolean(String sKey, boolean bValue)
	{
		SharedPreferences.Editor oEditor = oData.edit();
		oEditor.putBoolean(sKey, bValue);
		oEditor.apply();
	}
}
