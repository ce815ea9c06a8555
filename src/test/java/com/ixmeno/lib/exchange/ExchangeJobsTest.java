package com.ixmeno.lib.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.ixmeno.lib.exchange.base.nezabudka.EventCollectorBase;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Imaginerium;
import com.ixmeno.lib.exchange.common.PacketsCommon;
import com.ixmeno.lib.exchange.common.Response;
import com.ixmeno.lib.exchange.common.Servers;
import com.ixmeno.lib.exchange.common.cache.Cache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The exchange layer's jobs against stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExchangeJobsTest extends ServerTestBase {

	@Test
	public void pingCarriesThePassportAndStoresTheIdentityAnswered() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences ex = ctx.getSharedPreferences("ixmeno_ex", Context.MODE_PRIVATE);
		ExchangeLib.ping();   // as the start does
		await("the ping stored a uid", () -> !ex.getString("uid", "").isEmpty());

		List<String> pings = received("ping");
		JSONObject client = new JSONObject(pings.get(pings.size() - 1));
		assertEquals("wifimapandreviews", client.getString("app"));
		assertEquals("android", client.getString("plid"));
		assertEquals(1, client.getInt("verid"));

		// the next packet carries the identity it was given
		EventCollectorBase.createEvent("open_point", "identity", Dates.getTimeNow());
		await("event sent", () -> received("nezabudka").stream().anyMatch(m -> m.contains("identity")));
		String uid = ex.getString("uid", "");
		assertEquals(((Map<?, ?>) call("clients")).get(uid), ex.getString("hid", ""));
		assertEquals(uid, SettingsExchange.UID);
		assertEquals(uid, ExchangeCommander.oPassport.getJson().getString("uid"));
		assertEquals(ex.getString("hid", ""), ExchangeCommander.oPassport.getJson().getString("hid"));
	}

	@Test
	public void eventReachesTheServerAndLeavesTheQueue() throws Exception {
		long ts = Dates.getTimeNow();
		EventCollectorBase.createEvent("open_addreview_point", "portal", ts);
		await("nezabudka message", () -> received("nezabudka").stream().anyMatch(m -> m.contains("open_addreview_point")));

		String msg = received("nezabudka").stream().filter(m -> m.contains("open_addreview_point")).findFirst().get();
		JSONObject event = new JSONObject(msg).getJSONArray("events").getJSONObject(0);
		assertEquals("open_addreview_point", event.getString("a"));
		assertEquals(ts, event.getLong("ts"));
		assertEquals("portal", event.getString("act"));
		await("queue empty", () -> queued() == 0);
	}

	@Test
	public void imageIsFetchedThroughTheCache() throws Exception {
		Servers flags = new Servers("https", "static.example", 443, "img/flags/");
		AtomicReference<Bitmap> got = new AtomicReference<>();
		AtomicInteger downloads = new AtomicInteger();
		Imaginerium.loadImageThroughCache(flags, "de.png", callback(got, downloads));
		await("image loaded", () -> got.get() != null);
		assertTrue(got.get().getWidth() > 0);
		assertEquals(1, downloads.get());
		assertTrue(ProtoBaseApplication.getImageCache().isCached("de.png"));

		// a second load comes from the cache, without a download
		got.set(null);
		Imaginerium.loadImageThroughCache(flags, "de.png", callback(got, downloads));
		await("image from the cache", () -> got.get() != null);
		assertEquals(1, downloads.get());
	}

	@Test
	public void aServerThatDoesNotAnswerGivesANegativeCodeAndIsRemembered() throws Exception {
		String live = System.getProperty(Servers.PROPERTY);
		System.setProperty(Servers.PROPERTY, "http://127.0.0.1:9");
		try {
			Servers down = new Servers("https", "maps.service.example", 443, "api");
			assertFalse(ConnectionUnit.isServerTimeoutedCheck(down.get()));
			Response r = ConnectionUnit.sendPacket(down, PacketsCommon.preparePacket());
			assertTrue(r.getResponceCode() < 0);
			assertFalse(r.isResponceCodeOk());
			assertTrue(ConnectionUnit.isServerTimeoutedCheck(down.get()));
			assertEquals(Response.EXCHANGE_ERROR, ConnectionUnit.sendPacket(down, null).getResponceCode());
		} finally {
			System.setProperty(Servers.PROPERTY, live);
		}
	}

	@Test
	public void aCachedFileOutlivesNotItsTimeToLive() throws Exception {
		Cache cache = ProtoBaseApplication.getImageCache();
		cache.put("ttl_test", new ByteArrayInputStream(new byte[]{1, 2, 3}), 0).close();
		assertFalse(cache.isCached("ttl_test"));
		assertNull(cache.put("none", null, 60));
		cache.put("kept", new ByteArrayInputStream(new byte[]{1, 2, 3}), 60).close();
		assertTrue(cache.isCached("kept"));
	}

	private static Imaginerium.ILoadCallback callback(AtomicReference<Bitmap> got, AtomicInteger downloads) {
		return new Imaginerium.ILoadCallback() {
			@Override public void onStartLoad() {}
			@Override public void onStartDownload() { downloads.incrementAndGet(); }
			@Override public void onFinishLoad(Bitmap oBmp) { got.set(oBmp); }
			@Override public void onErrorLoad() {}
			@Override public void onNoFile() {}
		};
	}

	private static int queued() {
		Context ctx = RuntimeEnvironment.getApplication();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("ixmeno_events.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
			 Cursor c = db.rawQuery("select count(*) from events", null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}
}
