package com.ixmeno.lib.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.ixmeno.lib.exchange.common.Intents;
import com.ixmeno.lib.exchange.gcm.GCMUtils;
import com.ixmeno.lib.exchange.gcm.MessagingService;
import com.ixmeno.lib.exchange.updating.Updater;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.ui.MapsActivity;
import com.ixmeno.wifimapandreviews.ui.SplashActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Push messages, the updater, the pinger alarm and the install referrer against stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	private static void deliver(Intent message) {
		Robolectric.buildService(MessagingService.class, message).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pushMessageShowsANotificationWhoseTapOpensThePortalWithItsExtras() throws Exception {
		Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
		message.putExtra("from", "/topics/Common");
		message.putExtra("gcm.notification.title", "New hotspots");
		message.putExtra("gcm.notification.body", "12 new networks near you");
		message.putExtra("region_id", "de-berlin");
		deliver(message);

		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("New hotspots", shadowOf(n).getContentTitle().toString());
		assertNotNull(nm.getNotificationChannel(n.getChannelId()));
		n.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("de-berlin", opened.getStringExtra("region_id"));
		assertEquals("yes", opened.getStringExtra("evaluated"));
	}

	/** A second push comes before the first one is tapped: its tap opens the app with its own extras. */
	@Test
	public void theLatestPushOpensWithItsOwnExtras() throws Exception {
		for (String region : new String[] {"de-berlin", "fr-paris"}) {
			Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
			message.putExtra("gcm.notification.title", "New hotspots");
			message.putExtra("gcm.notification.body", "New networks in " + region);
			message.putExtra("region_id", region);
			deliver(message);
		}
		List<Notification> all = shadowOf(nm).getAllNotifications();
		all.get(all.size() - 1).contentIntent.send();
		assertEquals("fr-paris", shadowOf(app).getNextStartedActivity().getStringExtra("region_id"));
	}

	@Test
	public void readConfigMessageRefetchesTheConfigWithoutANotification() throws Exception {
		AtomicBoolean ready = new AtomicBoolean();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) { ready.set(true); }
		}, new IntentFilter(Intents.CONFIG_READY));
		Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
		message.putExtra("read_config", "1");
		deliver(message);
		await("config fetched and activated", ready::get);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void theTokenReachesTheServer() throws Exception {
		String token = FirebaseInstanceId.getInstance().getToken();
		GCMUtils.init(0);   // as the start does
		await("reg push", () -> received("reg push").stream().anyMatch(m -> m.contains(token)));
	}

	@Test
	public void aNewerVersionGivesTheUpdateNotificationAndItsDownloadOpensTheInstaller() throws Exception {
		call("setLatestVersion", 7);
		Thread job = new Thread(() -> Updater.checkUpdates(app));   // what UpdaterJobService runs
		job.start();
		job.join(15000);

		Notification n = shadowOf(nm).getNotification(301);
		assertNotNull("update notification", n);
		Notification.Action download = null;
		for (Notification.Action a : n.actions)
			if (app.getString(R.string.updates_button_download).contentEquals(a.title)) download = a;
		assertNotNull(download);
		Intent tapped = shadowOf(download.actionIntent).getSavedIntent();
		assertEquals(Updater.ACTION_DOWNLOAD, tapped.getAction());
		assertEquals(SplashActivity.class.getName(), tapped.getComponent().getClassName());

		// the tap opens the portal, which passes the action on to the map screen; that hands it to the updater
		download.actionIntent.send();
		Robolectric.buildActivity(SplashActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		Intent toMap = shadowOf(app).getNextStartedActivity();
		assertEquals(Updater.ACTION_DOWNLOAD, toMap.getAction());
		Robolectric.buildActivity(MapsActivity.class, toMap).setup();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.updates_download_dlg_title), shadowOf(ask).getTitle().toString());
		assertNotEquals(Color.WHITE, ask.getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor()); // shows on the dialog's white
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		await("installer opened", () -> {
			Intent i = shadowOf(app).peekNextStartedActivity();
			return i != null && Intent.ACTION_VIEW.equals(i.getAction());
		});
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("content", install.getData().getScheme());
		File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), install.getData().getLastPathSegment());
		assertTrue(apk.getPath(), apk.length() > 0 && apk.length() == tapped.getLongExtra("size", -1));
	}

	@Test
	public void thePingerAlarmPings() throws Exception {
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(6 * 60 * 60 * 1000L, alarm.getIntervalMs());
		assertTrue("first trigger on the wall clock", Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis()) < 60000);

		int before = received("ping").size();
		alarm.operation.send();
		await("alarm ping", () -> received("ping").size() > before);
	}

	@Test
	public void aReferrerReachesThePassportAndTheServer() throws Exception {
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
		referrer.putExtra("referrer", "utm_source%3Dnewsletter%26utm_medium%3Demail%26utm_campaign%3Dwinter");
		app.sendBroadcast(referrer);
		await("ping with the referrer", () -> received("ping").stream().anyMatch(m -> m.contains("newsletter")));

		String ping = received("ping").stream().filter(m -> m.contains("newsletter")).findFirst().get();
		JSONObject utm = new JSONObject(ping).getJSONObject("utm");
		assertEquals("email", utm.getString("utm_medium"));
		assertEquals("winter", utm.getString("utm_campaign"));
		assertTrue(app.getSharedPreferences("common", Context.MODE_PRIVATE).getString("utm", "").contains("newsletter"));
	}
}
