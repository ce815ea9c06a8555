package com.ixmeno.wifimapandreviews.ui;

import static com.ixmeno.wifimapandreviews.ui.SpeedTestJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.model.Network;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The point screen and writing a review, through SubActivity as a point tap on the map opens it,
 * with stubs/server answering.
 */
@RunWith(RobolectricTestRunner.class)
public class PointJobsTest {
	@ClassRule
	public static final LocalServerRule server = new LocalServerRule();

	/** The host's part: the device's shared storage is mounted (the review images are kept there). */
	@Before
	public void host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new MainScreenTest().grantLocation();
	}

	private static List<String> received(String action) {
		return server.received(action);
	}

	private static final String COFFEE_BEAN = "Coffee Bean:02:1a:11:00:00:04";
	private static final double COFFEE_BEAN_LAT = 55.7579, COFFEE_BEAN_LON = 37.6312;

	/** The map screen from the launcher near the network (stubs/server/data.json): a tap on its marker opens the point. */
	static SubActivity openPoint(String key, double lat, double lon) {
		return pointController(key, lat, lon).get();
	}

	private static ActivityController<SubActivity> pointController(String key, double lat, double lon) {
		MapsActivity maps = MainScreenTest.openFromLauncher();
		MainScreenTest.giveLocation(lat, lon);
		GoogleMap map = MainScreenTest.waitFor("the map", 20000, () -> MainScreenTest.googleMap(maps));
		Marker marker = MainScreenTest.waitFor("the marker", 30000, () -> {
			for (Marker m : map.getMarkers())
				if (m.getSnippet() != null && m.getSnippet().endsWith("\t" + key)) return m;
			return null;
		});
		View mapView = MainScreenTest.mapFragment(maps).getChildFragmentManager().findFragmentById(R.id.map_google).getView();
		android.graphics.Point at = map.getProjection().toScreenLocation(marker.getPosition());
		long t = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
		Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SubActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("reviews", intent.getStringExtra("act"));
		return Robolectric.buildActivity(SubActivity.class, intent).setup();
	}

	private static SubActivity start(Intent intent) {
		return Robolectric.buildActivity(SubActivity.class, intent).setup().get();
	}

	private static List<String> rowTexts(Activity a) {
		List<String> l = new ArrayList<>();
		RecyclerView list = a.findViewById(R.id.list);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 1080, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.tv_review_comment);
			if (t != null) l.add(t.getText().toString());
		}
		return l;
	}

	private static View row(Activity a, String text) {
		RecyclerView list = a.findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.tv_review_comment);
			if (t != null && text.equals(t.getText().toString())) return list.getChildAt(i);
		}
		return null;
	}

	private static boolean showsServerImage(ImageView v) {
		Drawable d = v.getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 480; // stubs/server draws 480x360
	}

	private static AlertDialog latestAlert() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void thePointShowsItsDetailsReviewsAndImagesAndItsPassword() throws Exception {
		SubActivity a = openPoint(COFFEE_BEAN, COFFEE_BEAN_LAT, COFFEE_BEAN_LON);
		waitFor("the reviews", 20000, () -> rowTexts(a).contains("Good for work, sockets everywhere."));

		assertTrue(a.findViewById(R.id.tv_network_ssd).isShown());
		assertEquals("Coffee Bean", ((TextView) a.findViewById(R.id.tv_network_ssd)).getText().toString());
		assertEquals(a.getString(R.string.netsubtype_shared), ((TextView) a.findViewById(R.id.tv_network_type)).getText().toString());
		assertTrue(((TextView) a.findViewById(R.id.tv_rev_title_sub)).getText().toString().contains("Pokrovka St 18"));
		// the route goes to the navigation app
		a.findViewById(R.id.btn_route).performClick();
		assertEquals("google.navigation:q=55.7579,37.6312", shadowOf(a).getNextStartedActivity().getDataString());
		View row = row(a, "Good for work, sockets everywhere.");
		assertEquals("Coffee Bean", ((TextView) row.findViewById(R.id.tv_review_title)).getText().toString());
		// the point's details leave the list little room on the screen: it scrolls to the review, looked up again
		// each time, as a reload (local, then server reviews) rebinds the rows and a row has no position until laid out
		RecyclerView list = a.findViewById(R.id.list);
		ImageView photo = MainScreenTest.waitFor("the review's photo", 10000, () -> {
			View r = row(a, "Good for work, sockets everywhere.");
			if (r == null) list.scrollBy(0, 100);
			ImageView p = r == null ? null : r.findViewById(R.id.im_photo1);
			return p != null && showsServerImage(p) && list.getChildAdapterPosition(r) != RecyclerView.NO_POSITION ? p : null;
		});

		// a tap on the photo shows it large over the point screen
		photo.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.image_container) instanceof ImageFragment);
		ImageView large = a.findViewById(R.id.im_image);
		waitFor("the large photo", 10000, () -> showsServerImage(large));
		a.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		// the password: shown on request, copied on a tap
		View btnShow = a.findViewById(R.id.btn_show_pass);
		waitFor("the password button", 10000, () -> btnShow.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.frame_tv_pass).getVisibility());
		btnShow.performClick();
		waitFor("the password", 3000, () -> a.findViewById(R.id.frame_tv_pass).getVisibility() == View.VISIBLE);
		assertEquals("beanbean", ((TextView) a.findViewById(R.id.tv_pass)).getText().toString());
		a.findViewById(R.id.frame_tv_pass).performClick();
		ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("beanbean", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(a.getString(R.string.pass_copied), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReviewWithAPhotoIsUploadedPostedAndListed() throws Exception {
		ActivityController<SubActivity> pointScreen = pointController(COFFEE_BEAN, COFFEE_BEAN_LAT, COFFEE_BEAN_LON);
		SubActivity point = pointScreen.get();
		waitFor("the reviews", 20000, () -> rowTexts(point).contains("Good for work, sockets everywhere."));
		int uploads = received("file upload").size(), posts = received("wifi reviews add").size();

		point.findViewById(R.id.btn_addreview).performClick();
		Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		pointScreen.pause().stop();
		SubActivity my = start(next);
		waitFor("the form", 10000, () -> "Coffee Bean".equals(((TextView) my.findViewById(R.id.tv_ssid)).getText().toString()));
		((TextView) my.findViewById(R.id.ed_summary)).setText("Tested from the window seat.");
		// four stars: the chosen ones draw filled, the fifth empty
		my.findViewById(R.id.im_star_4).performClick();
		assertNotNull(((GradientDrawable) ((ImageView) my.findViewById(R.id.im_star_4)).getDrawable().getCurrent()).getColor());
		assertNull(((GradientDrawable) ((ImageView) my.findViewById(R.id.im_star_5)).getDrawable().getCurrent()).getColor());
		// a typed sign, then the sign's picture (its avatar is drawn in the app's font)
		((TextView) my.findViewById(R.id.ed_sign)).setText("Anna K.");
		my.findViewById(R.id.im_add_sign).performClick();
		Bitmap face = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		shadowOf(my).receiveResult(shadowOf(my).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("data", face));
		waitFor("the sign picture in the form", 5000, () -> my.findViewById(R.id.im_pic_sign).getVisibility() == View.VISIBLE);

		// a photo from the chooser (the camera's thumbnail)
		my.findViewById(R.id.im_add_0).performClick();
		Intent chooser = shadowOf(my).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		shadowOf(my).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		waitFor("the photo in the form", 5000, () -> my.findViewById(R.id.im_pic_0).getVisibility() == View.VISIBLE);

		my.findViewById(R.id.btn_send).performClick();
		waitFor("the sent alert", 20000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& message((AlertDialog) ShadowDialog.getLatestDialog()).equals(my.getString(R.string.reviews_my_sent_text)));
		// the file went up first, the review names the key the server gave it
		assertTrue(received("file upload").size() > uploads);
		assertEquals(posts + 1, received("wifi reviews add").size());
		JSONObject review = new JSONObject(received("wifi reviews add").get(posts));
		assertTrue(review.toString(), review.toString().contains("Tested from the window seat.") && review.toString().contains("Anna K."));
		assertTrue(review.toString(), !review.toString().contains("out_"));

		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(my.isFinishing());

		// back on the point screen the list shows it
		pointScreen.restart().start().resume();
		waitFor("the new review in the list", 20000, () -> rowTexts(point).contains("Tested from the window seat."));
	}

	@Test
	public void anEmptyReviewIsRefused() throws Exception {
		int posts = received("wifi reviews add").size();
		SubActivity point = openPoint("GUM_Free:02:1a:11:00:00:03", 55.7547, 37.6215);
		point.findViewById(R.id.btn_addreview).performClick();
		SubActivity my = start(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
		waitFor("the form", 10000, () -> "GUM_Free".equals(((TextView) my.findViewById(R.id.tv_ssid)).getText().toString()));

		my.findViewById(R.id.btn_send).performClick();
		AlertDialog alert = latestAlert();
		assertNotNull(alert);
		assertEquals(my.getString(R.string.reviews_my_empty_text), message(alert));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!my.isFinishing());
		assertEquals(posts, received("wifi reviews add").size());
	}

	@Test
	public void aPrivateNetworkWithoutPasswordIsRefused() throws Exception {
		int posts = received("wifi reviews add").size();
		Network net = new Network("HomeNet_5G", "02:1a:11:00:00:08");
		net.setType(Network.TYPE_PRIVATE);
		// what the connection panel sends for the connected network
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubActivity.class);
		intent.putExtra("act", "myreview");
		intent.putExtra("network", net.getState());
		SubActivity my = start(intent);
		shadowOf(Looper.getMainLooper()).idle();
		((TextView) my.findViewById(R.id.ed_summary)).setText("Fine.");

		my.findViewById(R.id.btn_send).performClick();
		AlertDialog alert = latestAlert();
		assertEquals(my.getString(R.string.nettype_opened_pass_should_be), message(alert));
		assertEquals(posts, received("wifi reviews add").size());
	}

	// ---- faults on these paths ----

	private static ActivityController<SubActivity> myReview(String ssid, String bssid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubActivity.class);
		intent.putExtra("act", "myreview");
		intent.putExtra("network", new Network(ssid, bssid).getState());
		ActivityController<SubActivity> c = Robolectric.buildActivity(SubActivity.class, intent).setup();
		waitFor("the form", 10000, () -> ssid.equals(((TextView) c.get().findViewById(R.id.tv_ssid)).getText().toString()));
		return c;
	}

	@Test
	public void aDraftSurvivesRecreation() {
		ActivityController<SubActivity> c = myReview("Gorky_Park", "02:1a:11:00:00:06");
		((TextView) c.get().findViewById(R.id.ed_title)).setText("Draft title");
		c.recreate();
		waitFor("the form again", 10000, () -> "Gorky_Park".equals(((TextView) c.get().findViewById(R.id.tv_ssid)).getText().toString()));
		assertEquals("Draft title", ((TextView) c.get().findViewById(R.id.ed_title)).getText().toString());
	}

	@Test
	public void theSpotTypeDialogClosesOnBackAndSetsTheType() {
		SubActivity my = myReview("Gorky_Park", "02:1a:11:00:00:06").get();
		androidx.fragment.app.FragmentManager fm = my.getSupportFragmentManager().findFragmentById(R.id.container_sub).getChildFragmentManager();
		my.findViewById(R.id.btn_rev_spottype).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SpotTypeFragment types = (SpotTypeFragment) fm.findFragmentByTag("spottypes");
		types.getDialog().cancel(); // Back
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, fm.findFragmentByTag("spottypes"));

		my.findViewById(R.id.btn_rev_spottype).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		types = (SpotTypeFragment) fm.findFragmentByTag("spottypes");
		((android.view.ViewGroup) types.getView().findViewById(R.id.lv_types)).getChildAt(0).performClick(); // ordinal 1
		types.getView().findViewById(R.id.btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, fm.findFragmentByTag("spottypes"));
		assertTrue(((TextView) my.findViewById(R.id.btn_rev_spottype)).getText().toString().contains(my.getResources().getStringArray(R.array.spottypes)[1]));
	}

	/** the point screen asks its small map for the point's marker until the map takes it, and no longer once closed */
	@Test
	public void aClosedPointScreenStopsPlacingItsMarker() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubActivity.class).putExtra("act", "reviews")
				.putExtra("point", new com.ixmeno.wifimapandreviews.model.Point(new Network("Coffee Bean", "02:1a:11:00:00:04")).getState());
		ActivityController<SubActivity> c = Robolectric.buildActivity(SubActivity.class, intent).setup();
		androidx.fragment.app.Fragment holder = c.get().getSupportFragmentManager().findFragmentById(R.id.container_sub)
				.getChildFragmentManager().findFragmentById(R.id.map_holder);
		GoogleMap map = ((com.ixmeno.wifimapandreviews.ui.maps.google.MapGoogleFragment) holder.getChildFragmentManager().findFragmentByTag("map")).oMap;
		assertTrue(map.getMarkers().isEmpty()); // the map was not ready when the screen asked
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
		assertTrue("a marker was placed after the close", map.getMarkers().isEmpty());
	}

	@Test
	public void theSpeedHistoryShowsItsTenRowsOfALongerHistory() throws Exception {
		org.json.JSONArray hist = new org.json.JSONArray();
		for (int i = 0; i < 12; i++) hist.put(new JSONObject().put("ts", 1700000000000L + i).put("speed", 1000 + i));
		Network net = Network.fromJson(new JSONObject().put("ssid", "Gorky_Park").put("bssid", "02:1a:11:00:00:06").put("speed_hist", hist));
		com.ixmeno.wifimapandreviews.ui.views.SpeedViewList row = (com.ixmeno.wifimapandreviews.ui.views.SpeedViewList)
				android.view.LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.item_speeds, null);
		row.setNetwork(net, false);
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_9).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.btn_more).getVisibility());
	}
}
