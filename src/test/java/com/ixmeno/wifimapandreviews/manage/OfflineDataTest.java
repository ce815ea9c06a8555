package com.ixmeno.wifimapandreviews.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.map.Buratino;
import com.ixmeno.wifimapandreviews.db.DbRegions;
import com.ixmeno.wifimapandreviews.model.Point;
import com.ixmeno.wifimapandreviews.model.Region;
import com.ixmeno.wifimapandreviews.model.Review;
import com.ixmeno.wifimapandreviews.model.Square;
import com.ixmeno.wifi.LocalServerRule;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Points and reviews of a downloaded region, read through the native compass replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineDataTest {
	@ClassRule
	public static final LocalServerRule server = new LocalServerRule();
	/** where region files are, as RegionsDownloader has it (relative URLs of regions.csv) */
	private static final String SRV = "https://offline-maps.example/offline/v001";

	/**
	 * The region list from the server; the region's map file and data zip fetched and put where
	 * RegionsDownloader puts them (maps/&lt;id&gt;.map; entries "map" and "reviews" into
	 * mapdata/&lt;id&gt;.map_map, _reviews); the region saved as downloaded and the load announced.
	 */
	private static void downloadRegion(Context oContext, String sId) throws Exception {
		DbRegions oDb = DbRegions.getInstance(oContext);
		long nLoaded = DbRegions.getLastTimeLoaded();
		oDb.loadDatabaseFromServer();
		for (int i = 0; i < 200 && DbRegions.getLastTimeLoaded() == nLoaded; i++) Thread.sleep(50);
		Region oRegion = oDb.getItemById(sId);
		assertNotNull(oRegion);

		File oMaps = new File(oContext.getExternalFilesDir(null), "maps");
		oMaps.mkdirs();
		try (InputStream oIn = ConnectionUnit.getFileGetStream(new URI(SRV + oRegion.getUrlMap()))) {
			Files.copy(oIn, new File(oMaps, sId + ".map").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		File oDir = new File(oContext.getExternalFilesDir(null), "mapdata");
		oDir.mkdirs();
		try (InputStream oIn = ConnectionUnit.getFileGetStream(new URI(SRV + oRegion.getUrlData()));
			 ZipInputStream oZip = new ZipInputStream(oIn)) {
			for (ZipEntry oEntry; (oEntry = oZip.getNextEntry()) != null; )
				Files.copy(oZip, new File(oDir, sId + ".map_" + oEntry.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		oRegion.setDownloadStatusMap(Region.States.ST_PROCESSED, 100);
		oRegion.setDownloadStatusData(Region.States.ST_PROCESSED, 100);
		oDb.saveItem(oRegion);
		assertEquals(1, oDb.getLoadedRegions().size());
		LocalBroadcastManager.getInstance(oContext).sendBroadcast(oRegion.getIntentToNotifyLoaded());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ReviewManager oReviews;

	/**
	 * The region is removed again, so the native files do not stay loaded for later tests.
	 */
	@After
	public void removeRegion() throws Exception {
		Context oContext = RuntimeEnvironment.getApplication();
		Region oRegion = DbRegions.getInstance(oContext).getItemById("ru-msk");
		oRegion.clearLoaded();
		DbRegions.getInstance(oContext).saveItem(oRegion);
		LocalBroadcastManager.getInstance(oContext).sendBroadcast(new Intent("com.ixmeno.regions.item_removed").putExtra("region_id", "ru-msk"));
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 100 && oReviews.reviewsFeedRevers("02:1a:11:00:00:01", "Pushkin Cafe", 0, 40).length() > 2; i++)
			Thread.sleep(50);
	}

	@Test
	public void offlineSquaresAndReviewsFromTheRegionFiles() throws Exception {
		Context oContext = RuntimeEnvironment.getApplication();
		GeoManager oGeo = GeoManager.getInstance(oContext);
		oReviews = new ReviewManager(oContext);
		downloadRegion(oContext, "ru-msk");

		String sCafe = new Point.NetID("Pushkin Cafe", "02:1a:11:00:00:01").getKey();
		HashSet<String> aSquares = Buratino.getNearestSquares(55.7636, 37.6045, 300, 18);
		int nAsked = aSquares.size();
		Point oCafe = null;
		for (int i = 0; i < 100 && oCafe == null; i++) {
			Thread.sleep(50);	// the managers load the files in the background
			for (Square oSquare : oGeo.getOfflinedSquares(aSquares, GeoManager.EPointShowModes.SM_ALL.toFilterVal(), false))
				if (oSquare != null && oSquare.oPoints.containsKey(sCafe)) {
					assertTrue(oSquare.isOfflined);
					oCafe = oSquare.oPoints.get(sCafe);
				}
		}
		assertNotNull(oCafe);
		assertTrue(oCafe.isOfflined);
		assertTrue("offline squares are not asked from the server", aSquares.size() < nAsked);

		Review[] aCafeReviews = oReviews.getReviews(oCafe, false);
		assertTrue(aCafeReviews.length > 0);
		assertEquals(oCafe.oID, aCafeReviews[0].oNetID);
		assertTrue("offline reviews come without the server", server.received("wifi reviews get").isEmpty());
	}
}
