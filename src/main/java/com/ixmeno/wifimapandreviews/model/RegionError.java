/*
 * Carries an error message as a list item: it has no id, shows its text, and ignores state
 * updates.
 */
package com.ixmeno.wifimapandreviews.model;

import android.os.Bundle;

public class RegionError extends RegionListItem
{
	public String text;
	
	public RegionError(String text)
	{
		this.text = text;
	}
	
	@Override
	public String toString()
	{
		return text;
	}
	
	@Override
	public String getId()
	{
		return null;
	}

	@Override
	public void updateByState(Bundle data)
	{
	}
}
