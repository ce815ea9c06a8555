/*
 * Performs one polling step for the bubble feed and then re-arms the loop. It raises the shared
 * ts_last to no earlier than one day ago and adds one. When the listener wants data, no request is
 * running and the last one was over 30 s ago, it asks the server for newer actions, turns each
 * JSON action into an item and hands any it got to the listener. Finally it calls
 * ActionManager.start, which queues the next run 30 s later.
 */
package com.ixmeno.wifimapandreviews.bubbles;

import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Response;
import com.ixmeno.wifimapandreviews.utils.SettingsWifi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class ActionsFetchRunnable extends ActionManager.ActionsGetRunnable {
    final ActionManager actionManager;

    ActionsFetchRunnable(ActionManager actionManager) {
        // ActionsGetRunnable is an inner class of ActionManager
        actionManager.super();
        this.actionManager = actionManager;
    }

    @Override
    public void run() {
        if (isStopped) return;
        // Example: a first run with ts_last of -1 moves it to now minus 86400000 ms and then adds
        // 1, so at most a day of history is requested and the last timestamp already seen is not
        // asked for again.
        actionManager.ts_last = Math.max(actionManager.ts_last, Dates.getTimeNow() - 86400000L);
        actionManager.ts_last++;

        if (actionManager.listener.needData() && !actionManager.isInProcess && actionManager.ts_ask < Dates.getTimeNow() - 30000L) {
            actionManager.isInProcess = true;
            actionManager.ts_ask = Dates.getTimeNow();
            List<BubbleViewActions.ActionBase> oNewData = new ArrayList<>();
            Response oResponse = ConnectionUnit.sendPacket(SettingsWifi.SRV_WIFI, PackectsActions.getGetActionsPacket(actionManager.ts_last));
            if (Response.isResponceCodeOk(oResponse)) {
                JSONObject oMessage = Response.getMessage(oResponse, "wifi user actions");
                if (oMessage != null) {
                    JSONArray actions = oMessage.optJSONArray("actions");
                    for (int i = 0; actions != null && i < actions.length(); i++) {
                        JSONObject action = actions.optJSONObject(i);
                        if (action != null) {
                            BubbleViewActions.ActionBase item = BubbleViewActions.getItem(action);
                            if (item != null) {
                                // Ends as the ts of the last item parsed, which the next request
                                // starts after.
                                actionManager.ts_last  = item.ts;
                                oNewData.add(item);
                            }
                        }
                    }
                }
            }
            if (oNewData.size() > 0) {
                actionManager.listener.onGotData(oNewData);
            }
            actionManager.isInProcess = false;
        }

        // A stopped runnable does not re-arm, so ActionManager.stop ends the loop.
        if (!isStopped) actionManager.start();
    }
}
