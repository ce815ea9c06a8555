/*
 * Keeps an ongoing status notification that shows the Wi‑Fi state and has buttons that lead into
 * the app. onStateChanged checks whether Wi‑Fi is enabled and whether the active network is Wi‑Fi,
 * then picks an icon, text and colour. updateNotification builds a fresh RemoteViews from these;
 * initRemoteViews attaches four click actions; fireToolbar posts the result under a fixed id that
 * hideToolbar cancels. switchWiFi toggles the radio directly. A single instance is kept in a
 * static field and holds the context it was first created with, and the WifiStateUnit callbacks
 * here only log or do nothing.
 */
package com.ixmeno.wifi.gui;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.service.ServiceConstants;
import com.ixmeno.lib.settings.SettingsHelper;
import com.ixmeno.lib.wifi.service.units.WifiStateUnit;
import com.ixmeno.wifi_new.R;

/**
 *     Модуль уведомления.<br/>
 */
public class NotificationToolbar implements WifiStateUnit.WifiStateCallback {

	/**
	 * Action of the broadcast sent when the Wi‑Fi button in the notification is tapped.
	 */
	public static String ACTION_TOOLBAR_RECEIVER_SWITCH = "com.ixmeno.wifil.intents.TOOLBAR_NOTIFY_SWITCH";

	public static final String EXTRAS_TAG = "from_toolbar";

	/**
	 * Single instance, created lazily by getInstance.
	 */
	private static NotificationToolbar oAdapter = null;

	private ServiceConstants.EWifiState eState; // current wi-fi state

	private Context oContext;

	private boolean
			bSwitchWiFi = false;

	/**
	 * Инициализация адаптера
	 *
	 */
	private NotificationToolbar(Context context) {
		Log.d("toolbar class created");

		oContext = context;
		// Makes sure the WifiStateUnit instance exists for this context. The returned object is
		// not kept.
		WifiStateUnit.getInstance(context);
	}

	/**
	 * Получает текущий объект класса.<br/>
	 * Если такого объекта нет - то создает его.
	 * @param context
	 * @return Объект данного класса.
	 */
	public static final NotificationToolbar getInstance(Context context) {
		// The first caller's context is stored for the life of the instance. Contexts passed on
		// later calls are ignored.
		if (oAdapter == null)
			oAdapter = new NotificationToolbar(context);
		return oAdapter;
	}

	/**
	 * Рефреш состояния уведомления
	 */
	public void showNotificationToolbar() {
		onStateChanged();
	}

	/**
	 * Обновляет уведомление.<br/>
	 * Т.е. изменяет все его интерфейсные составляющие.
	 * @param resIdText
	 * @param resIdImg
	 * @param resText
	 * @param resImg
	 */
	@SuppressLint("NewApi")
	private void updateNotification(int resIdText, int resIdImg, int resText, int resImg, String text, int color) {

		// A new RemoteViews is built on every update. Any view not set below keeps its layout
		// default, and all click actions must be attached again.
		RemoteViews oRemoteView = new RemoteViews(oContext.getPackageName(), R.layout.notification_toolbar);

		// -1 means an argument was not supplied; the image is set only when both the view id and
		// the drawable are given. resText is not read anywhere in this method.
		if (resIdImg != -1 && resImg != -1) {
			oRemoteView.setImageViewResource(resIdImg, resImg);
		}

		if (resIdText != -1 && text != null) {
			oRemoteView.setTextViewText(resIdText, text);

			// A colour of -1 falls back to toolbar_notify_text. For example, the connected case
			// passes -1 and gets that default, while the Wi‑Fi-off case passes
			// toolbar_notify_text_off.
			if (color != -1) {
				oRemoteView.setTextColor(resIdText, oContext.getResources().getColor(color));
			} else {
				oRemoteView.setTextColor(resIdText, oContext.getResources().getColor(R.color.toolbar_notify_text));
			}
		}

		initRemoteViews(oRemoteView);
	}

	/**
	 * Создание самого уведомления
	 * @param oRemoteView
	 */
	@SuppressLint("NewApi")
	private void fireToolbar(RemoteViews oRemoteView) {

		// From Jelly Bean on, the platform builder is used, and from O on it takes the channel
		// from the Notifications helper; older releases go through NotificationCompat. Both
		// branches build an ongoing, high-priority notification that does not cancel itself on
		// tap.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Notification.Builder oBuilder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(oContext, com.ixmeno.lib.exchange.common.Notifications.getChannel(oContext)) : new Notification.Builder(oContext))
			.setSmallIcon(R.drawable.fake_noify_icon)
			.setContent(oRemoteView)
			.setAutoCancel(false)
			.setOngoing(true)
			.setPriority(Notification.PRIORITY_HIGH);

			NotificationManager mNotificationManager = (NotificationManager) oContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting again with id 333 replaces the earlier notification instead of adding a
			// second one. hideToolbar cancels this same id.
			mNotificationManager.notify(333, oBuilder.build());
		} else {
			NotificationCompat.Builder oBuilder = new NotificationCompat.Builder(oContext)
					.setSmallIcon(R.drawable.fake_noify_icon)
					.setContent(oRemoteView)
					.setAutoCancel(false)
					.setOngoing(true)
					.setPriority(NotificationCompat.PRIORITY_HIGH);

			NotificationManager mNotificationManager = (NotificationManager) oContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(333, oBuilder.build());
		}
	}

	/**
	 * Прячет уведомление
	 */
	public void hideToolbar() {
		((NotificationManager) oContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(333);
	}

	/**
	 * Подготовка RemoteView для вставки содержимого в уведомление
	 * @param oRemoteView
	 */
	@SuppressLint("NewApi")
	private void initRemoteViews(RemoteViews oRemoteView) {
		Log.d("martens context" + oContext);
		// The three app buttons all open PortalActivity with the same extras except act_pend_link,
		// which names the target screen.
		Intent oNetworksIntent = new Intent(oContext, PortalActivity.class);
		oNetworksIntent.putExtra("act_pend_ad1", true);
		oNetworksIntent.putExtra("act_pend_id", "toolbar_click");
		oNetworksIntent.putExtra("act_pend_link", "activity://networks");
		oNetworksIntent.putExtra("extras_notification", "toolbar");
		// The request codes 1, 2 and 3 keep the three PendingIntents apart. Extras do not count
		// when intents are compared, so with one shared code FLAG_UPDATE_CURRENT would leave every
		// button carrying the last link.
		PendingIntent contentIntent = PendingIntent.getActivity(oContext, 1, oNetworksIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		oRemoteView.setOnClickPendingIntent(R.id.nToolbar_networks, contentIntent);

		Intent oSpeedIntent = new Intent(oContext, PortalActivity.class);
		oSpeedIntent.putExtra("act_pend_ad1", true);
		oSpeedIntent.putExtra("act_pend_id", "toolbar_click");
		oSpeedIntent.putExtra("act_pend_link", "activity://speedtest");
		oSpeedIntent.putExtra("extras_notification", "toolbar");
		PendingIntent contentIntent1 = PendingIntent.getActivity(oContext, 2, oSpeedIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		oRemoteView.setOnClickPendingIntent(R.id.nToolbar_speed, contentIntent1);

		Intent oMapIntent = new Intent(oContext, PortalActivity.class);
		oMapIntent.putExtra("act_pend_ad1", true);
		oMapIntent.putExtra("act_pend_id", "toolbar_click");
		oMapIntent.putExtra("act_pend_link", "activity://map");
		oMapIntent.putExtra("extras_notification", "toolbar");
		PendingIntent contentIntent2 = PendingIntent.getActivity(oContext, 3, oMapIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		oRemoteView.setOnClickPendingIntent(R.id.nToolbar_map, contentIntent2);

		Intent oSwitchIntent = new Intent(ACTION_TOOLBAR_RECEIVER_SWITCH);
		// The switch button sends a broadcast instead of opening a screen. FLAG_CANCEL_CURRENT
		// replaces any earlier PendingIntent for this action.
		PendingIntent oActionIntentSwitch = PendingIntent.getBroadcast(oContext,
				0, oSwitchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		oRemoteView.setOnClickPendingIntent(R.id.nToolbar_wifi, oActionIntentSwitch);

		// Every updateNotification call ends here, so each update posts or refreshes the
		// notification.
		fireToolbar(oRemoteView);
	}

	@Override
	public void OnAuthenticationError(String sSSID, String sBSSID) {
		// не нужно обрабатывать очшибку аутентификации
	}

	@Override
	public void OnNetworkStateChanged(
			String sSSID,
			String sBSSID,
			ServiceConstants.ENetworkState eState,
			int nRSSI) {
		// не нужно обрабатывать изменение состояния сети
	}

	@Override
	public void OnStateChanged(ServiceConstants.EWifiState eState) {
		// Only logs; the notification is not redrawn from this callback.
		Log.d("marten wifi state changed " + eState);
	}

	public void onStateChanged() {

		// If the user setting turns the toolbar off, nothing is posted or cancelled here, and any
		// existing notification stays until hideToolbar is called.
		if (SettingsHelper.isNotificationToolbarShow(oContext)) {

				WifiManager wifiManager = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
				Resources res = oContext.getResources();
				String wifi_search = res.getString(R.string.notify_toolbar_wifi_search);
				String no_wifi = res.getString(R.string.networks_no_wifi);

				// There are three outcomes. Wi‑Fi off shows the off icon, the no‑Wi‑Fi text and
				// the off colour. Wi‑Fi on with a Wi‑Fi active network shows the SSID, and Wi‑Fi
				// on without one shows the search text; these last two share the on icon.
				if (wifiManager.isWifiEnabled()) {
					Log.d("martenToolbar wifi enabled");
					if (isWifiTrueConnected()) {
						Log.d("martenToolbar wifi connected");

						WifiInfo oWifiInfo = wifiManager.getConnectionInfo();

						// The SSID is placed in the text view exactly as WifiInfo reports it.
						updateNotification(R.id.tv_nToolbar_wifi_status, R.id.nToolbar_wifi_img, -1, R.drawable.ic_toolbar_notify_wifi_on,
								oWifiInfo.getSSID(), -1);
					} else {
						Log.d("martenToolbar wifi searching");
						updateNotification(R.id.tv_nToolbar_wifi_status, R.id.nToolbar_wifi_img, -1, R.drawable.ic_toolbar_notify_wifi_on, wifi_search, -1);
					}

				} else {
					Log.d("martenToolbar wifi off");
					updateNotification(R.id.tv_nToolbar_wifi_status, R.id.nToolbar_wifi_img, -1, R.drawable.ic_toolbar_notify_wifi_off, no_wifi, R.color.toolbar_notify_text_off);
				}
		}

	}

	public void switchWiFi() {

		Resources res = oContext.getResources();
		String wifi_search = res.getString(R.string.notify_toolbar_wifi_search);
		String no_wifi = res.getString(R.string.networks_no_wifi);

		WifiManager wifiManager = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);

		// Sets the radio to the opposite of its current state. The notification is not updated
		// here.
		if (wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);

		} else {
			wifiManager.setWifiEnabled(true);
		}
	}

	private boolean isWifiTrueConnected() {
		ConnectivityManager conMgr =  (ConnectivityManager)oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active.
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

		// True only when an active network exists and its type is Wi‑Fi. Mobile data or no
		// connection both count as not connected, which makes onStateChanged show the search text.
		if (activeNetwork != null) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

}
