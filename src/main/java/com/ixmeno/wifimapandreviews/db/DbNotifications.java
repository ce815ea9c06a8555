/*
 * Records the latest timestamp and speed per ssid in a local SQLite table with ssid as primary
 * key. putData writes or replaces the row for an ssid, and getData reads it back as a JSON object
 * with timestamp and speed fields. The constructor, open and close are private, so callers reach
 * the single opened instance only through getInstance.
 */
package com.ixmeno.wifimapandreviews.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.exchange.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DbNotifications {

    private static final String DATABASE_TABLE_COMMON = "table_notification";
    private static final String DATABASE_NAME = "ixmeno_wifi_notifications.db";
    public static final String KEY_ID = "ts";
    private static final int DATABASE_VERSION = 2;

    private Context oContext = null;
    private myDbHelper dbHelper = null;

    private static DbNotifications oAdapter = null;

    /**
     * Builds and opens the instance on first use with the context it is given, which the instance
     * keeps for its whole life.
     */
    static public DbNotifications getInstance(Context context) {
        if (oAdapter == null)
            oAdapter = new DbNotifications(context).open();
        return oAdapter;
    }

    private DbNotifications(Context context) {
        oContext = context;
        dbHelper = new myDbHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);
        Log.d("notifications db created");
    }

    /**
     * Open db
     */
    private DbNotifications open() throws SQLiteException {
        dbHelper.reopen();
        return this;
    }

    /**
     * Close connections to SQL
     */
    private void close() {
        dbHelper.close();
    }

    /**
     * creates values  or updates if exists
     *
     * @param ssid
     * @param timestamp
     * @param speed
     */
    public void putData(String ssid, long timestamp, long speed) {
        // Returns without writing when there is no database. INSERT OR REPLACE on the ssid key
        // keeps one row per ssid, and the latest call wins whatever its timestamp; a null ssid
        // throws inside the try and is only logged.
        SQLiteDatabase oDB = dbHelper.getDB();
        if (oDB == null) {
            return;
        }
        try {

            String query = "INSERT OR REPLACE INTO " + DATABASE_TABLE_COMMON + " (" +
                    "ssid, " +
                    "timestamp, " +
                    "speed" + ") VALUES (" +
                    "'" + ssid.replace("'", "''") + "'" + ", " +
                    "'" + timestamp + "'" + "," +
                    " '" + speed + "'" + ")";
            oDB.execSQL(query);
            Log.d("tester put data " + ssid + "  ts " + timestamp + " speed " + speed);
        } catch (Exception e) {
            Log.e("Database Exception: " + e.getMessage());
        }
    }

    /**
     * Returns null for a null ssid or when there is no database, an empty JSON object when no row
     * matches, and otherwise an object holding timestamp and speed as longs.
     */
    public JSONObject getData(String ssid) {
        if (ssid == null) {
            return null;
        }

        SQLiteDatabase oDB = dbHelper.getDB();
        if (oDB == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        // The column array holds one string naming both columns, which goes into the select list
        // as written; the query is outside any try, so SQL errors reach the caller.
        Cursor oCurs = oDB.query(DATABASE_TABLE_COMMON, new String[]{"timestamp, speed"}, "ssid = '" + ssid.replace("'", "''") + "'", null, null, null, null, null);

        if (oCurs.moveToFirst()) {
            long ts = oCurs.getLong(oCurs.getColumnIndex("timestamp"));
            long speed = oCurs.getLong(oCurs.getColumnIndex("speed"));
            try {
                result.put("timestamp", ts);
                result.put("speed", speed);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        oCurs.close();

        return result;
    }

    /**
     * open helper that contains structure of the notifications database
     */
    private static class myDbHelper extends SDSQLiteOpenHelper {
        /**
         * ssid as primary key is what lets putData's INSERT OR REPLACE overwrite the earlier row
         * for the same ssid.
         */
        private static final String CREATE_TABLE_COMMON = "create table " + DATABASE_TABLE_COMMON +
                " (" +
                "ssid text" + " primary key, " +
                "timestamp  int8," +
                "speed int8" +
                ");";
        private static int nStoreMode = 2;

        public myDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version, nStoreMode, 100);
        }

        @Override
        public void onCreate(SQLiteDatabase _db) {
            _db.execSQL(CREATE_TABLE_COMMON);
        }

        /**
         * Any version change drops and recreates the table, discarding stored values.
         */
        @Override
        public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {

            upgrade(_db);

        }

        public void upgrade(SQLiteDatabase _db) {
            _db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
            onCreate(_db);
        }

    }
}
