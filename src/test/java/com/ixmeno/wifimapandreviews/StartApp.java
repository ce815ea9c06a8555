package com.ixmeno.wifimapandreviews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.SettingsCommon;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.wifimapandreviews.ui.MapsActivity;
import com.ixmeno.wifimapandreviews.ui.NetworksListFragment;
import com.ixmeno.wifimapandreviews.ui.maps.google.MapGoogleFragment;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixmeno.wifi.LocalServerRule;

import org.junit.ClassRule;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): runs stubs/server, boots the app in Robolectric, does the host's
 * part (a location fix, the looper), opens the launcher, prints what happened and saves a picture
 * of the screen. Run: mvn -B test -Dtest=StartApp   (picture: target/start/screen.png, or -Dstart.out=DIR)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi") // a phone-sized screen for the picture
public class StartApp {
	@ClassRule
	public static final LocalServerRule server = new LocalServerRule();

	@BeforeClass
	public static void showServer() {
		System.out.println("[start] stubs/server at " + server.url());
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("[start] application " + app.getClass().getName() + ", context set: " + (ProtoBaseApplication.getContext() != null)
			+ ", app id: " + SettingsExchange.IDENT_APP + ", portal: " + SettingsCommon.oPortalClass
			+ ", no-ads bought: " + SettingsCommon.bNoAdvPurchased + ", subscription: " + SettingsCommon.bSubscrPurchased);

		// the host's part: the user allows location (the system's permission dialog), a location fix,
		// then let the app run
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.7558);
		fix.setLongitude(37.6176);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		run(3000);

		String uid = app.getSharedPreferences("ixmeno_ex", Context.MODE_PRIVATE).getString("uid", "");
		System.out.println("[start] ping answered, uid: " + (uid.isEmpty() ? "(none yet)" : uid));
		for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs())
			System.out.println("[start] scheduled job " + job.getId() + ": " + job.getService().getClassName());
		System.out.println("[start] world map copied: " + new File(app.getExternalFilesDir("/maps"), "world.map").isFile());

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launch == null) {
			System.out.println("[start] no launcher activity declared: the application alone was started");
			return;
		}
		Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("[start] launcher " + screen.getClass().getSimpleName() + " started");
		// follow the activities it opens (the splash opens the map screen)
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null && next.getComponent() != null; ) {
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			System.out.println("[start] opened " + screen.getClass().getSimpleName());
			run(2000);
		}
		if (screen instanceof MapsActivity)
			showNetworks((MapsActivity) screen);
		View root = screen.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("[start] texts on the screen:" + texts);

		File dir = new File(System.getProperty("start.out", "target/start"));
		dir.mkdirs();
		File png = new File(dir, "screen.png");
		Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (OutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[start] picture of the screen: " + png.getAbsolutePath());
	}

	/** Waits (up to 30 s) for the networks around the fix in the list (3 rows) and on the map, and prints them. */
	private static void showNetworks(MapsActivity screen) throws InterruptedException {
		RecyclerView list = screen.findViewById(R.id.bottom_sheet).findViewById(R.id.list);
		Fragment holder = ((NetworksListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.networksmaps))
			.getChildFragmentManager().findFragmentById(R.id.fragment_map_container);
		long end = System.currentTimeMillis() + 30000;
		int markers = 0;
		while (System.currentTimeMillis() < end && (list.getChildCount() < 3 || markers == 0)) {
			run(200);
			Fragment map = holder.getChildFragmentManager().findFragmentByTag("map");
			if (map instanceof MapGoogleFragment && ((MapGoogleFragment) map).oMap != null)
				markers = ((MapGoogleFragment) map).oMap.getMarkers().size();
		}
		System.out.println("[start] nearest networks from stubs/server: " + list.getAdapter().getItemCount() + ", markers on the map: " + markers);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView ssid = list.getChildAt(i).findViewById(R.id.tv_network_ssd);
			TextView address = list.getChildAt(i).findViewById(R.id.tv_network_address);
			if (ssid != null)
				System.out.println("[start]   " + ssid.getText() + "  " + address.getText());
		}
	}

	private static void run(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static void collectTexts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append("\n[start]   ").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectTexts(((ViewGroup) v).getChildAt(i), out);
	}
}
