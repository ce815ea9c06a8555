/*
 * Public static action-name strings under com.ixmeno, one for configuration readiness and two for
 * messages.
 */
package com.ixmeno.lib.exchange.common;

public class Intents
{
	//generic from service
	public static String CONFIG_READY = "com.ixmeno.config.READY";

	//messages
	public static String MSG_GET_SAVED = "com.ixmeno.messages.GET_SAVED";
	public static String MSG_ON_RECEIVE = "com.ixmeno.messages.ON_SRV_MESSAGE";
}
