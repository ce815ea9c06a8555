// Stand-in for the in-house ad library's shared ad states: the connection state an ad was loaded
// in and how a click on an offline ad is handled.
package com.ixmeno.lib.adv;

public class AdvancedAd
{
	public enum AdConnState { ONLINE, OFFLINE }

	public enum AdNotifMode { NONE, NOTIBAR_ONCONN, OPEN_GP_ONCONN }

	public static AdNotifMode eOpenMode = AdNotifMode.NONE;
}
