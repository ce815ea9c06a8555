package com.ixmeno.wifi.gui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.ui.MapsActivity;
import com.ixmeno.wifimapandreviews.ui.SpeedTestActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.ixmeno.wifi.LocalServerRule;

@RunWith(RobolectricTestRunner.class)
public class PopupHelpActivityTest {

    /** the application starts with every server call on the local server */
    @ClassRule
    public static LocalServerRule server = new LocalServerRule();

    private static PopupHelpActivity start(String from) {
        Intent intent = new Intent().setClassName("com.ixmeno.wifimapandreviews", PopupHelpActivity.class.getName())
                .putExtra("activity", from).putExtra("btn_height", 120);
        return Robolectric.buildActivity(PopupHelpActivity.class, intent).setup().get();
    }

    /** the radio buttons pick one shortcut; a shortcut opens its screen and closes the popup */
    @Test
    public void shortcutsOpenTheirScreens() {
        PopupHelpActivity act = start("map");
        act.findViewById(R.id.radio_speed).performClick();
        assertEquals(View.INVISIBLE, act.findViewById(R.id.popup_first_line).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.popup_third_line).getVisibility());

        act.findViewById(R.id.popup_third_line).performClick();
        assertEquals(SpeedTestActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(act.isFinishing());

        act = start("map");
        act.findViewById(R.id.popup_second_line).performClick();
        assertEquals(MapsActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    /** from the networks screen only the map entry is offered, in the third line */
    @Test
    public void fromNetworksOnlyTheMap() {
        PopupHelpActivity act = start("networks");
        assertEquals(View.GONE, act.findViewById(R.id.radioGroup1).getVisibility());
        assertEquals(View.INVISIBLE, act.findViewById(R.id.popup_first_line).getVisibility());
        assertEquals(act.getString(R.string.map_header), ((TextView) act.findViewById(R.id.tv_popup_title03)).getText().toString());
        act.findViewById(R.id.popup_third_line).performClick();
        assertEquals(MapsActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        act = start("networks");
        act.findViewById(R.id.im_popup_cancel).performClick();
        assertTrue(act.isFinishing());
    }
}
