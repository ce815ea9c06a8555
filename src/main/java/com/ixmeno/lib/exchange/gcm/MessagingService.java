/*
 * Receives Firebase push tokens and messages and routes them inside the app. A token is posted to
 * the server at most every 30 minutes, with the send time kept under "tsPushTokenSend" in the
 * "common" preferences, and is always re-broadcast locally. A message with the data key
 * "check_only" is dropped; "read_config" triggers a config reload; "hidden" is broadcast as
 * MSG_ON_RECEIVE and, if no receiver takes it, saved by the nested single-instance SQLite store.
 * An unhandled message that has a notification payload becomes a system notification. A later
 * MSG_GET_SAVED broadcast makes the receiver replay saved rows, marking each delivered one as
 * sent.
 */
package com.ixmeno.lib.exchange.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixmeno.lib.exchange.ProtoApplication;
import com.ixmeno.lib.exchange.SettingsCommon;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Intents;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.Notifications;
import com.ixmeno.lib.exchange.common.PacketsCommon;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";
    /**
     * Every notification is posted under this one id, so a new push replaces the one already shown
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 11112;

    /**
     * Отправка push токена на сервер nezabudka
     * @param sToken токен
     */
    public static void sendRegistrationToServer(final String sToken) {
        ExchangeCommander.execute(() ->
        {
            Log.i("Send reg info to nezabudka server");
            long tsCurrent = Dates.getTimeNow();
            // Posts the token at most once per 30 minutes (30 * 60 * 1000 = 1,800,000 ms). The
            // stored -1 means never sent, so the first call always posts; onNewToken clears the
            // stamp so a refreshed token always posts. The check ignores the token value itself.
            if (getPushTokenTS() < tsCurrent - 30 * 60 * 1000) {
                ConnectionUnit.sendPacket(SettingsExchange.SERVER_NEZABUDKA, PacketsCommon.getPushTokenPostPacket(sToken));
                setPushTokenTS();
            }

            // This local "push token" broadcast runs on every call, even when the throttle skipped
            // the server post, so listeners always get the current token.
            Intent intent = new Intent("push token");
            intent.putExtra("token", sToken);
            LocalBroadcastManager.getInstance(ProtoApplication.getContext()).sendBroadcast(intent);
        }, 0L);
    }

    private static long getPushTokenTS()
    {
        return ProtoApplication.getContext().getSharedPreferences("common", MODE_PRIVATE).getLong("tsPushTokenSend", -1);
    }

    private static void setPushTokenTS()
    {
        // The stamp is written only after sendPacket returns, and it records the time of writing,
        // not the token that was sent.
        ProtoApplication.getContext().getSharedPreferences("common", MODE_PRIVATE).edit().putLong("tsPushTokenSend", Dates.getTimeNow()).apply();
    }

    public MessagingService() {
        super();
    }

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        // apply() updates the in-memory preferences at once, so the getLong in the throttle
        // already reads the -1 default and the refreshed token is posted.
        ProtoApplication.getContext().getSharedPreferences("common", MODE_PRIVATE).edit().remove("tsPushTokenSend").apply();
        sendRegistrationToServer(refreshedToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // getNotification() is null for a data-only message, so the title line then throws; the
        // catch lets handling go on after the debug logging.
        try {
            android.util.Log.d(TAG, "Message: " + remoteMessage.toString());
            android.util.Log.d(TAG, "Notification From: " + remoteMessage.getFrom());
            android.util.Log.d(TAG, "Notification Title: " + remoteMessage.getNotification().getTitle());
            android.util.Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
            android.util.Log.d(TAG, "Notification Message Data: " + remoteMessage.getData());
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean handled = false;
        Map<String, String> aData = remoteMessage.getData();
        if(aData != null && aData.size() > 0)
        {
            // Returns before every other branch, so such a message gets no config read, no
            // broadcast and no notification, whatever other keys it carries.
            if(aData.containsKey("check_only"))
            {
                return;
            }

            // читаем настройки
            if(aData.containsKey("read_config"))
            {
                // The "read_config" and "hidden" branches are independent and may both run for one
                // message; either one sets handled, which suppresses the notification.
                ProtoApplication.readConfigFromServer();
                handled = true;
            }

            // скрытое сообщение передаётся приложению, а при отсутствии получателя сохраняется в БД
            if(aData.containsKey("hidden"))
            {
                Intent intent = new Intent(Intents.MSG_ON_RECEIVE);
                intent.putExtra("message.from", remoteMessage.getFrom());
                // Null checks are needed here because a hidden message is often data-only and has
                // no notification part.
                intent.putExtra("message.title", remoteMessage.getNotification() == null ? null : remoteMessage.getNotification().getTitle());
                intent.putExtra("message.body", remoteMessage.getNotification() == null ? null : remoteMessage.getNotification().getBody());
                // Data entries are copied after the three "message." extras, so a data key with
                // one of those names overwrites it.
                for(String sKey : aData.keySet())
                {
                    intent.putExtra(sKey, aData.get(sKey));
                }

                // sendBroadcast returns false when no registered receiver matches the action; only
                // then is the intent stored, so a message is either delivered now or queued, not
                // both.
                if(!LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent))
                {
                    MessagingDB.getInstance(getApplicationContext()).insert(intent);
                }
                handled = true;
            }
        }

        // A data-only message has no notification to show.
        if(!handled && remoteMessage.getNotification() != null)
        {
            // Создание и отображение пользователю push-сообщения
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getData());
        }
    }

    /**
     * Putting the message into a notification and presenting it.
     * @param title заголовок сообщения
     * @param body тело сообщения
     */
    private void sendNotification(String title, String body, Map<String, String> aData)
    {
        // The data is copied first and "evaluated" is set last, so a push key named "evaluated" is
        // always replaced by "yes".
        Intent intent = new Intent(this, SettingsCommon.oPortalClass);
        Bundle bundle = new Bundle();
        //Перенос данных пуша в дополнительные данные интента, которые откроются при первом запуске приложения в результате перехода из пуша
        if(aData != null)
        {
            for(String sKey : aData.keySet())
            {
                bundle.putString(sKey, aData.get(sKey));
            }
        }
        bundle.putString("evaluated", "yes");
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The fixed request code with FLAG_UPDATE_CURRENT makes the newest push's extras replace
        // those of any pending intent still waiting; FLAG_ONE_SHOT lets it fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 9999, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, Notifications.getChannel(this))
                .setSmallIcon(SettingsCommon.nIconRes)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setExtras(bundle)
            ;

        NotificationManager notificationManager =
            (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_ID /* ID of notification */, notificationBuilder.build());
    }

    /**
     * БД для сохранения сообщений не на полученном пуше
     */
    private static class MessagingDB
    {
        private static final int DATABASE_VERSION = 2;
        private static final String DATABASE_NAME = "ixmeno_msgs.db";
        private static final String DATABASE_TABLE_COMMON = "messages";
        static public final String KEY_ID = "id";
        /**
         * Created by the first getInstance call with that caller's context and kept for the life
         * of the process.
         */
        private static MessagingDB oSelf = null;

        private myDbHelper dbHelper;
        private SQLiteDatabase db;

        /**
         * Контекст
         * @param oContext кто будет с этим работать
         */
        public MessagingDB(Context oContext)
        {
            // Only builds the helper; db stays null until open() runs, which getInstance does
            // before handing the object out.
            dbHelper = new myDbHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public static MessagingDB getInstance(Context context)
        {
            if( oSelf == null )
            {
                oSelf = (new MessagingDB(context)).open();
            }

            return oSelf;
        }

        /**
         * Открытие БД
         * @return БД
         * @throws SQLiteException
         */
        public MessagingDB open() throws SQLiteException
        {
            // SQLiteOpenHelper returns the same writable database here unless it can only be
            // opened read-only; insert and send write through it.
            db = dbHelper.getReadableDatabase();
            return this;
        }

        /**
         * Закрытие БД
         */
        public void close()
        {
            db.close();
        }

        public int getCount()
        {
            Cursor cursor = db.query(DATABASE_TABLE_COMMON, new String[]{"val"}, "sent=0", null, null, null, null);
            int nResult = 0;
            if(cursor.moveToFirst())
            {
                do
                {
                    nResult = cursor.getInt(0);
                }  while(cursor.moveToNext());
            }
            cursor.close();
            return nResult;
        }

        /**
         * Получение количества событий, которые требуется отправить
         *
         * @return количество событий
         */
        private int getEventsCountToSend()
        {
            // count(*) yields exactly one row, so the loop adds once and the result is the number
            // of rows with sent = 0; for example, three unsent rows give 3.
            Cursor cursor = db.rawQuery("select count(*) from messages where sent = 0;", null);
            int nEventsCount = 0;
            if( (cursor != null) && cursor.moveToFirst() )
            {
                do
                {
                    nEventsCount += cursor.getInt(0);
                }  while(cursor.moveToNext());
            }
            if( cursor != null ) cursor.close();

            return nEventsCount;
        }

        /**
         * Добавление данных в БД
         * @param oIntent намерение
         */
        public void insert(final Intent oIntent)
        {
            android.util.Log.d("MessagingService", "SAVE MESSAGE: "+oIntent.toString() + " -- "+oIntent.getExtras().toString());
            ExchangeCommander.execute(()->
            {
                // Values are bound as arguments, so the JSON text needs no escaping; the row gets
                // id = current time, sent = 0 (pending for send()), and ts stays null.
                db.execSQL("insert into " + DATABASE_TABLE_COMMON + " (id, data, sent) values (?, ?, 0)",
                        new Object[]{Dates.getTimeNow(), getCursorDataFromIntent(oIntent)});
            }, 0L);
        }

        private String getCursorDataFromIntent(Intent oIntent)
        {
            JSONObject oJson = new JSONObject();
            Bundle oExtra = oIntent.getExtras();
            if(oExtra != null)
            {
                for(String sKey : oExtra.keySet())
                {
                    try {
                        // getString yields null for a non-String extra, and JSONObject.put with
                        // null removes the key, so only string extras are saved; onMessageReceived
                        // puts only strings.
                        oJson.put(sKey, oExtra.getString(sKey));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            return oJson.toString();
        }

        private static class myDbHelper extends SQLiteOpenHelper
        {
            /**
             * The id column holds the insert time, data holds the extras as JSON, and sent is 0
             * until the row has been broadcast and 1 after; ts is not read or written by the shown
             * code.
             */
            private static final String CREATE_TABLE_COMMON =
                "CREATE TABLE " + DATABASE_TABLE_COMMON + " ("
                    + KEY_ID + " int8 PRIMARY KEY, "
                    + "data" + " text, "
                    + "ts" + "   int8, "
                    + "sent" + " byte);";

            public myDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
                super(context, name, factory, version);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(CREATE_TABLE_COMMON);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Any version change drops the table and creates it again, so all stored messages,
                // sent or not, are lost.
                recreate(db);
            }

            public void recreate(SQLiteDatabase db)
            {
                db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_COMMON);
                onCreate(db);
            }
        }

        /**
         * Отправка сохранённых сообщений тем, кому нужно
         * @param oContext контекст, в котором проще этим заниматься
         */
        public void send(final Context oContext)
        {
            // The replay is handed to ExchangeCommander with a 1000 ms delay before the query
            // runs.
            ExchangeCommander.execute(new Runnable() {
                @Override
                public void run() {
                    android.util.Log.d("MessagingService", "SEND SAVED MESSAGES");// получение сохранённых событий
                    if (getEventsCountToSend() > 0)
                    {
                        // The one column string expands to "id, data", so column 0 is the id used
                        // in the update and column 1 is the JSON read by getIntentByCursor.
                        Cursor cursor = db.query(DATABASE_TABLE_COMMON, new String[]{KEY_ID + ", data"}, "sent = 0", null, null, null, null);
                        if (cursor != null && cursor.moveToFirst())
                        {
                            do
                            {
                                Intent intent = getIntentByCursor(cursor);
                                // Only a broadcast that reaches a receiver marks its row sent; the
                                // rest keep sent = 0 and are tried again on the next
                                // MSG_GET_SAVED. Rows are never deleted here.
                                if(LocalBroadcastManager.getInstance(oContext).sendBroadcast(intent))
                                {
                                    db.execSQL("update "+DATABASE_TABLE_COMMON+" set sent=1 where "+KEY_ID+"=" + cursor.getLong(0));
                                }
                            } while (cursor.moveToNext());
                        }
                        if (cursor != null) cursor.close();
                    }
                }
            }, 1000);
        }

        /**
         * Получение Intent из курсора
         * @param oCursor курсор, содержащий необходимые данные
         * @return Intent для отправе по рассылке (см. Intents)
         */
        private Intent getIntentByCursor(Cursor oCursor)
        {
            if( oCursor == null ) return null;

            Intent intent = new Intent(Intents.MSG_ON_RECEIVE);
            try
            {
                // Every value comes back as a string through optString; if the JSON fails to
                // parse, the intent carries only the MSG_ON_RECEIVE action.
                JSONObject oData = new JSONObject(oCursor.getString(1));
                for (Iterator<String> it = oData.keys(); it.hasNext(); )
                {
                    String key = it.next();
                    String val = oData.optString(key);
                    intent.putExtra(key, val);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return intent;
        }
    }

    public static class OnReadyToObtainMessagesReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            android.util.Log.d("MessagingService", "Intent: "+intent);
            // Any other action is ignored; a matching one opens the store if needed and starts the
            // delayed replay of unsent messages.
            if(Intents.MSG_GET_SAVED.equals(intent.getAction()))
            {
                MessagingDB.getInstance(context).send(context);
            }
        }
    }
}
