/*
 * Maps points and their spot, network and access types to drawable resource ids and keeps the
 * status text colours. Each getter is a switch with a fallback for unlisted values;
 * getSpotImageIdColored and getSpotImageIdWhite map the same spot types to matching chooseicon and
 * pinicon images, and MapBitmapFactory uses the white set and getAccessImage when drawing map
 * pins. initColors must run before aStatusColors is read, since the array stays null until then.
 */
package com.ixmeno.wifimapandreviews.utils.ui;

import android.content.res.Resources;

import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.model.Point;

public class NetworkVisUtils
{

	/**
	 * Инициализация всех цветов
	 *
	 * @param oRes
	 */
	public static void initColors(Resources oRes) {
		// Fills the array only once; later calls, even with other Resources, keep the first
		// colours. Indices 0, 1 and 2 hold the regular, connecting and connected colours.
		if (aStatusColors == null) {
			aStatusColors = new int[]{
					oRes.getColor(R.color.networks_text_regular),
					oRes.getColor(R.color.networks_text_connecting),
					oRes.getColor(R.color.networks_text_connected)};
		}
	}

	/**
	 * Цвета для статусов
	 */
	public static int[] aStatusColors;

	/**
	 * Получить ИД изображения для сигнала
	 *
	 * @return
	 */
	public static int getSignalDrawableRes(Point oItem)
	{
		// Chooses the icon by spot type alone, ignoring the point's network type.
		return getSpotImageIdWhite(oItem.getSpotType());
	}

	/**
	 * Получить ИД изображения для фона сигнала
	 *
	 * @return
	 */
	public static int getSignalBackDrawableRes(Point oItem)
	{
		// Network type 2 gives a green circle and 3 an orange one; every other value, including 0
		// and negatives, gives gray.
		switch (oItem.getNetworkType())
		{
			case 2:
				return R.drawable.circle_green;
			case 3:
				return R.drawable.circle_orange;
			default:
				return R.drawable.circle_gray;
		}
	}

	/**
	 * Получить ИД цветного значка для сигнала
	 * @param eSpotType
	 * @return
	 */
	public static int getSpotImageIdColored(Point.EPointSpotType eSpotType)
	{
		// Spot types not listed, such as PST_UNKNOWN, fall to chooseicon_unknow; cinema maps to
		// movie, business to office and concert to club.
		switch (eSpotType)
		{
			case PST_CAFE:
				return R.drawable.chooseicon_cafe;
			case PST_CINEMA:
				return R.drawable.chooseicon_movie;
			case PST_AIRPORT:
				return R.drawable.chooseicon_airport;
			case PST_SHOP:
				return R.drawable.chooseicon_shop;
			case PST_BAR:
				return R.drawable.chooseicon_bar;
			case PST_BUSINESS:
				return R.drawable.chooseicon_office;
			case PST_CONCERT:
				return R.drawable.chooseicon_club;
			case PST_FITNESS:
				return R.drawable.chooseicon_fitness;
			case PST_HOME:
				return R.drawable.chooseicon_home;
			case PST_HOTEL:
				return R.drawable.chooseicon_hotel;
			case PST_LIBRARY:
				return R.drawable.chooseicon_library;
			case PST_MUSEUM:
				return R.drawable.chooseicon_museum;
			case PST_PARK:
				return R.drawable.chooseicon_park;
			case PST_POST:
				return R.drawable.chooseicon_post;
			case PST_RAILWAY:
				return R.drawable.chooseicon_railway;
			case PST_SALON:
				return R.drawable.chooseicon_salon;
			case PST_SCHOOL:
				return R.drawable.chooseicon_school;
			case PST_BANK:
				return R.drawable.chooseicon_bank;
			case PST_GLOBAL:
				return R.drawable.chooseicon_global;
			default:
				return R.drawable.chooseicon_unknow;
		}
	}

		/**
		 * Получить ИД белого значка для сигнала
		 * @param eSpotType
		 * @return
		 */
	public static int getSpotImageIdWhite(Point.EPointSpotType eSpotType)
	{
		// Same case list and fallback as getSpotImageIdColored, so a new spot type must be added
		// to both switches.
		switch (eSpotType)
		{
			case PST_CAFE:
				return R.drawable.pinicon_cafe;
			case PST_CINEMA:
				return R.drawable.pinicon_movie;
			case PST_AIRPORT:
				return R.drawable.pinicon_airport;
			case PST_SHOP:
				return R.drawable.pinicon_shop;
			case PST_BAR:
				return R.drawable.pinicon_bar;
			case PST_BUSINESS:
				return R.drawable.pinicon_office;
			case PST_CONCERT:
				return R.drawable.pinicon_club;
			case PST_FITNESS:
				return R.drawable.pinicon_fitness;
			case PST_HOME:
				return R.drawable.pinicon_home;
			case PST_HOTEL:
				return R.drawable.pinicon_hotel;
			case PST_LIBRARY:
				return R.drawable.pinicon_library;
			case PST_MUSEUM:
				return R.drawable.pinicon_museum;
			case PST_PARK:
				return R.drawable.pinicon_park;
			case PST_POST:
				return R.drawable.pinicon_post;
			case PST_RAILWAY:
				return R.drawable.pinicon_railway;
			case PST_SALON:
				return R.drawable.pinicon_salon;
			case PST_SCHOOL:
				return R.drawable.pinicon_school;
			case PST_BANK:
				return R.drawable.pinicon_bank;
			case PST_GLOBAL:
				return R.drawable.pinicon_global;
			default:
				return R.drawable.pinicon_unknow;
		}
	}

	/**
	 * Получить ресурс для отображения метки доступности
	 * @param eAccessType
	 * @return
	 */
	public static int getAccessImage(Point.EPointAccessType eAccessType) {
		// 0 means no image: unknown and free access carry no badge, and any constant not listed
		// also reaches the final return 0.
		switch(eAccessType) {

			case AT_UNKNOWN :
				return 0;
			case AT_FREE:
				return 0;
			case AT_PAY:
				return R.drawable.access_pay;
			case AT_TRIAL:
				return R.drawable.access_trial;
			case AT_SHAREWARE:
				return R.drawable.access_shareware;
		}
		return 0;
	}

}
