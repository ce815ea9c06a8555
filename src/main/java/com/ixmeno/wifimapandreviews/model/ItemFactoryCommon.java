/*
 * Holds the shared base type code; IT_UNKNOWN equals that base, 0.
 */
package com.ixmeno.wifimapandreviews.model;

public class ItemFactoryCommon {
	static private final int IT_COMMON_BASE = 0;
	static public final int IT_UNKNOWN = IT_COMMON_BASE + 0; 
}
