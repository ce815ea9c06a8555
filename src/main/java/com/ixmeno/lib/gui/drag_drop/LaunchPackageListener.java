/*
 * Callbacks for opening an item as an activity or a package, or for showing a list of items in a
 * dialog.
 */
package com.ixmeno.lib.gui.drag_drop;

import java.util.ArrayList;

/**
 * интерфейс для обработки запуска пакета
 */
public interface LaunchPackageListener
{
	void launchActivity(DragListItem oItem);

	void launchDialog(ArrayList<DragListItem> vList);

	void launchPackage(DragListItem oItem);
}
