package com.ixmeno.lib.exchange.files;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.common.Imaginerium;
import com.ixmeno.lib.exchange.common.Log;

import org.json.JSONObject;

/**
 * Класс для хранения базовых данных для изображения и блоков для заполнения его в блоки обмена.<br>
 * В основном применяется для аватара лица или его фото
 *
 */
public class Image extends FileBase
{
	/** Виды допустимых изображений */
	public enum EImageSize
	{
		/** Большие изображения (оригинальные) */
		IS_BIG,
		/** Средние изображения */
		IS_MED,
		/** Маленькие изображения (иконки) */
		IS_SMALL,
		/** Не картинки (сметящийся значок) */
		IS_NO,
		;

		/**
		 * Получение строки для отправки на сервер для установки готовой картинки к лицу
		 * @return строку
		 */
		public String string()
		{
			// IS_NO has no server string and gives "".
			switch(this)
			{
			case IS_BIG:
				return "l";
			case IS_MED:
				return "m";
			case IS_SMALL:
				return "s";
			}
			return "";
		}
		
		/**
		 * Получение размера изображения по строке
		 * @param sSize строка, полученная от сервера (s, m, l)
		 * @return размер картинки
		 */
		public static EImageSize val(String sSize)
		{
			// sSize must not be null. Any unrecognised string maps to IS_NO.
			if(sSize.equals("s")) return IS_SMALL;
			if(sSize.equals("m")) return IS_MED;
			if(sSize.equals("l")) return IS_BIG;
			return IS_NO;
		}
	};

	/** Изображение */
	private Bitmap oBitmap;
	/** Размер изображения*/
	private EImageSize eSize;

	/**
	 * Конструктор изображения по другому изображению
	 * @param oImage исходное изображение
	 */
	public Image(Image oImage)
	{
		// Copies only the key and size. The bitmap and bytes stay null.
		super(oImage.getKey(), EFileType.FT_IMAGE);
		this.eSize = oImage.eSize;
	}

	/**
	 * Контсруктор изображения по заготовленному изображению
	 * @param sKey ключ изображения
	 * @param eSize размер изображения
	 */
	public Image(String sKey, EImageSize eSize)
	{
		super(sKey, EFileType.FT_IMAGE);
		this.eSize = eSize;
	}

	/**
	 * Контсруктор изображения по ключу и строке размера
	 * @param sKey ключ изображения
	 * @param sSize размер изображения
	 */
	Image(String sKey, String sSize)
	{
		super(sKey, EFileType.FT_IMAGE);

		// Same mapping as EImageSize.val: "s", "m", "l", and anything else is IS_NO. sSize must
		// not be null.
		if(sSize.equals("s")) eSize = EImageSize.IS_SMALL;
		else
		if(sSize.equals("m")) eSize = EImageSize.IS_MED;
		else
		if(sSize.equals("l")) eSize = EImageSize.IS_BIG;
		else
			eSize = EImageSize.IS_NO;
	}

	/**
	 * Контсруктор изображения по бандлу
	 * @param oData данные изображения
	 */
	public Image(Bundle oData)
	{
		super(oData);
		// The size is stored as its ordinal, so the EImageSize constants must keep their order.
		eSize = EImageSize.values()[oData.getInt("eSize")];
	}

	@Override
	public Bundle getState()
	{
		Bundle oState = super.getState();
		oState.putInt("eSize", eSize.ordinal());
		return oState;
	}

	/**
	 * Получение изображения в виде Bitmap
	 * @return изображение
	 */
	public Bitmap getBitmap()
	{
		return oBitmap;
	}

	/**
	 * Установка изображения по Bitmap
	 * @param oBitmap объект битмап
	 * @return this
	 */
	public Image setBitmap(Bitmap oBitmap)
	{
		this.oBitmap = oBitmap;
		// vFile is replaced as well, from Imaginerium.getBitmapFile, so old bytes are not left
		// next to a new bitmap.
		vFile = Imaginerium.getBitmapFile(oBitmap);
		return this;
	}

	/**
	 * Генерирование битмапа по заданным исходным данным.<br>
	 * @param vFileData исходные данные изображения 
	 * @return этот же объект
	 */
	@Override
	public FileBase setData(byte[] vFileData)
	{
		// vFileData must not be null. If the bytes can't be decoded, BitmapFactory returns null;
		// oBitmap becomes null while vFile still holds the bytes.
		oBitmap = BitmapFactory.decodeByteArray(vFileData, 0, vFileData.length);
		vFile = vFileData;
		return this;
	}

	/**
	 * Установка битмапа и исходных данных изображения
	 * @param oBitmap битмап
	 * @param vFileData исходные данные изображения
	 * @return этот же объект
	 */
	public FileBase setData(Bitmap oBitmap, byte[] vFileData)
	{
		// Both values are stored as given. Nothing checks that they show the same picture.
		this.oBitmap = oBitmap;
		vFile = vFileData;
		return this;
	}

	/**
	 * Получение размера изображения в виде строки
	 * @return размер изображения
	 */
	public String getStringSize()
	{
		switch(eSize)
		{
		case IS_BIG:
			return "l";
		case IS_MED:
			return "m";
		case IS_SMALL:
			return "s";
		}
		return "";
	}

	/**
	 * Получить полный ключ изображения. Это ключ с добавлением размера через дефис.
	 * @return полный ключ
	 */
	@Override
	public String getFullKey()
	{
		// E.g. key "abc" with IS_MED gives "abc-m". IS_NO gives "abc-" with an empty suffix.
		return sKey + "-" + getStringSize();
	}

	/**
	 * Замена записи ключа для изображения
	 * @param sKeyOld старый ключ
	 * @param sKeyNew новый ключ
	 * @return произведена ли замена
	 */
	public boolean tryToReplaceKey(String sKeyOld, String sKeyNew)
	{
		// TextUtils.equals accepts nulls, so a null old key matches only a null current key.
		if(TextUtils.equals(sKeyOld, sKey))
		{
			sKey = sKeyNew;
			return true;
		} else return false;
	}

	/**
	 * Получение размера изображения в виде специального типа
	 * @return размер изображения
	 */
	public EImageSize getSize()
	{
		return eSize;
	}

	/**
	 * Изменение размера изображения
	 * @param eSize размер изображения
	 * @return this
	 */
	public Image setSize(EImageSize eSize)
	{
		this.eSize = eSize;
		return this;
	}

	/**
	 * Получение json-описания изображения с добавлением размера
	 * @return JSON объект
	 */
	@Override
	public JSONObject getJson()
	{
		JSONObject oFileDesc = super.getJson();
		try
		{
			// IS_NO writes "" here, which constructFile reads back as IS_NO.
			oFileDesc.put("size", getStringSize());
		} catch (Exception e)
		{
			Log.e(e.getMessage());
		}

		return oFileDesc;
	}

	/**
	 * @return категория файла (строкой, для сервера)
	 */
	@Override
	public String getStringType()
	{
		return "image";
	}
}
