/*
 * Logs an analytics event when the user dismisses a region notification, labelled with the type
 * and region id from the delete intent's extras.
 */
package com.ixmeno.wifimapandreviews.offlining;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixmeno.lib.exchange.nezabudka.EventCollector;

public class RegionsUpdateDeleteNotification extends BroadcastReceiver {
    /**
     * The system needs a public no-argument constructor to create this receiver.
     */
    public RegionsUpdateDeleteNotification() {}


    /**
     * обработка удаления уведомления пользователем
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String region_id = intent.getStringExtra("region_id");
        String type = intent.getStringExtra("type");
        EventCollector.createGAEvent("offlining", "notifications", "deleted_"+type+"_" + region_id, 0L);
    }
}
