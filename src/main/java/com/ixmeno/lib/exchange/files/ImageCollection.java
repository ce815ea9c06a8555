package com.ixmeno.lib.exchange.files;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Хранилище изображений. Практически как обычный массив.
 */
public class ImageCollection extends ArrayList<Image>
{
	private static final long serialVersionUID = -8624836654220263872L;
	/**
	 * Only add(Image) records keys here. Removing items or changing an image's key later does not
	 * update this set.
	 */
	private HashSet<String> oKeys = new HashSet<String>();

	public ImageCollection()
	{
		super();
	}

	/**
	 * Конструктор колекции изображений с одним изображением
	 * @param oImage изображение
	 */
	public ImageCollection(Image oImage)
	{
		super();
		add(oImage);
	}

	/**
	 * Добавление изображения
	 * @param oImage добавляемое изображение
	 */
	@Override
	public boolean add(Image oImage)
	{
		if(super.add(oImage))
		{
			oKeys.add(oImage.sKey);
			return true;
		} else
			return false;
	}

	/**
	 * Проверка присутствия заданного ключа в наличии изображений
	 * @param sKey проверка изображения
	 * @return да/нет
	 */
	public boolean containsKey(String sKey)
	{
		return oKeys.contains(sKey);
	}

}
