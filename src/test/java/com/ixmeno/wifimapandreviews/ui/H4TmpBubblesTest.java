package com.ixmeno.wifimapandreviews.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H4TmpBubblesTest {
	@Test
	public void parse() throws Exception {
		Class<?> c = Class.forName("LocalServer");
		Object server = c.getMethod("start", int.class).invoke(null, 0);
		System.setProperty("ixmeno.server", (String) c.getMethod("url").invoke(server));
		com.ixmeno.lib.exchange.common.Response r = com.ixmeno.lib.exchange.common.ConnectionUnit.sendPacket(com.ixmeno.wifimapandreviews.utils.SettingsWifi.SRV_WIFI,
				(org.json.JSONObject) Class.forName("com.ixmeno.wifimapandreviews.bubbles.PackectsActions").getMethod("getGetActionsPacket", long.class).invoke(null, 1L));
		System.out.println("DBG ok=" + com.ixmeno.lib.exchange.common.Response.isResponceCodeOk(r));
		org.json.JSONObject m = com.ixmeno.lib.exchange.common.Response.getMessage(r, "wifi user actions");
		System.out.println("DBG msg=" + (m == null ? null : m.toString().substring(0, 200)));
		org.json.JSONArray a = m.optJSONArray("actions");
		for (int i = 0; i < a.length(); i++)
			System.out.println("DBG item " + com.ixmeno.wifimapandreviews.bubbles.BubbleViewActions.getItem(a.optJSONObject(i)));
	}
}
