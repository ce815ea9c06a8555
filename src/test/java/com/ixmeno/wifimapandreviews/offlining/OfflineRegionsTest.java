package com.ixmeno.wifimapandreviews.offlining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixmeno.lib.exchange.SettingsCommon;
import com.ixmeno.lib.exchange.base.common.Passport;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.lib.exchange.map.Buratino;
import com.ixmeno.wifimapandreviews.db.DbRegions;
import com.ixmeno.wifimapandreviews.manage.GeoManager;
import com.ixmeno.wifimapandreviews.manage.ReviewManager;
import com.ixmeno.wifimapandreviews.model.Point;
import com.ixmeno.wifimapandreviews.model.Square;
import com.ixmeno.wifimapandreviews.model.Region;
import com.ixmeno.wifimapandreviews.purchase.IabHelper;
import com.ixmeno.wifimapandreviews.purchase.PurchaseSubscriptionActivity;
import com.ixmeno.wifimapandreviews.ui.MainScreenTest;
import com.ixmeno.wifimapandreviews.ui.MapsActivity;
import com.ixmeno.wifimapandreviews.ui.SplashActivity;
import com.ixmeno.wifimapandreviews.ui.maps.mapforge.IxmenoOfflineLayer;
import com.ixmeno.wifimapandreviews.utils.SettingsWifi;

import org.json.JSONObject;
import com.ixmeno.wifi.LocalServerRule;

import org.junit.ClassRule;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Offline regions from the map screen, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class OfflineRegionsTest {
	@ClassRule
	public static final LocalServerRule server = new LocalServerRule();
	private Context ctx;
	private final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// Singletons of the previous test hold its database, and its background work may reopen it.
		DbRegions.destroy();
		DbRegions.getInstance(ctx).removeAll();
		Field self = RegionsDownloader.class.getDeclaredField("self");
		self.setAccessible(true);
		self.set(null, null);
		// A real DownloadManager never hands out id 0, which the app reads as "no download";
		// Robolectric's counts from 0, so the host's first id is used up here.
		DownloadManager dm = dm();
		dm.remove(dm.enqueue(new DownloadManager.Request(Uri.parse(server.url() + "/none"))));
		Passport.setLocation(55.75, 37.62); // Moscow
		SettingsWifi.setMapMode(SettingsWifi.EMapMode.M_GOOGLE);
		SettingsCommon.bSubscrPurchased = false;
		IabHelper.setPaidForTest(false);
	}

	/** screens of a test unregister their receivers from the process-wide LocalBroadcastManager */
	@After
	public void tearDown() {
		for (ActivityController<?> controller : started)
			controller.pause().stop().destroy();
		started.clear();
	}

	@Test
	public void regionsListShowsNearestAndAreasAndSearch() {
		OfflineSettingsFragment f = openOfflineDialog(startMaps(null));
		List<String> rows = rows(f);
		assertEquals(ctx.getString(R.string.offline_loaded_regions), rows.get(0));
		assertEquals(ctx.getString(R.string.offline_loaded_regions_empty), rows.get(1));
		assertEquals(ctx.getString(R.string.offline_search_regions), rows.get(2));
		// the region around the device first, then the areas of the world
		assertEquals("Moscow (Moscow)", rows.get(3));
		assertTrue(rows.toString(), rows.containsAll(List.of("Europe (Europe)", "Asia (Asia)", "Africa (Africa)")));

		row(f, "Europe").itemView.performClick();
		rows = rows(f);
		assertTrue(rows.toString(), rows.containsAll(List.of("Germany (Germany)", "Russia (Russia)", "France (France)")));
		assertFalse(rows.contains("Europe (Europe)"));

		((TextView) f.requireView().findViewById(R.id.et_search)).setText("berl");
		idle();
		assertEquals(List.of("Berlin (Berlin)"), rows(f));
		((TextView) f.requireView().findViewById(R.id.et_search)).setText("");
		idle();
		assertEquals("Moscow (Moscow)", rows(f).get(3));
	}

	@Test
	public void downloadedRegionIsOnOsmMapWithOfflinePointsAndReviews() throws Exception {
		// the OSM map (other tests' screens may still listen to map switches, so it is set before the start)
		SettingsWifi.setMapMode(SettingsWifi.EMapMode.M_OSM);
		MapsActivity maps = startMaps(null);
		OfflineSettingsFragment f = openOfflineDialog(maps);
		SwitchCompat osm = f.requireView().findViewById(R.id.sw_osm);
		assertTrue(osm.isChecked());

		// a tap on the region's row, whose holder showed the empty placeholder before (the list recycles rows)
		RecyclerView list = f.requireView().findViewById(R.id.list_regions);
		RecyclerView.ViewHolder moscow = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(1));
		list.getAdapter().bindViewHolder(moscow, 1);
		list.getAdapter().bindViewHolder(moscow, rows(f).indexOf("Moscow (Moscow)"));
		moscow.itemView.performClick();
		assertEquals(2, completeDownloads());
		waitFor(() -> db().getItemById("ru-msk").isLoaded());

		File ext = ctx.getExternalFilesDir(null);
		assertTrue(new File(ext, "maps/ru-msk.map").exists());
		assertTrue(new File(ext, "mapdata/ru-msk.map_map").exists());
		assertTrue(new File(ext, "mapdata/ru-msk.map_reviews").exists());
		// the loaded section lists it, followed by the subscription offer
		waitFor(() -> rows(f).get(1).equals("Moscow (Moscow)") && rows(f).get(2).equals("[subscribe]"));

		// the OSM map draws the region
		waitFor(() -> offlineLayer(maps, "ru-msk") != null);

		// its points and reviews come from the region's files
		GeoManager geo = GeoManager.getInstance(ctx);
		String cafe = new Point.NetID("Pushkin Cafe", "02:1a:11:00:00:01").getKey();
		Point[] found = {null};
		waitFor(() -> {
			for (Square square : geo.getOfflinedSquares(Buratino.getNearestSquares(55.7636, 37.6045, 300, 18), GeoManager.EPointShowModes.SM_ALL.toFilterVal(), false))
				if (square != null && square.oPoints.containsKey(cafe))
					found[0] = square.oPoints.get(cafe);
			return found[0] != null;
		});
		assertTrue(found[0].isOfflined);
		assertTrue(new ReviewManager(ctx).getReviews(found[0], false).length > 0);

		// the dialog's switch goes back to the Google map through the map screen
		Intent[] change = {null};
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				change[0] = intent;
			}
		}, new IntentFilter("com.ixmeno.intents.map_change"));
		osm.setChecked(false);
		idle();
		assertFalse(change[0].getBooleanExtra("mode_osm", true));
	}

	@Test
	public void subscriptionGateAndPaidAutoUpdate() throws Exception {
		SettingsCommon.bSubscrPurchased = false;
		MapsActivity maps = startMaps(null);
		OfflineSettingsFragment f = openOfflineDialog(maps);
		// the map's offer card opens the one-region offer
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("com.ixmeno.offline.show_offer").putExtra("region_id", "de-be"));
		idle();
		OfflineRegionDownloadFragment offer = (OfflineRegionDownloadFragment) maps.getSupportFragmentManager().findFragmentByTag("offline_region");
		assertEquals("Berlin", ((TextView) offer.requireView().findViewById(R.id.tv_name)).getText().toString());
		offer.requireView().findViewById(R.id.btn_download).performClick();
		assertEquals(2, completeDownloads());
		waitFor(() -> db().getItemById("de-be").isLoaded() && rows(f).contains("[subscribe]"));

		// unpaid: the store answers "cancelled", nothing changes
		assertEquals(Activity.RESULT_CANCELED, subscribe(maps, f));
		assertFalse(SettingsCommon.bSubscrPurchased);
		assertTrue(rows(f).contains("[subscribe]"));

		// paid (the test's own answer): subscribed, the offer row goes away
		IabHelper.setPaidForTest(true);
		try {
			assertEquals(Activity.RESULT_OK, subscribe(maps, f));
		} finally {
			IabHelper.setPaidForTest(false);
		}
		assertTrue(SettingsCommon.bSubscrPurchased);
		waitFor(() -> !rows(f).contains("[subscribe]"));

		// a subscriber's due region is updated by the daily alarm
		JSONObject json = db().getItemById("de-be").getJson();
		json.put("download_next_ts", System.currentTimeMillis() - 1000);
		db().saveItem(new Region(json));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(regionAlarm(alarms));
		waitFor(() -> pendingDownloads() == 2);
		assertEquals(2, completeDownloads());
		waitFor(() -> db().getItemById("de-be").isLoaded() && !db().getItemById("de-be").isOutdated());
		SettingsCommon.bSubscrPurchased = false;
	}

	@Test
	public void debugServerSwitchStaysOnTheLocalServer() throws Exception {
		RegionsDownloader.switchDebugSrv(true);
		try {
			db().loadDatabaseFromServer();
			waitFor(() -> DbRegions.getLastTimeLoaded() > 0);
			RegionsDownloader.getInstance().requestRegion(db().getItemById("ru-spb"), false, "test");
			try (Cursor c = dm().query(new DownloadManager.Query())) {
				assertEquals(2, c.getCount());
				while (c.moveToNext())
					assertTrue(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)).startsWith(server.url() + "/203.0.113.10/"));
			}
		} finally {
			RegionsDownloader.switchDebugSrv(false);
		}
	}

	/** the list's subscribe row, the subscription dialog and the store; gives the store's result */
	private int subscribe(MapsActivity maps, OfflineSettingsFragment f) {
		for (RecyclerView.ViewHolder h : holders(f))
			if (h.itemView.findViewById(R.id.btn_subscribe) != null)
				h.itemView.findViewById(R.id.btn_subscribe).performClick();
		idle();
		SubscribeDialogFragment dialog = (SubscribeDialogFragment) maps.getSupportFragmentManager().findFragmentByTag("subscribe");
		assertNotNull(dialog);
		dialog.requireView().findViewById(R.id.btn_subscribe).performClick();
		idle();
		Intent store = shadowOf(maps).getNextStartedActivityForResult().intent;
		ActivityController<PurchaseSubscriptionActivity> purchase =
				Robolectric.buildActivity(PurchaseSubscriptionActivity.class, store).setup();
		waitFor(() -> purchase.get().isFinishing());
		int result = shadowOf(purchase.get()).getResultCode();
		shadowOf(maps).receiveResult(store, result, null);
		idle();
		return result;
	}

	@Test
	public void stopUpdateAndDeleteRegion() throws Exception {
		MapsActivity maps = startMaps(null);
		OfflineSettingsFragment f = openOfflineDialog(maps);

		// stop: the row's cancel asks, and yes cancels both downloads
		row(f, "Moscow").itemView.performClick();
		hostQueues();
		waitFor(() -> db().getItemById("ru-msk").isScheduledToLoad());
		row(f, "Moscow").itemView.findViewById(R.id.btn_cancel).performClick();
		idle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> pendingDownloads() == 0 && db().getItemById("ru-msk").getDownloadTaskIdMap() == 0
				&& row(f, "Moscow").itemView.findViewById(R.id.frame_loading).getVisibility() == View.GONE); // the row, too, after its update's post
		assertFalse(db().getItemById("ru-msk").isLoaded());

		// download, then update by the refresh button
		row(f, "Moscow").itemView.performClick();
		assertEquals(2, completeDownloads());
		waitFor(() -> db().getItemById("ru-msk").isLoaded());
		long loadedAt = db().getItemById("ru-msk").getUpdateTS();
		Thread.sleep(5);
		row(f, "Moscow").itemView.findViewById(R.id.btn_refresh).performClick();
		assertEquals(2, completeDownloads());
		waitFor(() -> db().getItemById("ru-msk").isLoaded() && db().getItemById("ru-msk").getUpdateTS() > loadedAt);

		// delete
		row(f, "Moscow").itemView.findViewById(R.id.btn_remove).performClick();
		idle();
		AlertDialog remove = (AlertDialog) ShadowDialog.getLatestDialog();
		remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File ext = ctx.getExternalFilesDir(null);
		waitFor(() -> !db().getItemById("ru-msk").isLoaded() && !new File(ext, "maps/ru-msk.map").exists()
				&& !new File(ext, "mapdata/ru-msk.map_map").exists() && !new File(ext, "mapdata/ru-msk.map_reviews").exists());
		waitFor(() -> rows(f).get(1).equals(ctx.getString(R.string.offline_loaded_regions_empty)));
	}

	/** A region whose name has an apostrophe is read back as the server named it, each time it is saved. */
	@Test
	public void aNameWithAnApostropheIsKeptAsItIs() throws Exception {
		db().saveItem(new Region(new JSONObject("{\"id\":\"ci\",\"parent_id\":\"af\",\"name\":\"C\u00f4te d'Ivoire\",\"lat_fr\":4.3,\"lat_to\":10.7,\"lon_fr\":-8.6,\"lon_to\":-2.5}")));
		db().saveItem(db().getItemById("ci"));
		assertEquals("C\u00f4te d'Ivoire", db().getItemById("ci").getName());
	}

	@Test
	public void failedDownloadIsReported() throws Exception {
		OfflineSettingsFragment f = openOfflineDialog(startMaps(null));
		row(f, "Moscow").itemView.performClick();
		// the host gives up on the map file
		ShadowDownloadManager host = shadowOf(dm());
		long mapTask = db().getItemById("ru-msk").getDownloadTaskIdMap();
		shadowOf(host.getRequest(mapTask)).setStatus(DownloadManager.STATUS_FAILED);
		ctx.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, mapTask));
		waitFor(() -> db().getItemById("ru-msk").getStatusMap() == Region.States.ST_FAILED);
		assertEquals(ctx.getString(R.string.offline_notify_update_fail, "Moscow"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateReminderOpensTheOfflineDialog() throws Exception {
		SettingsCommon.bSubscrPurchased = false;
		startMaps(null);
		// a region loaded three days ago
		long now = System.currentTimeMillis();
		JSONObject json = db().getItemById("ru-msk").getJson();
		json.put("loaded", true).put("download_last_ts", now - 3 * 86400_000L).put("download_next_ts", now + 18 * 86400_000L);
		Region region = new Region(json);
		db().saveItem(region);
		RegionsUpdateAlarmReceiver.scheduleUpdate(region);

		// the host fires the alarm
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(regionAlarm(alarms));
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(ctx.getString(R.string.offline_notify_update), shadowOf(n).getContentTitle().toString());

		// the host starts what the notification names
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(RegionsUpdateDeleteNotification.class.getName(), shadowOf(n.deleteIntent).getSavedIntent().getComponent().getClassName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, open).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		MapsActivity maps = startMaps(next);
		ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
		assertTrue(maps.getSupportFragmentManager().findFragmentByTag("offline") instanceof OfflineSettingsFragment);
	}

	// ---------------------------------------------------------------------------------------

	private DbRegions db() {
		return DbRegions.getInstance(ctx);
	}

	private DownloadManager dm() {
		return (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/** the map screen, once the regions list has come from the server */
	private MapsActivity startMaps(Intent intent) {
		ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class, intent).setup();
		started.add(controller);
		MapsActivity maps = controller.get();
		waitFor(() -> DbRegions.getLastTimeLoaded() > 0);
		idle();
		return maps;
	}

	private OfflineSettingsFragment openOfflineDialog(MapsActivity maps) {
		shadowOf(maps).clickMenuItem(R.id.offline);
		idle();
		OfflineSettingsFragment f = (OfflineSettingsFragment) maps.getSupportFragmentManager().findFragmentByTag("offline");
		assertNotNull(f);
		waitFor(() -> rows(f).size() > 5);
		return f;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/** the rows of the dialog's list as the user reads them */
	private static List<String> rows(OfflineSettingsFragment f) {
		List<String> out = new ArrayList<>();
		for (RecyclerView.ViewHolder h : holders(f)) {
			View noRegion = h.itemView.findViewById(R.id.frame_noregion);
			TextView name = h.itemView.findViewById(R.id.tv_name);
			if (noRegion != null && noRegion.getVisibility() == View.VISIBLE)
				out.add(((TextView) h.itemView.findViewById(R.id.tv_error_title)).getText().toString());
			else if (h.itemView.findViewById(R.id.btn_subscribe) != null)
				out.add("[subscribe]");
			else if (name == null)
				out.add("[ad]");
			else
				out.add(name.getText().toString());
		}
		return out;
	}

	private static List<RecyclerView.ViewHolder> holders(OfflineSettingsFragment f) {
		RecyclerView list = f.requireView().findViewById(R.id.list_regions);
		RecyclerView.Adapter adapter = list.getAdapter();
		List<RecyclerView.ViewHolder> out = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder h = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(h, i);
			out.add(h);
		}
		return out;
	}

	private static RecyclerView.ViewHolder row(OfflineSettingsFragment f, String name) {
		for (RecyclerView.ViewHolder h : holders(f)) {
			TextView tv = h.itemView.findViewById(R.id.tv_name);
			if (tv != null && h.itemView.findViewById(R.id.frame_region) != null && tv.getText().toString().startsWith(name))
				return h;
		}
		throw new AssertionError("no row " + name + " in " + rows(f));
	}

	/** the daily alarm RegionsUpdateAlarmReceiver.scheduleUpdate set */
	private static ShadowAlarmManager.ScheduledAlarm regionAlarm(ShadowAlarmManager alarms) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (alarm.operation != null && RegionsUpdateAlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
				return alarm;
		throw new AssertionError("no region alarm");
	}

	/** the host's queue takes the new requests (a real DownloadManager reports them pending) */
	private void hostQueues() {
		ShadowDownloadManager host = shadowOf(dm());
		try (Cursor c = dm().query(new DownloadManager.Query())) {
			while (c.moveToNext())
				if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == 0)
					shadowOf(host.getRequest(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)))).setStatus(DownloadManager.STATUS_PENDING);
		}
	}

	/** enqueued and not yet done by the host (Robolectric leaves a new request at status 0) */
	private static boolean queued(int status) {
		return status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED;
	}

	private int pendingDownloads() {
		int count = 0;
		try (Cursor c = dm().query(new DownloadManager.Query())) {
			while (c.moveToNext())
				if (queued(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))))
					count++;
		}
		return count;
	}

	/**
	 * The host's part that Robolectric's DownloadManager leaves out: each enqueued URL is fetched
	 * from the local server into its destination, marked successful and DOWNLOAD_COMPLETE is sent.
	 */
	private int completeDownloads() throws Exception {
		idle();
		List<Long> ids = new ArrayList<>();
		try (Cursor c = dm().query(new DownloadManager.Query())) {
			while (c.moveToNext())
				if (queued(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))))
					ids.add(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
		}
		ShadowDownloadManager host = shadowOf(dm());
		for (long id : ids) {
			ShadowDownloadManager.ShadowRequest request = shadowOf(host.getRequest(id));
			String url = request.getUri().toString();
			assertTrue(url, url.startsWith(server.url() + "/"));
			File to = new File(request.getDestination().getPath());
			to.getParentFile().mkdirs();
			try (InputStream in = new URL(url).openStream()) {
				Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			request.setTotalSize(to.length());
			request.setBytesSoFar(to.length());
			request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			ctx.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		}
		idle();
		return ids.size();
	}

	private static IxmenoOfflineLayer offlineLayer(MapsActivity maps, String regionId) {
		MapView map = MainScreenTest.find(maps.getWindow().getDecorView(), MapView.class);
		if (map == null)
			return null;
		for (Layer layer : map.getLayerManager().getLayers())
			if (layer instanceof IxmenoOfflineLayer && regionId.equals(((IxmenoOfflineLayer) layer).regionId))
				return (IxmenoOfflineLayer) layer;
		return null;
	}
}
