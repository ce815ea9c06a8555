/*
 * Common base type for region list entries: an id and Bundle-driven state updates.
 */
package com.ixmeno.wifimapandreviews.model;

import android.os.Bundle;

public abstract class RegionListItem
{
	abstract public String getId();
	
	abstract public void updateByState(Bundle data);
}
