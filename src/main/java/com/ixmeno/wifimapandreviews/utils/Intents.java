/*
 * Holds the action strings of the app's local broadcasts, grouped by the feature that sends or
 * receives them. SpecialCard's receiver switches on the card SHOW_ and HIDE_ actions. It sends
 * SPECIALCARD_SHOWN and SPECIALCARD_HIDDEN whenever its card strip appears or disappears.
 */
package com.ixmeno.wifimapandreviews.utils;

public class Intents
{
	/*
	 * Actions of the local broadcasts used inside the app
	 */
	public static final String	SPECIALCARD_SHOWN					= "com.ixmeno.cards.shown";
	/**
	 * SpecialCard sends this and SPECIALCARD_SHOWN when its strip slides out or in, including when
	 * its timer hides it for lack of network.
	 */
	public static final String	SPECIALCARD_HIDDEN					= "com.ixmeno.cards.hidden";

	/**
	 * Each card action is a case label in SpecialCard's string switch, so it must stay a
	 * compile-time constant and distinct from the other labels there.
	 */
	public static final String	SHOW_RATE							= "com.ixmeno.cards.show_rate";
	public static final String	HIDE_RATE							= "com.ixmeno.cards.hide_rate";
	/**
	 * SpecialCard's receiver listens only for SHOW_RATE and HIDE_RATE, not this action.
	 */
	public static final String	SHOW_RATE_IF_NEEDED					= "com.ixmeno.cards.show_rate_if_needed";

	/**
	 * Show actions carry a "region" JSON extra and a "region_id" extra, while hide actions carry
	 * only region_id (plus "delayed" for HIDE_OFFLINE_DOWNLOADING). SpecialCard builds card tags
	 * from the SHOW_ string plus "_" plus region_id and maps each HIDE_ action back to that SHOW_
	 * string, so show and hide stay matched if a value changes.
	 */
	public static final String	SHOW_OFFLINE_OFFER					= "com.ixmeno.cards.offline.show_offer";
	public static final String	HIDE_OFFLINE_OFFER					= "com.ixmeno.cards.offline.hide_offer";
	public static final String	SHOW_OFFLINE_EXPIRED				= "com.ixmeno.cards.offline.show_expired";
	public static final String	HIDE_OFFLINE_EXPIRED				= "com.ixmeno.cards.offline.hide_expired";
	public static final String	SHOW_OFFLINE_DOWNLOADING			= "com.ixmeno.cards.offline.show_dwnlg";
	public static final String	HIDE_OFFLINE_DOWNLOADING			= "com.ixmeno.cards.offline.hide_dwnlg";

	public static final String	OPEN_DRAWER							= "com.ixmeno.intents.open_drawer";
	public static final String	CLOSE_DRAWER						= "com.ixmeno.intents.close_drawer";

	public static final String	DRAWER_OPENED						= "com.ixmeno.intents.drawer_opened";
	public static final String	DRAWER_CLOSED						= "com.ixmeno.intents.drawer_closed";

	public static final String	SHOW_BUBBLES						= "com.ixmeno.intents.show_bubbles";
	public static final String	HIDE_BUBBLES						= "com.ixmeno.intents.hide_bubbles";

	public static final String	SHOW_OFFLINE_DIALOG					= "com.ixmeno.offline.show";
	public static final String	GOTO_MAP_REGION						= "com.ixmeno.offline.goto_map_region";
	public static final String	ASK_STOP_OFFLINE_DOWNLOADING		= "com.ixmeno.offline.askstop";
	/**
	 * Its value differs from SHOW_OFFLINE_OFFER only in the prefix, so a filter for one never
	 * matches the other.
	 */
	public static final String  SHOW_OFFLINE_OFFER_DIALOG           = "com.ixmeno.offline.show_offer";

	public static final String	OPEN_SEARCH							= "com.ixmeno.intents.open_search";
	public static final String	HIDE_SEARCH							= "com.ixmeno.intents.hide_search";

	public static final String	SET_FILTER_VALUE					= "com.ixmeno.intents.set_filter_value";
	public static final String	REFRESH_FILTER_VALUE				= "com.ixmeno.intents.refresh_filter_value";

	public static final String	GOT_POINT							= "com.ixmeno.intents.got_point";
	public static final String	GOT_LOCATION						= "com.ixmeno.intents.got_location";

	public static final String	MAP_CHANGE							= "com.ixmeno.intents.map_change";

	public static final String  REGIONS_ITEM_REMOVE					= "com.ixmeno.regions.item_remove";
	public static final String  REGIONS_ITEM_REMOVED				= "com.ixmeno.regions.item_removed";
	public static final String  REGIONS_INVALIDATE					= "com.ixmeno.regions.invalidate";

	public static final String  REGIONS_ITEM_LOAD_PREPARE = "com.ixmeno.regions.item_load.prepare";
	public static final String  REGIONS_ITEM_LOAD_START = "com.ixmeno.regions.item_load.start";
	public static final String  REGIONS_ITEM_LOAD_PROGRESS = "com.ixmeno.regions.item_load.progress";
	public static final String  REGIONS_ITEM_LOAD_PROCESS = "com.ixmeno.regions.item_load.process";
	public static final String  REGIONS_ITEM_LOAD_FINISH = "com.ixmeno.regions.item_load.finish";
	public static final String  REGIONS_ITEM_LOAD_FAIL = "com.ixmeno.regions.item_load.fail";

	public static final String  REGIONS_LIST_LOAD_PREPARE = "com.ixmeno.regions.list_load.prepare";
	public static final String  REGIONS_LIST_LOAD_START = "com.ixmeno.regions.list_load.start";
	public static final String  REGIONS_LIST_LOAD_PROGRESS = "com.ixmeno.regions.list_load.progress";
	public static final String  REGIONS_LIST_LOAD_FINISH = "com.ixmeno.regions.list_load.finish";
	public static final String  REGIONS_LIST_LOAD_FAIL = "com.ixmeno.regions.list_load.fail";
	public static final String  START_SUBSCRIPTION = "com.ixmeno.subscription.start";
	public static final String  ASK_SUBSCRIPTION = "com.ixmeno.subscription.ask";
}
