/*
 * Holds one page's items in an ordered list that callers can read or replace directly. swapItems
 * and deleteItem change that list in place and return it, while removeItem returns the item it
 * took out.
 */
package com.ixmeno.lib.gui.drag_drop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** класс обеспечивает представление страница приложений drag'n'drop и методы работы со страницами */
public class Page {
	private List<DragListItem> items = new ArrayList<DragListItem>();

	public List<DragListItem> getItems() {
		return items;
	}

	public void setItems(List<DragListItem> items) {
		this.items = items;
	}

	public void addItem(DragListItem item) {
		items.add(item);
	}

	/**
	 * Both positions must be valid indexes, or Collections.swap throws IndexOutOfBoundsException.
	 */
	public List<DragListItem> swapItems(int fromPosition, int toPosition) {
		Collections.swap(items, fromPosition, toPosition);
		return items;
	}

	public DragListItem removeItem(int fromPosition) {

		DragListItem item = items.get(fromPosition);
		items.remove(fromPosition);
		return item;
	}

	public List<DragListItem> deleteItem(int fromPosition) {
		items.remove(fromPosition);
		return items;
	}
}
