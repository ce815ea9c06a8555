/*
 * Plain holder passed to Item click and long-click listeners, bundling the row view, its view
 * holder, toolbar, type code and item with two spare strings and two spare longs, all set by the
 * constructor.
 */
package com.ixmeno.wifimapandreviews.model;

import android.view.View;

public class ItemTag {
	public View v;
	public Object oViewHolder;
	public View toolbar;	
	public int eType;
	public Item oItem;
	public String sText1;
	public String sText2;
	public long nLong1;
	public long nLong2;
	
	public ItemTag(View v, Object oViewHolder, View toolbar, int eType, Item oItem,
			String sText1, String sText2, long nLong1, long nLong2) {
		super();
		this.v = v;
		this.oViewHolder = oViewHolder;
		this.toolbar = toolbar;		
		this.eType = eType;
		this.oItem = oItem;
		this.sText1 = sText1;
		this.sText2 = sText2;
		this.nLong1 = nLong1;
		this.nLong2 = nLong2;
	}
}
