/*
 * Obtains a Firebase messaging token, subscribing to the "Common" topic, and hands it to
 * MessagingService for registration with the server. init and tryInit call each other through
 * delayed ExchangeCommander tasks, and each null token increments the attempt counter before
 * rescheduling.
 */
package com.ixmeno.lib.exchange.gcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Log;

public class GCMUtils {

    /**
     * Each attempt subscribes to the topic again before reading the token; a null token means it
     * is not yet available.
     */
    private static void tryInit(int nTryCounter) {
        FirebaseMessaging.getInstance().subscribeToTopic("Common");
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d("get start token: " + token);
        if (token != null) {
            MessagingService.sendRegistrationToServer(token);
        } else {
            init(nTryCounter + 1);
        }
    }

    // Schedules a token request with a delay that grows with the number of failed attempts
    public static void init(final int nTryCounter) {
        // Starting from 0, attempts 0–4 wait 3 s, 5–9 wait 30 s and 10–12 wait 180 s; at 13
        // nothing is scheduled, so retries stop after 13 attempts.
        if (nTryCounter < 5) {
            ExchangeCommander.execute(new ExchangeCommander.ExchangeRunnable("get token") {
                @Override
                public void execute() {
                    tryInit(nTryCounter);
                }
            }, 3000L);
        } else if (nTryCounter < 10) {
            ExchangeCommander.execute(new ExchangeCommander.ExchangeRunnable("get token") {
                @Override
                public void execute() {
                    tryInit(nTryCounter);
                }
            }, 30000L);
        } else if (nTryCounter < 13) {
            ExchangeCommander.execute(new ExchangeCommander.ExchangeRunnable("get token") {
                @Override
                public void execute() {
                    tryInit(nTryCounter);
                }
            }, 180000L);
        }

    }
}
