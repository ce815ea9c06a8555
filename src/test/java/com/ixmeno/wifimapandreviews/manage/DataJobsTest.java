package com.ixmeno.wifimapandreviews.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Servers;
import com.ixmeno.lib.exchange.map.Buratino;
import com.ixmeno.wifimapandreviews.bubbles.ActionsBubbleListView;
import com.ixmeno.wifimapandreviews.db.DbMyReviewCache;
import com.ixmeno.wifimapandreviews.db.DbNotifications;
import com.ixmeno.wifimapandreviews.model.Network;
import com.ixmeno.wifimapandreviews.model.Point;
import com.ixmeno.wifimapandreviews.model.Review;
import com.ixmeno.wifimapandreviews.model.Square;
import com.ixmeno.wifimapandreviews.utils.PacketsWifi;
import com.ixmeno.wifimapandreviews.utils.SettingsWifi;

import org.json.JSONObject;
import com.ixmeno.wifi.LocalServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The data layer's online jobs, each through the app's own classes against stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
	@ClassRule
	public static final LocalServerRule server = new LocalServerRule();
	/** a network of stubs/server/data.json */
	private static final Point.NetID CAFE = new Point.NetID("Pushkin Cafe", "02:1a:11:00:00:01");
	private static final double CAFE_LAT = 55.7636, CAFE_LON = 37.6045;

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	private static HashSet<String> squaresAroundCafe() {
		return Buratino.getNearestSquares(CAFE_LAT, CAFE_LON, 300, 18);
	}

	private static Point find(Square[] aSquares, String sKey) {
		for (Square oSquare : aSquares)
			if (oSquare != null && oSquare.oPoints.containsKey(sKey)) return oSquare.oPoints.get(sKey);
		return null;
	}

	@Test
	public void squaresComeFromTheServerThenFromTheCache() {
		GeoManager oGeo = GeoManager.getInstance(context());
		int nFlags = GeoManager.EPointShowModes.SM_ALL.toFilterVal();
		HashSet<String> aAsked = squaresAroundCafe();
		AtomicBoolean bAnswered = new AtomicBoolean();

		Square[] aServer = oGeo.askSquares(new HashSet<>(aAsked), nFlags, bAnswered);
		assertTrue(bAnswered.get());
		assertEquals(aAsked.size(), aServer.length);
		Point oCafe = find(aServer, CAFE.getKey());
		assertNotNull(oCafe);
		assertTrue(aAsked.contains(oCafe.squareId));

		HashSet<String> aLeft = new HashSet<>(aAsked);
		Square[] aCached = oGeo.getCachedSquares(aLeft, GeoManager.EPointShowModes.SM_ALL.ordinal());
		assertEquals(aAsked.size(), aCached.length);
		assertTrue("fresh cached squares are not asked again", aLeft.isEmpty());
		assertEquals(oCafe.fY, find(aCached, CAFE.getKey()).fY, 1e-9);
	}

	@Test
	public void pointProfileComesFromTheServer() {
		GeoManager oGeo = GeoManager.getInstance(context());
		Point oCafe = find(oGeo.askSquares(squaresAroundCafe(), 1, null), CAFE.getKey());

		oGeo.fillPoint(oCafe);

		assertEquals("Pushkin Cafe", oCafe.oProfile.sSpotName);
		assertEquals(Point.EPointSpotType.PST_CAFE, oCafe.getSpotType());
		assertNotNull(oCafe.oLastReview);
	}

	private static Point[] nearestAroundCafe() throws Exception {
		CountDownLatch oDone = new CountDownLatch(1);
		NearestNetworksManager oNearest = new NearestNetworksManager(context(), new NearestNetworksManager.NearestNetworksCallback() {
			@Override public void onChangeNearest() { oDone.countDown(); }
			@Override public void onStateLoading(int radius) { }
			@Override public void onStateFinish() { }
		});
		Location oLoc = new Location("gps");
		oLoc.setLatitude(CAFE_LAT + 0.0005);
		oLoc.setLongitude(CAFE_LON);

		oNearest.setLocation(oLoc);

		assertTrue(oDone.await(20, TimeUnit.SECONDS));
		assertTrue(oNearest.hasConnected());
		return oNearest.getNearestNetworks();
	}

	@Test
	public void nearestNetworksAroundALocation() throws Exception {
		Point[] aNearest = nearestAroundCafe();

		assertTrue(aNearest.length > 0);
		boolean bCafe = false;
		for (Point p : aNearest) {
			assertTrue(p.fDist <= 300);
			bCafe |= p.getKey().equals(CAFE.getKey());
		}
		assertTrue(bCafe);

		int nAsked = server.received("map get").size();
		assertEquals("the second list comes from the cache", aNearest.length, nearestAroundCafe().length);
		assertEquals(nAsked, server.received("map get").size());
	}

	@Test
	public void networkInfoAndSavingAndSendingOne() throws Exception {
		Network oKnown = NetworkManager.getNetwork("Metropol_Guest", "02:1a:11:00:00:02");
		assertEquals("welcome2024", oKnown.getPassword());

		Network oMine = new Network("Home_H3", "02:33:00:00:00:01");
		oMine.setPassword("secret-h3");
		oMine.setUpdate(true);
		NetworkManager.saveAndSendNetwork(oMine);

		assertFalse("sent networks are no more marked for update", oMine.isUpdate());
		assertEquals(1, server.received("nets").size());
		assertEquals("secret-h3", NetworkManager.getNetwork("Home_H3", "02:33:00:00:00:01").getPassword());
	}

	@Test
	public void reviewsOfAPointFromTheServerThenTheCache() throws Exception {
		ReviewManager oManager = new ReviewManager(context());
		AtomicReference<Review[]> aGot = new AtomicReference<>();
		CountDownLatch oDone = new CountDownLatch(1);
		ReviewManager.OnGetReviewsListener oListener = new ReviewManager.OnGetReviewsListener() {
			@Override public void onGetReviews(Point.NetID oID, Review[] aReviews, boolean bUpdate) {
				aGot.set(aReviews);
				oDone.countDown();
			}
		};
		oManager.setOnGetReviewsListener(oListener);
		Point oCafe = find(GeoManager.getInstance(context()).askSquares(squaresAroundCafe(), 1, null), CAFE.getKey());

		oManager.getReviews(oCafe, true);

		assertTrue(oDone.await(20, TimeUnit.SECONDS));
		assertTrue(aGot.get().length > 0);
		assertEquals(CAFE, aGot.get()[0].oNetID);
		assertEquals(aGot.get().length, oManager.getReviews(oCafe, false).length);
		Review oWithPhoto = aGot.get()[0];	// the newest one has a photo
		assertEquals(1, oWithPhoto.getImageCount());
		assertNotNull(ImageManager.requestImages(oWithPhoto.getFilesToRequest()).get(0).getBitmap());
	}

	@Test
	public void myReviewWithAnImageIsPostedAndReadBack() throws Exception {
		Point.NetID oNet = new Point.NetID("GUM_Free", "02:1a:11:00:00:03");
		NetworkManager.getNetwork(oNet.sSSID, oNet.sBSSID);	// any exchange: the server names the user
		ReviewManager oManager = new ReviewManager(context());
		Review oReview = oManager.getMyReview(oNet);
		assertTrue("nothing written yet", oReview.isEmptyToPost());
		assertTrue("the server's user id is the author", oReview.getAuthor() > 0);

		oReview.update("GUM", "Free and fast", "H3");
		Bitmap oPhoto = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		oPhoto.eraseColor(Color.BLUE);
		oReview.addBitmapsToImages(oPhoto);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);	// the device's storage
		ImageCache.init(context());
		ImageManager.saveImages(context(), oReview.getFilesToTransmit());
		oManager.sendMyReview(context(), oReview);
		oManager.updateMyReview(oReview);

		assertEquals(2, server.received("file upload").size());
		String sKey = oReview.getImage(0).getKey();
		assertTrue(sKey, sKey.startsWith("img"));
		JSONObject oPosted = new JSONObject(server.received("wifi reviews add").get(0)).getJSONObject("review");
		assertEquals(sKey, oPosted.getJSONArray("files").getJSONObject(0).getString("key"));
		assertEquals("Free and fast", DbMyReviewCache.getInstance(context()).getReadItem(oNet.getKey()).getText());
		Review oRead = oManager.getMyReview(oNet);
		assertEquals("Free and fast", oRead.getText());
		assertEquals(sKey, oRead.getImage(0).getKey());
	}

	/** A post that no server answers leaves the review unsent, so that a later send posts it. */
	@Test
	public void aReviewWhosePostFailsStaysUnsent() throws Exception {
		ReviewManager oManager = new ReviewManager(context());
		Review oReview = oManager.getMyReview(new Point.NetID("Coffee Bean", "02:1a:11:00:00:04"));
		oReview.update("Bean", "Slow at noon", "H3");
		String sServer = System.getProperty(Servers.PROPERTY);
		System.setProperty(Servers.PROPERTY, "http://127.0.0.1:9");	// nothing listens on this port
		try {
			oManager.sendMyReview(context(), oReview);
		} finally {
			System.setProperty(Servers.PROPERTY, sServer);
		}
		assertFalse(oReview.isSendToServer());
	}

	@Test
	public void speedResultIsStoredPerNetworkAndSent() throws Exception {
		DbNotifications oDb = DbNotifications.getInstance(context());
		oDb.putData("Coffee Bean", 1000L, 5_000_000L);
		oDb.putData("Coffee Bean", 2000L, 7_000_000L);

		assertEquals(7_000_000L, oDb.getData("Coffee Bean").optLong("speed"));
		assertEquals(2000L, oDb.getData("Coffee Bean").optLong("timestamp"));

		assertTrue(ConnectionUnit.sendPacket(SettingsWifi.SRV_WIFI, PacketsWifi.prepareSpeedPacket("Coffee Bean", "02:1a:11:00:00:04", 7000)).isResponceCodeOk());
		assertEquals(7000, NetworkManager.getNetwork("Coffee Bean", "02:1a:11:00:00:04").getSpeedDown());
	}

	@Test
	public void liveActionsFeedFillsTheBubbles() throws Exception {
		Activity oHost = Robolectric.buildActivity(Activity.class).setup().get();
		ActionsBubbleListView oBubbles = new ActionsBubbleListView(oHost);

		oHost.setContentView(oBubbles);
		for (int i = 0; i < 200 && oBubbles.getAdapter().getItemCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(3, oBubbles.getAdapter().getItemCount());
		assertTrue(server.received("wifi user actions").size() > 0);
		((ViewGroup) oBubbles.getParent()).removeView(oBubbles);	// detached: the feed stops
	}
}
