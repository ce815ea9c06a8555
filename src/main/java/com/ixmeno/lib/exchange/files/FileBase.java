package com.ixmeno.lib.exchange.files;

import android.os.Bundle;

import com.ixmeno.lib.exchange.common.Log;

import org.json.JSONObject;

public class FileBase extends ProtoFileBase
{
	/** Тип файла */
	protected EFileType eType; // не путать с getStringType! этот тип более общий
	/** данные файла */
	protected byte[] vFile;

	/** Виды загружаемых записей */
	public enum EFileType
	{
		/** Файл */
		FT_FILE,
		/** Рисунок */
		FT_IMAGE,
	}

	/**
	 * Создание аттачмена
	 * @param sKey - ключ
	 * @param eType тип аттачмена
	 */
	FileBase(String sKey, EFileType eType)
	{
		this.sKey = sKey;
		this.eType = eType;
	}

	/**
	 * Контсруктор аттачмента по бандлу
	 * @param oItem данные аттачмента
	 */
	public FileBase(Bundle oItem)
	{
		// Reads back what getState writes. The type is stored as its ordinal, so reordering
		// EFileType breaks restoring saved bundles.
		eType = EFileType.values()[oItem.getInt("eType")];
		sKey = oItem.getString("sKey");
	}

	public Bundle getState()
	{
		Bundle oState = new Bundle();
		oState.putInt("eType", eType.ordinal());
		oState.putString("sKey", sKey);

		return oState;
	}

	/**
	 * Получение типа прикрепляемого файла
	 * @return тип файла
	 */
	public EFileType getType()
	{
		return eType;
	}

	/**
	 * Получение полного ключа
	 * @return a key string
	 */
	public String getFullKey()
	{
		return sKey;
	}

	/**
	 * Получение данных файла
	 * @return an array of bytes
	 */
	public byte[] getData()
	{
		return vFile;
	}

	/**
	 * @param vFile data to set
	 */
	public FileBase setData(byte[] vFile)
	{
		this.vFile = vFile;
		return this;
	}

	/**
	 * Получение json-описания объекта
	 * @return JSON объект
	 */
	public JSONObject getJson()
	{
		JSONObject oFileDesc = new JSONObject();
		try
		{
			// getStringType is overridden, so an Image is written with type "image" here.
			oFileDesc.put("type", getStringType());
			oFileDesc.put("key", sKey);
		} catch (Exception e)
		{
			Log.e(e.getMessage());
		}

		return oFileDesc;
	}


	/**
	 * @return категория файла (строкой, для сервера)
	 */
	public String getStringType()
	{
		return "file";
	}

	/**
	 * Конструирование файла из json-данных
	 * @param oFile json-описание файла
	 * @return полученный файл
	 */
	public static FileBase constructFile(JSONObject oFile)
	{
		try
		{
			String sType = oFile.getString("type"),
					sItemKey = oFile.getString("key");

			// Only "image" yields an Image; any other type becomes a plain file. A missing or null
			// size becomes "", which maps to IS_NO.
			if(sType.equals("image"))
			{
				if(oFile.has("size") &&	!oFile.isNull("size"))
				{
					return new Image(sItemKey, oFile.getString("size"));
				} else
				{
					return new Image(sItemKey, "");
				}
			} else
			{
				return new FileBase(sItemKey, EFileType.FT_FILE);
			}

		} catch(Exception e)
		{
			// A missing type or key is logged and null is returned, so callers must check the
			// result.
			Log.e(e.getMessage());
		}
		return null;
	}
}
