package com.ixmeno.lib.exchange;

/**
 * Настройки для элементов, устанавливаемые извне
 */
public class SettingsCommon
{
	public static boolean    bRateShown     = false; //показан ли диалог рейтинга за сессию
	/**
	 * Set in ProtoBaseApplication.onCreate from getPortalClass().
	 */
	public static Class<?> oPortalClass; //активность для показа нотификации

	/**
	 * Both purchase flags are set from default preferences in ProtoBaseApplication.onCreate, in
	 * every process.
	 */
	public static boolean bNoAdvPurchased = false;//реклама убрана
	public static boolean bSubscrPurchased = false;//платная подписка, реклама убрана, но нужен тест времени

	public final static String RATE_TAG    = "app_rated"; //таг лога проверки на показ диалога рейтинга (для консоли "adb logcat | grep app_rated")
	public final static String RATE_TAG_TS = "app_rate_next_ts"; //таг ts для следующего показа

	public static long nRateShowTS; //время следующей итерации

	/**
	 * Идентификатор иконки нотификации; иконка лаунчера, если 0
	 */
	public static int nIconRes = 0;

	public final static int IMAGE_MAXIMUM_X = 800;
	public final static int IMAGE_MAXIMUM_Y = 600;

	public static final int DISCLAIMER_VERSION = 1;
}
