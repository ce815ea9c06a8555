package com.ixmeno.wifimapandreviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;

import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.SettingsCommon;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.updating.scheduling.UpdaterJobService;
import com.ixmeno.wifimapandreviews.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.reader.MapFile;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The application boots under Robolectric as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiApplicationTest {

	@Test
	public void theApplicationBoots() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof WifiApplication);
		assertSame(app, ProtoBaseApplication.getContext());
		assertEquals("wifimapandreviews", SettingsExchange.IDENT_APP);
		assertSame(SplashActivity.class, SettingsCommon.oPortalClass);
		assertFalse("unpaid", SettingsCommon.bNoAdvPurchased);
		assertFalse("unpaid", SettingsCommon.bSubscrPurchased);
		assertNotNull(AndroidGraphicFactory.INSTANCE);

		JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		File world = new File(app.getExternalFilesDir("/maps"), "world.map");
		long size;
		try (java.io.InputStream in = app.getAssets().open("world.map")) { size = in.available(); }
		long end = System.currentTimeMillis() + 10000;
		// the copy runs in the background: wait until the whole file is there
		while ((js.getAllPendingJobs().isEmpty() || world.length() < size) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		JobInfo job = js.getAllPendingJobs().get(0);
		assertEquals(UpdaterJobService.class.getName(), job.getService().getClassName());
		assertEquals(86400000L, job.getMinLatencyMillis());

		MapFile map = new MapFile(world);
		assertEquals(-180.0, map.getMapFileInfo().boundingBox.minLongitude, 0.001);
		map.close();
	}
}
