/*
 * Schedules a daily repeating alarm for each offline region and, when it fires, decides on a
 * background task what to do. For subscribers it asks RegionsDownloader to refresh a loaded region
 * that is due; for others it posts at most one weekly reminder that the offline map is out of
 * date. scheduleUpdate has to run first to arm the alarm, then onReceive reads the region id from
 * the alarm intent and passes it to checkRegionForUpdate. The last reminder time per region is
 * kept in the "scheduling" shared preferences. Both notification builders share one channel and
 * one notification id per region, so a newer notice for a region replaces the older one.
 */
package com.ixmeno.wifimapandreviews.offlining;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ixmeno.lib.exchange.SettingsCommon;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.WifiApplication;
import com.ixmeno.wifimapandreviews.db.DbRegions;
import com.ixmeno.wifimapandreviews.model.Region;

/**
 * Получаем сообщение от планировщика и проверяем, нужно ли обновлять регион
 */
public class RegionsUpdateAlarmReceiver extends BroadcastReceiver {
    private static final boolean DEBUG = false;
    /**
     * Added to the region id hash so each region gets its own alarm PendingIntent; scheduling the
     * same region again yields an equal PendingIntent, and AlarmManager then replaces the earlier
     * alarm instead of adding a second one.
     */
    private static final int REGION_UPDATE_REQUEST_CODE = 15997;
    /**
     * Base of the notification id; adding the region id hash gives one id per region, and both the
     * stale notice and the updated notice use it.
     */
    private static final int REGION_UPDATE_NOTIF_ID = 159;
    /**
     * Used as the channel id, its name and its description on API 26 and later.
     */
    private static final String REGION_UPDATE_NOTIF_CHANNEL_ID = "OFFLINE_UPDATES";
    //Задержка обновления для пользователей без подписки
    private static final long UPDATE_DELAY_NONSUBSCR = 2l * 24l * 3600_000l; //2 дня
    //Повторное уведомление для бесплатных пользователей
    private static final long UPDATE_REPEAT_DELAY_NONSUBSCR = 7l * 24l * 3600_000l; //1 неделя


    /**
     * Планируем обновление региона, будет срабатывать раз в сутки
     * @param region регион
     */
    public static void scheduleUpdate(Region region) {
        Context context = WifiApplication.getContext();
        Intent intent = new Intent(context, RegionsUpdateAlarmReceiver.class);
        // The region id travels as the "region_id" extra and is read back in onReceive; extras are
        // ignored when PendingIntents are compared, so only the request code keeps different
        // regions' alarms apart.
        intent.putExtra("region_id", region.getId());
        PendingIntent pintent = PendingIntent.getBroadcast(
                context,
                REGION_UPDATE_REQUEST_CODE + region.getId().hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Subscribers get the first trigger at the region's own next-update time, while others
        // start two days from now; either way the alarm then repeats daily, so a region that is
        // not yet due is checked again on a later firing.
        long subscr_next_update_ts = SettingsCommon.bSubscrPurchased ? region.getUpdateNextTS() : Dates.getTimeNow() + UPDATE_DELAY_NONSUBSCR;
        // Without the alarm service the region gets no alarm and nothing else happens.
        if (am != null) {
            am.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    subscr_next_update_ts,
                    AlarmManager.INTERVAL_DAY,
                    pintent
            );
        }
    }


    /**
     * обработка напоминания или системное сообщение
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String region_id = intent.getStringExtra("region_id");
        EventCollector.createGAEvent("offline", "check_updates", "region_" + region_id, 1L);

        // The region lookup and any download or notification happen inside checkRegionForUpdate's
        // background task, so onReceive itself only logs and hands off.
        checkRegionForUpdate(context, region_id);
    }


    /**
     * Проверяем, нужно ли обновлять регион, если нужно, начинаем закачку в отдельном потоке
     */
    private void checkRegionForUpdate(final Context context, final String region_id) {
        // The database read, the download request and the reminder all run inside this task rather
        // than on the receiver's thread.
        ExchangeCommander.execute(() -> {
            DbRegions db = DbRegions.getInstance(context);
            Region region = db.getItemById(region_id);
            // A region dropped from the server's list keeps its alarm; there is nothing to check.
            if (region == null) return;

            if (SettingsCommon.bSubscrPurchased){
                // Only regions already downloaded whose next-update time has passed are refreshed;
                // the false flag and the "scheduler" label are passed to RegionsDownloader as they
                // are.
                if (region.isLoaded() && region.getUpdateNextTS() <= Dates.getTimeNow()){
                    //Стартуем обновление
                    RegionsDownloader downloader = RegionsDownloader.getInstance();
                    downloader.requestRegion(region, false, "scheduler");
                }
            } else {
                /* для бесплатных пользователей уведомляем о том, что те не обновили оффлайн карты более двух дней. Не чаще одного раза в неделю. */
                 if ((region.isLoaded()) && (region.getUpdateTS() + UPDATE_DELAY_NONSUBSCR <= Dates.getTimeNow()) &&
                         (getLastNotificationTS(context, region_id) + UPDATE_REPEAT_DELAY_NONSUBSCR < Dates.getTimeNow())){
                     // All three conditions must hold: the region is downloaded, its last update
                     // is at least two days old, and the last reminder is more than a week old. A
                     // region never notified reads 0 from preferences, so that third check passes
                     // the first time. Example: updated on day 0, alarm on day 3, no earlier
                     // reminder, so a notice is shown.
                     createNeedUpdateNotification(region);
                     // Arithmetic of the stored value: a reminder at time T stores T minus one
                     // hour, so the weekly check lets the next reminder through once now passes T
                     // plus 6 days 23 hours.
                     setLastNotificationTS(context, region_id, Dates.getTimeNow() - 1000 * 60 * 60); // часом раньше, чтобы в случае повторного вызова уже не генерить уведа
                 }
            }
        });
    }

    private void setLastNotificationTS(Context context, String region_id, long ts){
        // Each region has its own key in the private "scheduling" file; apply updates the
        // in-memory value at once and writes to disk later.
        SharedPreferences shared = context.getSharedPreferences("scheduling", Context.MODE_PRIVATE);
        shared.edit().putLong("reg_notified_" + region_id, ts).apply();
    }

    private long getLastNotificationTS(Context context, String region_id){
        SharedPreferences shared = context.getSharedPreferences("scheduling", Context.MODE_PRIVATE);
        // A region with no stored reminder reads 0, which lets the weekly check in
        // checkRegionForUpdate pass.
        long ts = shared.getLong("reg_notified_" + region_id, 0);
        return ts;
    }


    /**
     * Уведомление о том, что регион не обновлялся два дня, оффлайн карта может быть неактуальна.
     * @param region регион, обновление которого требуется
     */
    private static void createNeedUpdateNotification(Region region){
        Context context = WifiApplication.getContext();
        // Any exception while building or posting is printed and swallowed, so both the notice and
        // its analytics event are skipped and the background task carries on.
        try {
            //Получаем текст сообщения
            String text_title = context.getString(R.string.offline_notify_update);
            String text_message = context.getString(R.string.offline_refresh_outdated);
            Bitmap large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_for_notification_offline_outdated);

            //PendingIntent, который стартует основной экран приложения
            Intent notification_intent = new Intent(context, SettingsCommon.oPortalClass);
            notification_intent.setAction("offlining.notif.clicked");
            notification_intent.putExtra("region_id", region.getId());
            notification_intent.putExtra("type", "region_needs_update");
            notification_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The request code is the region id hash. Both notification kinds use the same action
            // and target class, so for one region they resolve to the same content PendingIntent,
            // and FLAG_UPDATE_CURRENT makes the extras from the latest call win.
            PendingIntent pIntent = PendingIntent.getActivity(context, region.getId().hashCode(), notification_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            //PendingIntent, который срабатывает при удалении уведомления
            Intent delete_intent = new Intent(context, RegionsUpdateDeleteNotification.class);
            delete_intent.putExtra("region_id", region.getId());
            delete_intent.putExtra("type", "region_needs_update");
            // Both notification kinds report dismissals to RegionsUpdateDeleteNotification, with
            // the region id and the type in the extras.
            PendingIntent deletePIntent = PendingIntent.getBroadcast(context, region.getId().hashCode(), delete_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            //Нотификация для отображения
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null)
                return;

            NotificationCompat.Builder builder;
            // Notification channels exist only from API 26. Registering the same channel id again
            // on each call does not create a second channel, and older versions build without a
            // channel.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel mChannel = new NotificationChannel(REGION_UPDATE_NOTIF_CHANNEL_ID, REGION_UPDATE_NOTIF_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
                builder = new NotificationCompat.Builder(context, REGION_UPDATE_NOTIF_CHANNEL_ID);
                mChannel.setDescription(REGION_UPDATE_NOTIF_CHANNEL_ID);
                mChannel.enableLights(true);
                notificationManager.createNotificationChannel(mChannel);
            } else {
                builder = new NotificationCompat.Builder(context);
            }
            builder.setSmallIcon(R.drawable.icon_for_notification)
                    .setContentTitle(text_title)
                    .setContentText(text_message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text_message))
                    .setContentIntent(pIntent)
                    .setAutoCancel(true)
                    .setLargeIcon(large_icon)
                    .setDeleteIntent(deletePIntent)
                    .setColor(Color.parseColor("#ED1C24"));

            // Uses the same id formula as createUpdatedNotification, so for a given region this
            // replaces any notice posted by either method.
            notificationManager.notify(REGION_UPDATE_NOTIF_ID + region.getId().hashCode(), builder.build());
            EventCollector.createGAEvent("offline", "notifications", "show_need_updates_" + region.getId(), 1L);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Уведомление о том, что регион обновлен.
     * @param region обновленный регион
     */
    public static void createUpdatedNotification(Region region){
        // Static and taking only a Region, it gets its context from WifiApplication and needs no
        // receiver context.
        Context context = WifiApplication.getContext();
        try {
            //Получаем текст сообщения
            String text_title =  context.getString(R.string.offline_notify_update);
            // The localized region name fills the format placeholder of the success string.
            String text_message = context.getString(R.string.offline_notify_update_success, region.getNameLoc());
            Bitmap large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_for_notification_offline_updated);

            //PendingIntent, который стартует основной экран приложения
            Intent notification_intent = new Intent(context, SettingsCommon.oPortalClass);
            notification_intent.putExtra("region_id", region.getId());
            notification_intent.setAction("offlining.notif.clicked");
            notification_intent.putExtra("type", "region_updated");
            notification_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pIntent = PendingIntent.getActivity(context, region.getId().hashCode(), notification_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            //PendingIntent, который срабатывает при удалении уведомления
            Intent delete_intent = new Intent(context, RegionsUpdateDeleteNotification.class);
            // Unlike the stale notice's delete intent, this one has an action, so it is a separate
            // PendingIntent even with the same request code.
            delete_intent.setAction("offlining.notif.deleted");
            delete_intent.putExtra("type", "region_updated");
            delete_intent.putExtra("region_id", region.getId());
            PendingIntent deletePIntent = PendingIntent.getBroadcast(context, region.getId().hashCode(), delete_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null)
                return;

            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel mChannel = new NotificationChannel(REGION_UPDATE_NOTIF_CHANNEL_ID, REGION_UPDATE_NOTIF_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
                builder = new NotificationCompat.Builder(context, REGION_UPDATE_NOTIF_CHANNEL_ID);
                mChannel.setDescription(REGION_UPDATE_NOTIF_CHANNEL_ID);
                mChannel.enableLights(true);
                notificationManager.createNotificationChannel(mChannel);
            } else {
                builder = new NotificationCompat.Builder(context);
            }

            builder.setSmallIcon(R.drawable.icon_for_notification)
                    .setContentTitle(text_title)
                    .setContentText(text_message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text_message))
                    .setContentIntent(pIntent)
                    .setAutoCancel(true)
                    .setLargeIcon(large_icon)
                    .setDeleteIntent(deletePIntent)
                    .setColor(Color.parseColor("#71B440"));

            // Posting under the shared per-region id replaces any pending out-of-date reminder for
            // this region with the success notice.
            notificationManager.notify(REGION_UPDATE_NOTIF_ID + region.getId().hashCode(), builder.build());
            EventCollector.createGAEvent("offline", "notifications", "show_updated_" + region.getId(), 1L);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
