package com.ixmeno.lib.exchange.loyalty;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.ixmeno.lib.exchange.R;
import com.ixmeno.lib.exchange.SettingsCommon;
import com.ixmeno.lib.exchange.common.Dates;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The loyalty (VIP) day counter. Every day on which the portal is opened counts one day off the
 * counter (the "circus"); when it reaches zero the user is VIP for good, which removes the ads as
 * a purchase does. A reminder notification the next day opens the portal with the action
 * com.ixmeno.loyalty.notif.clicked. Purchased users take no part in the counter.
 */
public class LoyaltyManager
{
	public static final String ACTION_NOTIF_CLICKED = "com.ixmeno.loyalty.notif.clicked";
	public static final int DAYS_TO_VIP = 7;

	private static final String PREFS = "loyalty";
	private static final String KEY_DAYS_LEFT = "days_left";
	private static final String KEY_LAST_DAY = "last_day";
	private static final String CHANNEL_ID = "loyalty";
	private static final int NOTIF_ID = 7301;
	private static final long DAY = 86400000L;

	private static LoyaltyManager instance;

	private final Context context;
	private final SharedPreferences prefs;
	private final List<LoyaltyEventsListener> listeners = new CopyOnWriteArrayList<>();
	private int daysLeft;
	private long lastDay;
	private LottieComposition icon, iconVip, circus;

	public interface LoyaltyEventsListener
	{
		boolean canLoyaltyShow();
		void onLoyaltyShow(DialogFragment dialog);
		void onTimeToAttend();
		void onTimeToCircus();
		void onTimeToVIP();
	}

	public interface LoyaltyPurchaseListener
	{
		boolean isPurchased();
		void onPurchaseAsk();
	}

	public static synchronized LoyaltyManager getInstance(Context context)
	{
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new LoyaltyManager(context.getApplicationContext());
		return instance;
	}

	private LoyaltyManager(Context context)
	{
		this.context = context;
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		readState();
		LottieCompositionFactory.fromAsset(context, "loyalty_wait.json").addListener(c -> icon = c);
		LottieCompositionFactory.fromAsset(context, "loyalty_vip.json").addListener(c -> iconVip = c);
		LottieCompositionFactory.fromAsset(context, "loyalty_circus.json").addListener(c -> circus = c);
	}

	private void readState()
	{
		daysLeft = prefs.getInt(KEY_DAYS_LEFT, DAYS_TO_VIP);
		lastDay = prefs.getLong(KEY_LAST_DAY, 0L);
	}

	public void addListener(LoyaltyEventsListener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(LoyaltyEventsListener listener)
	{
		listeners.remove(listener);
	}

	public boolean isVIP()
	{
		return daysLeft <= 0;
	}

	public int getCounterDaysLeft()
	{
		return Math.max(daysLeft, 0);
	}

	/** True when a listening screen says the user has bought no-ads or the subscription. */
	private boolean isPurchased()
	{
		for (LoyaltyEventsListener l : listeners)
			if (l instanceof LoyaltyPurchaseListener && ((LoyaltyPurchaseListener) l).isPurchased())
				return true;
		return false;
	}

	/** Re-reads the counter (e.g. after a purchase) and lets a VIP or purchased user's views change. */
	public void refresh()
	{
		readState();
		if (isVIP() || isPurchased())
			for (LoyaltyEventsListener l : listeners)
				l.onTimeToVIP();
	}

	/**
	 * Counts today if it is not counted yet: the circus, and VIP when the counter reaches zero.
	 * On a day already counted the icon only asks for attention.
	 */
	public void checkIsCircus(Activity activity)
	{
		if (isVIP() || isPurchased())
			return;

		long today = Dates.dayStart(Dates.getTimeNow());
		if (today > lastDay)
		{
			daysLeft--;
			lastDay = today;
			prefs.edit().putInt(KEY_DAYS_LEFT, daysLeft).putLong(KEY_LAST_DAY, lastDay).apply();
			for (LoyaltyEventsListener l : listeners)
				l.onTimeToCircus();
			if (isVIP())
				for (LoyaltyEventsListener l : listeners)
					l.onTimeToVIP();
			else
				scheduleReminder(today + DAY + DAY / 2);
		} else
			for (LoyaltyEventsListener l : listeners)
				l.onTimeToAttend();
	}

	/** Adds the loyalty item; a tap on it asks the screens that can show a dialog to show one. */
	public void onCreateOptionsMenu(Activity activity, Menu menu)
	{
		LoyaltyMenuView view = new LoyaltyMenuView(activity);
		view.setOnButtonClickListener(v -> {
			for (LoyaltyEventsListener l : listeners)
				if (l.canLoyaltyShow())
					l.onLoyaltyShow(null);
		});
		MenuItem item = menu.add(Menu.NONE, R.id.loyalty, Menu.NONE, R.string.loyalty_title_change);
		item.setActionView(view);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	/** The menu icon: the VIP one for VIP or purchased users. Null while it is still loading. */
	public LottieDrawable getIcon()
	{
		return drawable(isVIP() || isPurchased() ? iconVip : icon);
	}

	public LottieDrawable getCircus()
	{
		return drawable(circus);
	}

	private static LottieDrawable drawable(LottieComposition composition)
	{
		if (composition == null)
			return null;
		LottieDrawable d = new LottieDrawable();
		d.setComposition(composition);
		return d;
	}

	private void scheduleReminder(long atTime)
	{
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am != null)
			am.set(AlarmManager.RTC, atTime, PendingIntent.getBroadcast(context, NOTIF_ID,
					new Intent(context, ReminderReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
	}

	/** Reminds a user who has not come today that one more day brings the counter closer to VIP. */
	void notifyReminder()
	{
		readState();
		if (isVIP() || SettingsCommon.bNoAdvPurchased || SettingsCommon.bSubscrPurchased
				|| Dates.dayStart(Dates.getTimeNow()) <= lastDay || SettingsCommon.oPortalClass == null)
			return;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null)
			return;
		if (Build.VERSION.SDK_INT >= 26)
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.loyalty_notif_title), NotificationManager.IMPORTANCE_DEFAULT));

		Intent intent = new Intent(context, SettingsCommon.oPortalClass);
		intent.setAction(ACTION_NOTIF_CLICKED);
		intent.putExtra("type", "remind_" + getCounterDaysLeft());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(context, NOTIF_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String text = context.getString(R.string.loyalty_notif_content, getCounterDaysLeft());
		nm.notify(NOTIF_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.icon_for_notification)
				.setContentTitle(context.getString(R.string.loyalty_notif_title))
				.setContentText(text)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build());
	}

	public static class ReminderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			getInstance(context).notifyReminder();
		}
	}
}
