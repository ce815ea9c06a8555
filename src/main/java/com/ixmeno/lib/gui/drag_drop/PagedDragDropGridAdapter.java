package com.ixmeno.lib.gui.drag_drop;

import android.view.View;

/**
 * интерфейс работы с сеткой приложений
 */
public interface PagedDragDropGridAdapter {
    public static final int TOP = 1;
    public static final int BOTTOM = 2;
    /**
     * AUTOMATIC is negative, so it cannot clash with TOP or BOTTOM.
     */
    public static final int AUTOMATIC = -1;

    int pageCount();

    //number of columns
    int columnCount();

    //number of rows
    int rowCount();

    //return true to disable the zoom animations when changing page, otherwise return false
    boolean disableZoomAnimationsOnChangePage();

    int itemCountInPage(int page);

    int deleteDropZoneLocation();

    boolean showRemoveDropZone();

    View view(int row, int col);

    /**
     * The page index and the item's position within that page identify which item to move.
     */
    void moveItemToPreviousPage(int page, int position);

    void moveItemToNextPage(int page, int position);

    void addItem(int page, int position, DragListItem item);

    void deleteItem(int page, int position);

    Object getItemAt(int page, int position);

    void swapItems(int page, int from, int to);

    void setApplistener(LaunchPackageListener listener);

    int getPageWidth(int page);

    void printLayout();
}
