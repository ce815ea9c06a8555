package com.ixmeno.lib.gui.drag_drop;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import com.ixmeno.wifi.LocalServerRule;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    /** the application starts with every server call on the local server */
    @ClassRule
    public static LocalServerRule server = new LocalServerRule();

    /** items move, leave and come back through JSON and a parcel as the launcher grid stores them */
    @Test
    public void itemsMoveAndSurviveStorage() throws Exception {
        DragListItem map = new DragListItem("ic_map", "Map", "activity://map", DragListItem.TYPE_ACTIVITY);
        DragListItem app = new DragListItem("ic_app", "Other", "com.example.other", DragListItem.TYPE_APPLICATION);
        DragListItem plus = new DragListItem("ic_plus", "+", "plus", DragListItem.TYPE_PLUS);
        Page page = new Page();
        page.addItem(map);
        page.addItem(app);
        page.addItem(plus);

        assertEquals(Arrays.asList(plus, app, map), page.swapItems(0, 2));
        assertEquals(app, page.removeItem(1));
        assertEquals(Arrays.asList(plus, map), page.getItems());

        DragListItem fromJson = new DragListItem(new JSONObject(map.toString()));
        assertEquals("Map", fromJson.getTitle());
        assertEquals(DragListItem.TYPE_ACTIVITY, fromJson.getType());
        assertEquals("ic_map", fromJson.getIcon());

        Parcel p = Parcel.obtain();
        app.writeToParcel(p, 0);
        p.setDataPosition(0);
        DragListItem fromParcel = DragListItem.CREATOR.createFromParcel(p);
        p.recycle();
        assertEquals("com.example.other", fromParcel.getLink());
        assertEquals(app, fromParcel);
    }
}
