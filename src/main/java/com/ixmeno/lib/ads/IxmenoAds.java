package com.ixmeno.lib.ads;

/**
 * Класс с настройками показа полноэкранных рекламных блоков во флаве
 *
 */
public class IxmenoAds
{
	/** включены ли во флаве полноэкранные онлайн-блоки при старте программы */
	public static boolean getIsOnlineIntEnabled_AtStart()
	{
		// Fixed flavour settings: only the online start and transition interstitials are on; every
		// offline variant and the finish variant return false.
		return true;
	}

	/** включены ли во флаве полноэкранные офлайн-блоки при старте программы */
	public static boolean getIsOfflineIntEnabled_AtStart()
	{
		return false;
	}

	/** включены ли во флаве полноэкранные онлайн-блоки после финиша программы */
	public static boolean getIsOnlineIntEnabled_AtFinish()
	{
		return false;
	}

	/** включены ли во флаве полноэкранные онлайн-блоки после перехода между окнами программы */
	public static boolean getIsOnlineIntEnabled_AtTrans()
	{
		return true;
	}

	/** включены ли во флаве полноэкранные офлайн-блоки после перехода между окнами программы */
	public static boolean getIsOfflineIntEnabled_AtTrans()
	{
		return false;
	}
}
