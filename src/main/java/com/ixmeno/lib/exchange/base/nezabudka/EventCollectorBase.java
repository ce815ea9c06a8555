/*
 * Stores app events in a local SQLite table and uploads the unsent ones to the server. Each row is
 * keyed by name, activity and timestamp, and repeats of the same key raise that row's count.
 * Public static entry points move off the main thread through ExchangeCommander, insert through a
 * singleton that opens the database on first use, and schedule a send two seconds later. A send
 * reads rows with sent=0, wraps them in one JSON packet and posts it; only an OK response marks
 * those rows sent and deletes them. State events are throttled by a timestamp kept in memory and
 * in shared preferences, and install events come from polling PackageManager.
 */
package com.ixmeno.lib.exchange.base.nezabudka;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.base.common.Passport;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.PacketsCommon;
import com.ixmeno.lib.exchange.common.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Контейнер событий
 */
public class EventCollectorBase {
    public static final int MAX_SIZE = 1000;
    private static boolean isDetailedStatMode;

    /**
     * getInstance opens the database first, so tryToSend can flush any backlog left from an
     * earlier run; tryToSend does nothing unless the instance exists.
     */
    public static void init() {
        getInstance();
        tryToSend();
    }

    public static void createEventActivityOpen(final ACTIVITIES eActivity) {
        // On the UI thread the call re-posts itself with zero delay and returns, so the database
        // work runs on ExchangeCommander's thread, where this check passes.
        if(Looper.getMainLooper() == Looper.myLooper()) {
            ExchangeCommander.execute(() -> createEventActivityOpen(eActivity), 0);
            return;
        }
        if(getInstance() != null) {
            getInstance().insert("act.open", eActivity.get(), Dates.getTimeNow(), null, null);
            getInstance().checkToSend();
        }
    }

    private static long nLastSession;

    public static void createEvent(String sEventName, String sEventActivity, long nTs) {
        createEvent(sEventName, sEventActivity, nTs, null);
    }

    /**
     * nTs is part of the row key, so repeated calls with the same name, activity and nTs raise one
     * row's count instead of adding rows.
     */
    public static void createEvent(final String sEventName, final String sEventActivity, final long nTs, final Location oLoc) {
        if(Looper.getMainLooper() == Looper.myLooper()) {
            ExchangeCommander.execute(() -> createEvent(sEventName, sEventActivity, nTs, oLoc), 0);
        } else if(getInstance() != null) {
            getInstance().insert(sEventName, sEventActivity, nTs, oLoc, null);
            getInstance().checkToSend();
        }
    }

    public static void createEventInstallApp(String sPackageName) {
        if(getInstance() != null) {
            // The request time is captured now but the first check runs a minute later, and the
            // recorded event keeps this earlier timestamp.
            ExchangeCommander.execute(new CheckInstallApp(sPackageName, Dates.getTimeNow()), 60 * 1000);
        }
    }

    private static void createStateEvent(List<Pair<String, Integer>> oCollectorStateInformation) {
        if(getInstance() != null) {
            // The activity field is empty, and the current Passport location plus the collector's
            // pairs go into the addict JSON.
            getInstance().insert("app.state", "", Dates.getTimeNow(), Passport.getLocation(), oCollectorStateInformation);
            getInstance().checkToSend();
        }
    }

    public static void collectState(final StateCollector oCollector) {
        // Runs ten seconds later on ExchangeCommander, so getStateInformation is called off the
        // caller's thread.
        ExchangeCommander.execute(new ExchangeCommander.ExchangeRunnable("state_collect") {
            @Override
            public void execute() {
                // While nothing is stored yet the value is 0, so the first check always passes.
                long lastSentTs = getLastStateSentTS();
                // The limit is one hour during the first 24 hours after install and eight hours
                // after that. Example: installed 3 h ago and last sent 2 h ago, so it sends;
                // installed 2 days ago and last sent 5 h ago, so it skips.
                if ((isFirstDay() && lastSentTs < Dates.getTimeNow() - 60 * 60 * 1000L) ||
                        lastSentTs < Dates.getTimeNow() - 8 * 60 * 60 * 1000L) {
                    createStateEvent(oCollector.getStateInformation());
                    // The throttle time is stored once the event is queued locally, not when the
                    // server accepts it.
                    setLastStateSentTS(Dates.getTimeNow());
                }
            }

            private boolean isFirstDay() {
                return SettingsExchange.nInstallTS > Dates.getTimeNow() - 24 * 60 * 60 * 1000L;
            }
        }, 10000);
    }

    /**
     * Polls once a minute for a package and records at most one install event per package per day,
     * using the "app" preferences file as the per-day marker.
     */
    private static class CheckInstallApp implements Runnable {
        private String sPackageName;
        private long nTs;

        public CheckInstallApp(String sPackageName, long nTs) {
            this.sPackageName = sPackageName;
            this.nTs = nTs;
        }

        @Override
        public void run() {
            // A stored time later than the start of today means the event was already recorded
            // today, so polling stops without rescheduling.
            if(isPackageAlreadyInstalled()) {
                return;
            }
            if(isPackageInstalled()) {
                setPackageAlreadyInstalled();
                // The package name goes in the activity field, and the timestamp is the original
                // request time nTs, not the detection time.
                EventCollectorBase.getInstance().insert("app.package.install", sPackageName, nTs, null, null);
                EventCollectorBase.getInstance().checkToSend();
            } else if(Dates.getTimeNow() < nTs + 10 * 60 * 1000L) {
                ExchangeCommander.execute(this, 60 * 1000);
            }
        }

        private boolean isPackageAlreadyInstalled() {
            Map<String, ?> list = ProtoBaseApplication.getContext().getSharedPreferences("app", Context.MODE_PRIVATE).getAll();
            // The stored value is read back through toString and parsed, which matches the long
            // that setPackageAlreadyInstalled writes.
            return list.containsKey(sPackageName) && Long.parseLong(list.get(sPackageName).toString()) > Dates.dayStart(Dates.getTimeNow());
        }

        private void setPackageAlreadyInstalled() {
            ProtoBaseApplication.getContext().getSharedPreferences("app", Context.MODE_PRIVATE).edit().putLong(sPackageName, Dates.getTimeNow()).apply();
        }

        private boolean isPackageInstalled() {
            PackageManager pm = ProtoBaseApplication.getContext().getPackageManager();
            try {
                // NameNotFoundException is the only signal used here; any successful lookup counts
                // as installed.
                pm.getPackageInfo(sPackageName, 0);
                Log.i("package INSTALLED: \"" + sPackageName + "\"");
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                Log.i("package not installed: \"" + sPackageName + "\"");
                return false;
            }
        }
    }

    /**
     * -1 means "not loaded yet"; after the first read from "common"/"state.ts" the cached value is
     * used.
     */
    private static long nLastStateTS = -1;

    private static long getLastStateSentTS() {
        if(nLastStateTS == -1) {
            nLastStateTS = ProtoBaseApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE).getLong("state.ts", 0);
        }
        return nLastStateTS;
    }

    private static void setLastStateSentTS(long nTS) {
        // The cache updates at once, and apply writes the preference in the background.
        nLastStateTS = nTS;
        ProtoBaseApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE).edit().putLong("state.ts", nLastStateTS).apply();
    }

    /**
     * Поучение экземпляра системы событий
     *
     * @return INSTANCE
     */
    private static EventCollectorBase getInstance() {
        // Any exception while opening leaves oSelf null, so callers that check for null skip their
        // work and the next call tries again.
        if (oSelf == null) {
            try {
                oSelf = new EventCollectorBase().open();
            } catch (Exception e) {
                oSelf = null;
            }
        }
        return oSelf;
    }

    public static void destroy() {
        // Flushes pending events on the calling thread before closing; a later getInstance opens a
        // fresh instance.
        if (oSelf != null) {
            tryToSend();
            oSelf.close();
            oSelf = null;
        }
    }

    public static void tryToSend() {
        // Uses only an existing instance and never creates one; the test is on the sum of counts,
        // not on the number of rows.
        if (oSelf != null && oSelf.getEventsCountToSend() > 0) {
            oSelf.send();
        }
    }

    public static void setDetailedStatMode() {
        isDetailedStatMode = true;
    }

    private static EventCollectorBase oSelf;
    private final static String DATABASE_TABLE_COMMON= "events";
    /**
     * Row key is name + "_" + activity + "_" + ts, for example "act.open_main_5000".
     */
    public final static String KEY_ID ="id"; //name_act_ts

    private SQLiteDatabase db;
    private myDbHelper dbHelper;
    /**
     * Raising this version runs onUpgrade, which drops the table along with any unsent events.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "ixmeno_events.db";

    public EventCollectorBase() {
        dbHelper = new myDbHelper(ProtoBaseApplication.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Открытие базы данных
     *
     * @return this
     * @throws SQLiteException
     */
    public EventCollectorBase open() throws SQLiteException {
        // The helper normally returns a writable database here, and insert, markSent and the
        // delete methods write through it.
        db = dbHelper.getReadableDatabase();
        return this;
    }

    public void close() {
        db.close();
    }

    /**
     * Получить текущий счётчик неотправленного события
     * @param sEventName    имя события
     * @param sEventActivity    имя активити
     * @param nTs   таймстам
     * @return счётчик события или 0
     */
    public int getEventsCount(String sEventName, String sEventActivity, long nTs) {
        Cursor cursor;
        // id is the primary key, so at most one row matches; its val is returned, or 0 when none
        // is unsent.
        String cid = sEventName + "_" + sEventActivity + "_" + nTs;
        String where = KEY_ID +" = ? AND sent=0";
        int count = 0;
        cursor = db.query(DATABASE_TABLE_COMMON, new String[] { KEY_COMMON_VALUE }, where, new String[] { cid }, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                count = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return count;
    }

    private int getEventsCountToSend() {
        int count = 0;
        Cursor cursor;
        String where = KEY_COMMON_SENT+"=0";
        // Adds up val, not rows: two unsent rows with counts 3 and 1 give 4.
        cursor = db.query(DATABASE_TABLE_COMMON, new String[] { KEY_COMMON_VALUE }, where, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                count += cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return count;
    }

    /**
     * Synchronized with insert, markSent and clearSent on this instance, so the snapshot is not
     * read mid-write.
     */
    private synchronized ArrayList<Event> getEvents() {
        ArrayList<Event> oList = null;
        Cursor cursor;
        String where = KEY_COMMON_SENT+" = 0";
        cursor = db.query(DATABASE_TABLE_COMMON, null, where, null, null, null, null);
        oList = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                oList.add(new Event(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return oList;
    }

    public void checkToSend() {
        // Each call schedules its own send. After a burst, later sends find nothing unsent once an
        // earlier one has succeeded.
        ExchangeCommander.execute(new ExchangeCommander.ExchangeRunnable("events sender") {
            @Override
            public void execute() {
                EventCollectorBase.this.send();
            }
        }, 2000);
    }

    private synchronized void send() {
        Response oResponse;
        // Holding this monitor blocks insert until marking and deletion finish, so no new row
        // slips between reading and marking.
        ArrayList<Event> oList = getEvents();
        if(oList != null && oList.size() > 0) {
            oResponse = ConnectionUnit.sendPacket(SettingsExchange.SERVER_NEZABUDKA, preparePostEventsPacket(oList));
            // On a null or non-OK response nothing is marked, and the rows stay at sent=0 for the
            // next attempt.
            if(oResponse != null && oResponse.isResponceCodeOk()) {
                for(Event oEvent : oList) {
                    markSent(oEvent);
                }
                clearSent();
                nLastSession = Dates.getTimeNow();
            }
        }
    }

    private JSONObject preparePostEventsPacket(ArrayList<Event> oList) {
        // Builds one message {"a":"nezabudka","events":[...]}, puts it in an array and passes that
        // to PacketsCommon.preparePacket; on any exception the method returns null.
        JSONObject oPacket = null;
        try {
            JSONObject oEventsList = new JSONObject();
            oEventsList.put("a", "nezabudka");
            JSONArray oEventsArray = new JSONArray();
            for(Event oEvent : oList) {
                oEventsArray.put(oEvent.getJson());
            }
            oEventsList.put("events", oEventsArray);
            JSONArray oMessagesArray = new JSONArray();
            oMessagesArray.put(oEventsList);

            // Creates the shared Passport on first use, before the packet is built.
            if(ExchangeCommander.oPassport == null) {
                ExchangeCommander.oPassport = new Passport().init(ProtoBaseApplication.getContext());
            }
            oPacket = PacketsCommon.preparePacket(oMessagesArray);

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("TO SEND: "+oPacket);
        return oPacket;
    }

    private synchronized void insert(String sEventName, String sEventActivity, long nTs, Location oLoc, List<Pair<String, Integer>> oState) {
        // Reads the current count and writes count+1 under the same key. Example: the second
        // identical call reads 1 and stores 2, replacing the row.
        int count = getEventsCount(sEventName, sEventActivity, nTs);
        count++;
        String cid = sEventName + "_" + sEventActivity + "_" + nTs;
        JSONObject addict = new JSONObject();
        // The optional location becomes x (longitude), y (latitude), z (altitude) and acc.
        if(oLoc != null) {
            try {
                addict.put("x", oLoc.getLongitude());
                addict.put("y", oLoc.getLatitude());
                addict.put("z", oLoc.getAltitude());
                addict.put("acc", oLoc.getAccuracy());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(oState != null) {
            try {
                for(Pair<String, Integer> item : oState) {
                    // Each state pair is stored as "state.<name>": <int> beside any location keys.
                    addict.put("state."+item.first, item.second);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String sAddict = addict.toString();

        Log.v("insert event: " + sEventName + ". today count = " + count);
        // "insert or replace" on the primary key overwrites addict with the latest data and resets
        // sent to 0 for that key.
        db.execSQL("insert or replace into " + DATABASE_TABLE_COMMON + " (" +
                KEY_ID + ", " + KEY_COMMON_NAME + ", " + KEY_COMMON_ACT + ", " + KEY_COMMON_ADDICT + ", " + KEY_COMMON_TS + ", " + KEY_COMMON_VALUE + ", " + KEY_COMMON_SENT + ") "
                + "values(?, ?, ?, ?, ?, ?, 0 )",
                new Object[] { cid, sEventName, sEventActivity, sAddict, nTs, count });
    }

    /**
     * Отметить событие как отосланное
     * @param oEvent
     */
    public synchronized void markSent(Event oEvent) {
        Log.v("mark sent: "+oEvent);
        // Marks by id, so only rows in the list just sent change; clearSent then deletes them.
        db.execSQL("update " + DATABASE_TABLE_COMMON + " set "
                + KEY_COMMON_SENT + "=1 "
                + " where " + KEY_ID + "=?", new Object[] { oEvent.id });
    }

    /**
     * удаление отправленных
     */
    public synchronized void clearSent() {
        String cond = KEY_COMMON_SENT +"=1";
        db.execSQL("DELETE FROM "+DATABASE_TABLE_COMMON+" WHERE "+cond);
    }

    /**
     * общая очистка
     */
    public synchronized void clearData() {
        // Deletes unsent rows too, unlike clearSent.
        db.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON);
    }

    private static final String KEY_COMMON_NAME = "name";
    private static final String KEY_COMMON_ACT = "act";
    private static final String KEY_COMMON_ADDICT = "addict";
    private static final String KEY_COMMON_TS = "ts";
    private static final String KEY_COMMON_VALUE = "val";
    /**
     * Only 0 and 1 are written: insert stores 0 and markSent sets 1.
     */
    private static final String KEY_COMMON_SENT = "sent"; //0: to send; 1: sent

    /**
     * Snapshot of one row, read by column name, so the order of columns does not matter.
     */
    private class Event {
        public String id;
        public String name;
        public String activity;
        public long ts;
        public int value;
        private String sAddict;

        public Event(Cursor oCursor) {
            super();
            id = oCursor.getString(oCursor.getColumnIndex(KEY_ID));
            name = oCursor.getString(oCursor.getColumnIndex(KEY_COMMON_NAME));
            activity = oCursor.getString(oCursor.getColumnIndex(KEY_COMMON_ACT));
            ts = oCursor.getLong(oCursor.getColumnIndex(KEY_COMMON_TS));
            value = oCursor.getInt(oCursor.getColumnIndex(KEY_COMMON_VALUE));
            sAddict = oCursor.getString(oCursor.getColumnIndex(KEY_COMMON_ADDICT));
        }

        public JSONObject getJson() {
            JSONObject json;
            // Parsed addict JSON is the base object; an empty or unparsable string falls back to
            // an empty object.
            if(!TextUtils.isEmpty(sAddict)) {
                try {
                    json = new JSONObject(sAddict);
                } catch (JSONException e) {
                    e.printStackTrace();
                    json = null;
                }
            } else {
                json = null;
            }
            if(json == null) {
                json = new JSONObject();
            }
            try {
                // These keys overwrite any same-named keys in addict. Example result:
                // {"x":1.5,"a":"act.open","ts":5000,"count":2,"act":"main"}.
                json.put("a", name);
                json.put("ts", ts);
                json.put("count", value);
                json.put("act", activity);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public String toString() {
            return getJson().toString();
        }
    };

    private static class myDbHelper extends SQLiteOpenHelper {
        /**
         * The id primary key is what makes insert's "insert or replace" update an existing key
         * rather than duplicate it.
         */
        private static final String CREATE_TABLE_COMMON =
                "CREATE TABLE "+DATABASE_TABLE_COMMON+" (" +
                        "id text PRIMARY KEY, " +
                        KEY_COMMON_NAME + "  text, " +
                        KEY_COMMON_ACT + "   text, " +
                        KEY_COMMON_ADDICT + " text, " +
                        KEY_COMMON_TS + "    int8, " +
                        KEY_COMMON_VALUE + "   int , " +
                        KEY_COMMON_SENT + "  byte" +
                        ");";


        public myDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(myDbHelper.CREATE_TABLE_COMMON);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops and rebuilds the table, with no migration of existing rows.
            recreate(db);
        }

        public void recreate(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_COMMON);
            onCreate(db);
        }
    }

    /**
     * Supplies name and int pairs for collectState; each pair becomes a "state.<name>" field of
     * the app.state event.
     */
    public interface StateCollector {
        List<Pair<String, Integer>> getStateInformation();
    }
}
