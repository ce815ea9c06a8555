package com.ixmeno.wifimapandreviews.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.gms.maps.model.Marker;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.WifiApplication;
import com.ixmeno.wifimapandreviews.db.DbRegions;
import com.ixmeno.wifimapandreviews.ui.maps.google.MapGoogleFragment;
import com.ixmeno.wifimapandreviews.ui.maps.mapforge.MapForgeFragment;
import com.ixmeno.wifimapandreviews.ui.views.specialcard.OfflineOfferer;
import com.ixmeno.wifimapandreviews.ui.views.specialcard.RateOfferer;
import com.ixmeno.wifimapandreviews.ui.views.specialcard.SpecialCard;
import com.ixmeno.wifimapandreviews.utils.Intents;
import com.ixmeno.wifimapandreviews.utils.SettingsWifi;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The main screen's jobs, each from the launcher through the app's own code, with stubs/server
 * answering for every server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.HostGeocoder.class)
public class MainScreenTest {
	/** Moscow centre: stubs/server/data.json has networks and the "Moscow" region around it. */
	static final double LAT = 55.7558, LON = 37.6176;

	@ClassRule
	public static final LocalServerRule server = new LocalServerRule();
	/** map screens opened by a test, closed after it (their receivers are app-wide) */
	private static final List<ActivityController<MapsActivity>> opened = new ArrayList<>();

	/**
	 * The device's geocoding service (the host's part): answers a name query with the addresses a
	 * test gives it. Robolectric's own ShadowGeocoder leaves the blocking name query unanswered.
	 */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		static final List<Address> results = new ArrayList<>();

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		/** Addresses of places are not known to this host. */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return new ArrayList<>();
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			return new ArrayList<>(results.subList(0, Math.min(maxResults, results.size())));
		}
	}

	@Before
	public void grantLocation() {
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SettingsWifi.setMapMode(SettingsWifi.EMapMode.M_GOOGLE);
		HostGeocoder.results.clear();
	}

	@After
	public void closeScreens() {
		for (ActivityController<MapsActivity> c : opened)
			c.pause().stop().destroy();
		opened.clear();
	}

	// ---- the host's part and waiting ----

	/** Starts the launcher activity as the home screen does and returns the map screen it opens. */
	static MapsActivity openFromLauncher() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no launcher activity", launch);
		return openThroughSplash(launch);
	}

	static MapsActivity openThroughSplash(Intent intent) {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		assertTrue(splash.isFinishing());
		Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class, next).setup();
		opened.add(controller);
		MapsActivity activity = controller.get();
		idle(500);
		return activity;
	}

	/** The device reports a fix at lat/lon. */
	static void giveLocation(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(10f);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(loc);
	}

	/** Lets the main looper run (app clock) while the app's worker threads run in real time. */
	static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		} while (System.currentTimeMillis() < end);
	}

	static void waitFor(String what, long ms, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			idle(200);
		}
	}

	static <T> T waitFor(String what, long ms, Supplier<T> value) {
		T[] box = newBox();
		waitFor(what, ms, () -> (box[0] = value.get()) != null);
		return box[0];
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] newBox() {
		return (T[]) new Object[1];
	}

	static NetworksListFragment networks(MapsActivity a) {
		return (NetworksListFragment) a.getSupportFragmentManager().findFragmentById(R.id.networksmaps);
	}

	static Fragment mapFragment(MapsActivity a) {
		Fragment holder = networks(a).getChildFragmentManager().findFragmentById(R.id.fragment_map_container);
		return holder.getChildFragmentManager().findFragmentByTag("map");
	}

	static GoogleMap googleMap(MapsActivity a) {
		Fragment f = mapFragment(a);
		return f instanceof MapGoogleFragment ? ((MapGoogleFragment) f).oMap : null;
	}

	/** The square ids of the network markers on the Google map ("zoom:x:y"). */
	static List<String> googleMarkers(MapsActivity a) {
		List<String> l = new ArrayList<>();
		GoogleMap map = googleMap(a);
		if (map != null)
			for (Marker m : map.getMarkers())
				if (m.getSnippet() != null && m.getSnippet().contains("\t"))
					l.add(m.getSnippet());
		return l;
	}

	static List<String> rowTexts(RecyclerView list, int id) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = list.getChildAt(i).findViewById(id);
			if (tv != null)
				l.add(tv.getText().toString());
		}
		return l;
	}

	static <T extends View> List<T> cards(MapsActivity a, Class<T> type) {
		SpecialCard card = find(a.getWindow().getDecorView(), SpecialCard.class);
		ViewPager pager = card.findViewById(R.id.pager);
		List<T> l = new ArrayList<>();
		for (int i = 0; i < pager.getChildCount(); i++)
			if (type.isInstance(pager.getChildAt(i)))
				l.add(type.cast(pager.getChildAt(i)));
		return l;
	}

	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	// ---- the jobs ----

	@Test
	public void theMapScreenOpensFromTheLauncherAndFromANotification() {
		MapsActivity a = openFromLauncher();
		assertNotNull(networks(a));
		assertTrue(mapFragment(a) instanceof MapGoogleFragment);
		assertNotNull(a.getSupportFragmentManager().findFragmentById(R.id.drawer));

		Intent notification = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
				.setAction("offlining.notif.clicked").putExtra("type", "region_updated").putExtra("region_id", "ru-msk")
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		MapsActivity b = openThroughSplash(notification);
		assertEquals("offlining.notif.clicked", b.getIntent().getAction());
		assertEquals("ru-msk", b.getIntent().getStringExtra("region_id"));
		assertEquals("region_updated", b.getIntent().getStringExtra("type"));
	}

	@Test
	public void nearestNetworksAreListedFromTheServerForTheLocation() {
		MapsActivity a = openFromLauncher();
		giveLocation(LAT, LON);
		RecyclerView list = a.findViewById(R.id.bottom_sheet).findViewById(R.id.list);
		waitFor("the nearest networks", 20000, () -> rowTexts(list, R.id.tv_network_ssd).contains("GUM_Free"));
		if (BottomSheetBehavior.from(a.findViewById(R.id.bottom_sheet)).getState() != BottomSheetBehavior.STATE_EXPANDED)
			a.findViewById(R.id.im_arrow).performClick(); // pull the list up
		waitFor("more rows", 10000, () -> {
			list.scrollToPosition(1); // a swipe along the list
			return rowTexts(list, R.id.tv_network_ssd).contains("Metropol_Guest");
		});
		assertEquals(View.GONE, a.findViewById(R.id.frame_errors).getVisibility());
	}

	/** The screen goes to the background and comes back before the first fix. */
	@Test
	public void theLocationStillArrivesAfterThePauseAndResume() {
		MapsActivity a = openFromLauncher();
		opened.get(opened.size() - 1).pause().resume();
		giveLocation(LAT, LON);
		RecyclerView list = a.findViewById(R.id.bottom_sheet).findViewById(R.id.list);
		waitFor("the nearest networks", 20000, () -> rowTexts(list, R.id.tv_network_ssd).contains("GUM_Free"));
	}

	@Test
	public void markersOfTheVisibleSquaresInGoogleAndInOsmMode() {
		MapsActivity a = openFromLauncher();
		giveLocation(LAT, LON);
		waitFor("Google markers", 20000, () -> !googleMarkers(a).isEmpty());
		GoogleMap map = googleMap(a);
		int zoom = (int) map.getCameraPosition().zoom;
		for (String snippet : googleMarkers(a))
			assertTrue(snippet, snippet.startsWith(zoom + ":"));

		a.onMapModeChange(true); // the offline dialog's map switch
		waitFor("the OSM map", 10000, () -> mapFragment(a) instanceof MapForgeFragment && mapFragment(a).getView() != null);
		MapView osm = mapFragment(a).getView().findViewById(R.id.map_osm);
		a.findViewById(R.id.btn_map_location).performClick(); // to my location on the new map
		waitFor("OSM markers", 20000, () -> osmMarkers(osm) > 0);

		a.onMapModeChange(false);
		waitFor("the Google map", 10000, () -> mapFragment(a) instanceof MapGoogleFragment);
	}

	@Test
	public void theOsmMapStartsWithItsZoomButtons() {
		SettingsWifi.setMapMode(SettingsWifi.EMapMode.M_OSM); // chosen in the offline dialog before
		MapsActivity a = openFromLauncher();
		assertTrue(mapFragment(a) instanceof MapForgeFragment);
		waitFor("the zoom buttons", 5000, () -> a.findViewById(R.id.btn_map_scale_plus).getVisibility() == View.VISIBLE);
	}

	/** a new view of the OSM map (the fragment kept, its view made again) releases the old view's map */
	@Test
	public void theOsmMapOfAnOldViewIsReleased() {
		SettingsWifi.setMapMode(SettingsWifi.EMapMode.M_OSM);
		MapsActivity a = openFromLauncher();
		Fragment osm = mapFragment(a);
		MapView old = osm.getView().findViewById(R.id.map_osm);
		osm.getParentFragmentManager().beginTransaction().detach(osm).commitNow();
		osm.getParentFragmentManager().beginTransaction().attach(osm).commitNow();
		assertTrue(old != osm.getView().findViewById(R.id.map_osm));
		assertEquals("the old map still holds its layers", 0, old.getLayerManager().getLayers().size());
	}

	static int osmMarkers(MapView osm) {
		int n = 0;
		for (Layer l : osm.getLayerManager().getLayers())
			if (l.getClass().getName().contains("OsmMarker") || l.getClass().getName().contains("MapForgeFragment$"))
				n++;
		return n;
	}

	@Test
	public void aFilterFromTheDrawerChangesWhatIsShown() {
		MapsActivity a = openFromLauncher();
		giveLocation(55.7493, 37.6251); // at HomeNet_5G: private, without a password
		RecyclerView list = a.findViewById(R.id.bottom_sheet).findViewById(R.id.list);
		waitFor("the nearest networks", 20000, () -> rowTexts(list, R.id.tv_network_ssd).contains("HomeNet_5G"));
		idle(3000);
		assertFalse(googleMarkers(a).toString().contains("HomeNet_5G")); // default filter: with access

		a.findViewById(R.id.btn_filter_all).performClick();
		waitFor("all hotspots", 20000, () -> googleMarkers(a).toString().contains("HomeNet_5G"));
		assertEquals("0", PreferenceManager.getDefaultSharedPreferences(a).getString("com.ixmeno.wifi.preference.point_show_mode", null));
		assertTrue(((android.widget.RadioButton) a.findViewById(R.id.btn_filter_all)).isChecked());
	}

	@Test
	public void anAddressSearchMovesTheMap() {
		MapsActivity a = openFromLauncher();
		giveLocation(LAT, LON);
		waitFor("the map", 20000, () -> googleMap(a) != null);
		Address gorky = new Address(Locale.ENGLISH);
		gorky.setAddressLine(0, "Gorky Park, Moscow");
		gorky.setLatitude(55.7298);
		gorky.setLongitude(37.6014);
		HostGeocoder.results.add(gorky);

		a.onQueryTextSubmit("Gorky Park"); // the toolbar's SearchView submits the query
		waitFor("the camera at the address", 20000,
				() -> Math.abs(googleMap(a).getCameraPosition().target.latitude - 55.7298) < 1e-4);
		assertEquals(37.6014, googleMap(a).getCameraPosition().target.longitude, 1e-4);
	}

	@Test
	public void aRateCardAndAnOfflineOfferCardAppearAndClose() {
		MapsActivity a = openFromLauncher();
		giveLocation(LAT, LON);
		// the regions around the view are offered; the app asks to be rated 15 s after the start
		waitFor("the offline offer card", 30000, () -> !cards(a, OfflineOfferer.class).isEmpty());
		OfflineOfferer offer = cards(a, OfflineOfferer.class).get(0);
		offer.findViewById(R.id.btn_close).performClick();
		waitFor("the offer card to close", 10000, () -> !cards(a, OfflineOfferer.class).contains(offer));

		waitFor("the rate card", 30000, () -> !cards(a, RateOfferer.class).isEmpty());
		cards(a, RateOfferer.class).get(0).findViewById(R.id.btn_close).performClick();
		waitFor("the rate card to close", 10000, () -> cards(a, RateOfferer.class).isEmpty());
	}

	@Test
	public void anOutOfDateCardClosesLikeAnOfferCard() {
		MapsActivity a = openFromLauncher();
		waitFor("the regions list", 20000, () -> DbRegions.getInstance(a).getItemById("ru-msk"));
		Intent show = new Intent(Intents.SHOW_OFFLINE_EXPIRED).putExtra("region_id", "ru-msk")
				.putExtra("region", DbRegions.getInstance(a).getItemById("ru-msk").getJson().toString());
		WifiApplication.sendLocalBroadcast(show);
		waitFor("the out-of-date card", 10000, () -> !cards(a, OfflineOfferer.class).isEmpty());
		cards(a, OfflineOfferer.class).get(0).findViewById(R.id.btn_close).performClick(); // sends hide_expired
		waitFor("the out-of-date card to close", 10000, () -> cards(a, OfflineOfferer.class).isEmpty());
	}

	@Test
	public void bubblesOfRecentActionsShow() {
		MapsActivity a = openFromLauncher();
		giveLocation(LAT, LON);
		RecyclerView bubbles = a.findViewById(R.id.frame_bubbles);
		waitFor("bubbles", 30000, () -> bubbles.getAdapter() != null && bubbles.getAdapter().getItemCount() > 0);
		idle(500);
		assertTrue(bubbles.isShown());
		assertTrue(bubbles.getChildCount() > 0);
		assertTrue(rowTexts(bubbles, R.id.rating).toString(), rowTexts(bubbles, R.id.rating).get(0).contains("★")); // recent reviews

		// a tap moves the map to that bubble's place, also once the oldest bubble has left; a row
		// recycled meanwhile shows another bubble, so the taps start over on the new second row
		List<View> recycled = new ArrayList<>();
		bubbles.addRecyclerListener(holder -> recycled.add(holder.itemView));
		for (int tries = 1; ; tries++) {
			View second = waitFor("a second bubble", 30000, () -> bubbles.findViewHolderForAdapterPosition(1)).itemView;
			recycled.clear();
			second.performClick();
			idle(300);
			LatLng place = googleMap(a).getCameraPosition().target;
			waitFor("the oldest bubble to leave", 30000, () -> recycled.contains(second) || bubbles.getChildAdapterPosition(second) == 0);
			if (recycled.contains(second)) {
				assertTrue("the tapped row was recycled " + tries + " times", tries < 5);
				continue;
			}
			googleMap(a).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(LAT, LON)));
			second.performClick();
			idle(300);
			assertEquals(place, googleMap(a).getCameraPosition().target);
			return;
		}
	}
}
