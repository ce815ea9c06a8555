/*
 * Builds and posts status-bar notifications, cancels them by id, and hands out ids from a
 * process-wide counter. On API 26 and up, doNotify attaches every notification to the single
 * channel returned by getChannel, which creates that channel on first use. Older releases post
 * without a channel.
 */
package com.ixmeno.lib.exchange.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class Notifications
{
	/**
	 * Next id from getNewId; starts at 60000, grows by one per call, and starts over when the
	 * process restarts.
	 */
	private static int nMsgId = 60000;

	public static void doNotify(Context oContext, int nNotifyId, String sTitle, String sMessage, PendingIntent pendingIntent,
			int nIconId, Bitmap oBitmap, boolean bOngoing, boolean bCanceled, long[] aVibrPattern, boolean bSound)
	{
		Notification notification = null;

		// API 16 and up use the framework builder, adding the channel from API 26; earlier
		// releases fall back to NotificationCompat. A false bSound passes null, so no sound is
		// set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(oContext, getChannel(oContext)) : new Notification.Builder(oContext)).setContentTitle(sTitle).setContentText(sMessage)
				.setSmallIcon(nIconId).setLargeIcon(oBitmap).setOngoing(bOngoing).setAutoCancel(bCanceled).setContentIntent(pendingIntent)
				.setSound(bSound ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null).setVibrate(aVibrPattern).build();
		}
		else
		{
			notification = new NotificationCompat.Builder(oContext).setContentTitle(sTitle)
				.setContentText(sMessage).setSmallIcon(nIconId).setLargeIcon(oBitmap).setOngoing(bOngoing)
				.setAutoCancel(bCanceled).setContentIntent(pendingIntent)
				.setSound(bSound ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null).setVibrate(aVibrPattern).build();
		}

		notification.largeIcon = null;
		NotificationManager oNotificationManager = (NotificationManager)oContext.getSystemService(Context.NOTIFICATION_SERVICE);
		oNotificationManager.notify(nNotifyId, notification);
	}

	/**
	 * Id of the app's notification channel, created on first use (API 26+ shows no notification
	 * without one).
	 */
	public static String getChannel(Context oContext)
	{
		String sId = "common";
		NotificationManager oNotificationManager = (NotificationManager)oContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel takes the app label as its name at default importance and is created only
		// when absent, so later calls just return the id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && oNotificationManager.getNotificationChannel(sId) == null)
			oNotificationManager.createNotificationChannel(new NotificationChannel(sId, oContext.getApplicationInfo().loadLabel(oContext.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
		return sId;
	}

	public static void suppressNotify(Context oContext, int nNotifyId)
	{
		NotificationManager oNotificationManager = (NotificationManager)oContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels by the same id that was passed to doNotify.
		oNotificationManager.cancel(nNotifyId);
	}

	public static int getNewId()
	{
		return nMsgId++;
	}
}
