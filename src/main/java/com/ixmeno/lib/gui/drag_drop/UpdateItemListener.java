package com.ixmeno.lib.gui.drag_drop;

import java.util.List;

/**
 * интерфейс для обработки обновления сетки приложений
 */
public interface UpdateItemListener {

    /**
     * Receives the whole item list after a change, not just the changed item.
     */
    void update(List<DragListItem> items);
}
