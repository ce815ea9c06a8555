package com.ixmeno.wifimapandreviews.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.SupplicantState;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.db.DbNotifications;
import com.ixmeno.wifimapandreviews.ui.speedtest.SpeedTestResultFragment;
import com.ixmeno.wifimapandreviews.ui.speedtest.SpeedTesterService;
import com.ixmeno.wifimapandreviews.ui.speedtest.SpeedUtils;
import com.ixmeno.wifimapandreviews.ui.views.SpeedViewList;

import org.json.JSONObject;
import com.ixmeno.wifi.LocalServerRule;

import org.junit.ClassRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The speed test against stubs/server's speed-test part, through SpeedTestActivity as the map
 * screen's speed-test button opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestJobsTest {
	/** the device is connected to this network of stubs/server/data.json */
	private static final String SSID = "Coffee Bean", BSSID = "02:1a:11:00:00:04";
	/** random500x500 + random1000x1000 + random1500x1500 of stubs/server */
	private static final long FILES = 505544 + 1986284 + 4468241;

	@ClassRule
	public static final LocalServerRule server = new LocalServerRule();
	private SpeedTesterService service;

	/** The host's part: the device is on Wi-Fi (or on mobile data) and binds the service. */
	@Before
	public void host() {
		new MainScreenTest().grantLocation();
		Context app = RuntimeEnvironment.getApplication();
		setWifi(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(SSID);
		shadowOf(info).setBSSID(BSSID);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		service = Robolectric.buildService(SpeedTesterService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, SpeedTesterService.class), service.onBind(new Intent(app, SpeedTesterService.class)));
	}

	private static void setWifi(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	static void waitFor(String what, long ms, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static Fragment shown(SpeedTestActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.container_speedtest);
	}

	/** The shown result, e.g. "15.9MBPS", in Mbit/s. */
	private static double shownMbps(SpeedTestActivity a) {
		String s = ((TextView) a.findViewById(R.id.tv_speedtest_download_result)).getText().toString();
		double v = Double.parseDouble(s.replaceAll("[A-Z]+$", ""));
		return s.endsWith("GBPS") ? v * 1000 : s.endsWith("MBPS") ? v : s.endsWith("KBPS") ? v / 1000 : v / 1e6;
	}

	private static List<String> speedPackets() {
		@SuppressWarnings("unchecked") List<String> l = (List<String>) server.call("received", "wifi speedtest");
		return l;
	}

	/** Waits until no speed-test download of an earlier test is under way. */
	private static void quiet() {
		long[] last = {-1};
		waitFor("the downloads to stop", 15000, () -> {
			long now = (long) server.call("servedSpeedBytes");
			boolean still = now == last[0];
			last[0] = now;
			return still;
		});
	}

	/** The map screen from the launcher; its speed-test button opens the speed test. */
	private static ActivityController<SpeedTestActivity> openFromMapButton() {
		quiet();
		MapsActivity maps = MainScreenTest.openFromLauncher();
		maps.findViewById(R.id.frame_speedtest).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SpeedTestActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<SpeedTestActivity> c = Robolectric.buildActivity(SpeedTestActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	@Test
	public void aTestOnWifiMeasuresStoresAndSendsTheSpeedAndRepeats() throws Exception {
		server.call("setSpeedLimit", 2_000_000L); // 16 Mbit/s in total
		int packets = speedPackets().size();
		SpeedTestActivity a = openFromMapButton().get();
		long served = (long) server.call("servedSpeedBytes");

		a.findViewById(R.id.btn_speedtest).performClick();
		waitFor("the result", 30000, () -> shown(a) instanceof SpeedTestResultFragment);
		Fragment first = shown(a);

		double mbps = shownMbps(a);
		assertTrue("shown " + mbps + " Mbit/s, the server delivered 16", mbps > 16 * 0.7 && mbps < 16 * 1.3);
		// each block is fetched once, not the file up to it
		assertTrue((long) server.call("servedSpeedBytes") - served <= FILES + 200000);
		assertEquals(a.getString(R.string.speedtest_high_speed), ((TextView) a.findViewById(R.id.tv_speedtest_r)).getText().toString());

		// stored for the network (the connection panel reads it) and sent to the server in kbit/s
		JSONObject stored = DbNotifications.getInstance(a).getData(SSID);
		assertEquals(mbps * 1e6, stored.getLong("speed"), mbps * 1e6 * 0.06);
		waitFor("the speed packet " + speedPackets(), 5000, () -> speedPackets().size() > packets);
		JSONObject sent = new JSONObject(speedPackets().get(speedPackets().size() - 1));
		assertTrue(sent.toString(), sent.toString().contains(SSID));
		assertEquals(stored.getLong("speed") / 1000, sent.getLong("speed"));

		// the connection panel and the point's speed history show it
		String speed = SpeedUtils.humanReadableByteCount(stored.getLong("speed"), true);
		MapsActivity maps = MainScreenTest.openFromLauncher();
		waitFor("the panel's speed", 10000, () -> speed.equals(((TextView) maps.findViewById(R.id.tv_speed)).getText().toString()));
		SubActivity point = PointJobsTest.openPoint(SSID + ":" + BSSID, 55.7579, 37.6312);
		RecyclerView list = point.findViewById(R.id.list);
		waitFor("the speed history", 20000, () -> list.getChildCount() > 0 && list.getChildAt(0) instanceof SpeedViewList
				&& speed.equals(((TextView) list.getChildAt(0).findViewById(R.id.item_0).findViewById(R.id.tv_speed)).getText().toString()));

		// repeat runs a new test
		a.findViewById(R.id.btn_speedtest_repeat).performClick();
		waitFor("the second result", 30000, () -> shown(a) instanceof SpeedTestResultFragment && shown(a) != first);
		assertNotSame(first, shown(a));
		waitFor("the second speed packet", 5000, () -> speedPackets().size() > packets + 1);
	}

	@Test
	public void offWifiTheWarningComesFirst() {
		setWifi(false);
		server.call("setSpeedLimit", 0L);
		SpeedTestActivity a = openFromMapButton().get();

		a.findViewById(R.id.btn_speedtest).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(a.getString(R.string.speedtest_cell_traffic_warning_title), shadowOf(dialog).getTitle().toString());
		assertFalse(service.mIsRunning);

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the result", 30000, () -> shown(a) instanceof SpeedTestResultFragment);
	}

	@Test
	public void backStopsARunningTest() {
		server.call("setSpeedLimit", 400_000L);
		int packets = speedPackets().size();
		ActivityController<SpeedTestActivity> c = openFromMapButton();
		SpeedTestActivity a = c.get();
		long served = (long) server.call("servedSpeedBytes");

		a.findViewById(R.id.btn_speedtest).performClick();
		waitFor("the download", 10000, () -> (long) server.call("servedSpeedBytes") > served + 100000);
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertFalse(service.mIsRunning);

		// the blocks under way end, no new ones start, nothing is shown or sent
		quiet();
		assertTrue((long) server.call("servedSpeedBytes") - served < FILES / 2);
		assertNull(a.findViewById(R.id.tv_speedtest_download_result));
		assertEquals(packets, speedPackets().size());
	}
}
