/*
 * Stores network records in a local SQLite table keyed by network key, keeping the serialized
 * network text beside separate columns for flags, last use, speeds and write time. insertNetwork
 * reads any stored record through readNetwork, merges the incoming one into it with updateBy and
 * writes the result back, so values held only in the stored copy can survive. Reads rebuild
 * Network objects through readNetworkFromCursor, either one by exact key or a set by a LIKE
 * pattern. getInstance creates and opens the shared instance and destroy closes it.
 */
package com.ixmeno.wifimapandreviews.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.wifimapandreviews.model.Network;

import java.util.HashSet;

/**
 * Cache of networks, keyed by network key
 */
public class DbNetworkCache {
    public static final String KEY_ID = "network_key";
    private static final String DATABASE_TABLE_COMMON = "table_network_cache";
    private static final String DATABASE_NAME = "ixmeno_wifi_network_cache.db";
    private static final int DATABASE_VERSION = 4;
    public static final int MAX_SIZE = 1000;

    private Context oContext = null;
    private myDbHelper dbHelper = null;
    private static DbNetworkCache oAdapter = null;

    /**
     * Synchronized, so concurrent first calls build only one instance; it keeps the application
     * context.
     */
    static public synchronized DbNetworkCache getInstance(Context context) {
        if (oAdapter == null)
            oAdapter = new DbNetworkCache(context.getApplicationContext()).open();
        return oAdapter;
    }

    /**
     * Closes the helper and clears the instance so the next getInstance builds and reopens one.
     */
    static public void destroy() {
        if (oAdapter != null) {
            oAdapter.close();
            oAdapter = null;
        }
    }

    public DbNetworkCache(Context Context) {
        oContext = Context;
        dbHelper = new myDbHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Open db
     */
    public DbNetworkCache open() throws SQLiteException {
        dbHelper.reopen();
        return this;
    }

    /**
     * Close connections to SQL
     */
    public void close() {
        dbHelper.close();
    }

    public boolean isOnline() {
        return dbHelper.getDBStatus() == 0;
    }

    /**
     * Maps one cursor row back to a Network: integer flag columns become true when greater than 0,
     * and values go to Network.fromDbString in its parameter order, not the table's column order.
     * The timestamp passed is the time of the last insertNetwork write.
     */
    private Network readNetworkFromCursor(Cursor oCursor) {
        return Network.fromDbString(
                oCursor.getString(oCursor.getColumnIndex("network")),
                oCursor.getInt(oCursor.getColumnIndex("toupdate")) > 0,
                oCursor.getInt(oCursor.getColumnIndex("isown")) > 0,
                oCursor.getInt(oCursor.getColumnIndex("isprivate")) > 0,
                oCursor.getInt(oCursor.getColumnIndex("isopen")) > 0,
                oCursor.getLong(oCursor.getColumnIndex("lastuse")),
                oCursor.getLong(oCursor.getColumnIndex("timestamp")),
                oCursor.getLong(oCursor.getColumnIndex("speeddown")),
                oCursor.getLong(oCursor.getColumnIndex("speedup"))
        );
    }

    /**
     * Reads network, if availible
     */
    public Network readNetwork(String sKey) {
        // Looks up by exact key with a bound parameter; returns null when there is no database, no
        // row matches or the query throws.
        SQLiteDatabase oDB = dbHelper.getDB();
        if (oDB == null) return null;
        try {
            Cursor oCursor = oDB.query(DATABASE_TABLE_COMMON, null, KEY_ID + " = ?", new String[]{sKey}, null, null, null);
            Network oNetwork = null;
            if (oCursor.moveToFirst()) {
                oNetwork = readNetworkFromCursor(oCursor);
            }
            oCursor.close();
            return oNetwork;
        } catch (Exception e) {
            Log.e("Database Exception: " + e.getMessage());
        }
        return null;
    }

    /**
     * Saves network, merging it with the stored one if present
     */
    public boolean insertNetwork(Network net) {
        // Returns false when there is no database or on any exception, true after the write.
        SQLiteDatabase oDB = dbHelper.getDB();
        if (oDB == null) {
            return false;
        }
        try {
            String sKey = net.getKey();
            // When a row exists the stored copy is updated in place by the incoming network and
            // that merged copy is written; otherwise the incoming object is written as is.
            Network oNetwork = readNetwork(sKey);
            if (oNetwork != null) {
                oNetwork.updateBy(net);
            } else {
                oNetwork = net;
            }

            String query = "INSERT OR REPLACE INTO " + DATABASE_TABLE_COMMON + " (" +
                    KEY_ID + ", " + "network" + ", " +
                    "timestamp" + ", " +
                    "toupdate" + ", " +
                    "isown" + ", " +
                    "isprivate" + ", " +
                    "isopen" + ", " +
                    "lastuse" + ", " +
                    "speeddown" + ", " +
                    "speedup" + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // Values are bound rather than spliced into the SQL, so no quoting is needed; the
            // timestamp is always the current time, and String.valueOf writes a null serialization
            // as the text null. Flags are written as 1 or 0 to match the greater-than-zero test
            // used when reading.
            oDB.execSQL(query, new Object[]{
                    sKey,
                    String.valueOf(oNetwork.serializeToDB()),
                    String.valueOf(Dates.getTimeNow()),
                    String.valueOf(oNetwork.isUpdate() ? 1 : 0),
                    String.valueOf(oNetwork.isOwn() ? 1 : 0),
                    String.valueOf(oNetwork.isPrivate() ? 1 : 0),
                    String.valueOf(oNetwork.isOpen() ? 1 : 0),
                    String.valueOf(oNetwork.getLastTimeConnected()),
                    String.valueOf(oNetwork.getSpeedDown()),
                    String.valueOf(oNetwork.getSpeedUp())
            });
        } catch (Exception e) {
            Log.e("Database Exception: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Selects database networks, which like passed
     */
    public HashSet<Network> readNetworksLike(String sKey) {
        // Returns an empty set, never null, when there is no database, nothing matches or an error
        // occurs.
        HashSet<Network> aResult = new HashSet<Network>();
        Cursor oCursor;
        SQLiteDatabase oDB = dbHelper.getDB();
        if (oDB == null) return aResult;
        try {
            // Quotes are doubled and underscores escaped with a backslash so they match literally,
            // while % is left as a wildcard. Example: key a_b% becomes LIKE 'a\_b%' ESCAPE '\',
            // matching keys that start with a_b.
            String sCondition = KEY_ID + " LIKE '" + sKey.replace("'", "''").replace("_", "\\_") + "' ESCAPE '\\'";

            oCursor = oDB.query(DATABASE_TABLE_COMMON, null, sCondition, null, null, null, null);
            if (oCursor.moveToFirst()) {
                do {
                    aResult.add(readNetworkFromCursor(oCursor));
                } while (oCursor.moveToNext());
            }
            oCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return aResult;
    }

    private static class myDbHelper extends SDSQLiteOpenHelper {
        /**
         * Flag columns are integers read back as booleans; timestamp and lastuse are int8.
         */
        private static final String CREATE_TABLE_COMMON = "create table " + DATABASE_TABLE_COMMON +
                " (" +
                KEY_ID + " text primary key, " +
                "network" + " text, " +
                "timestamp" + " int8, " +
                "toupdate" + " integer," +
                "lastuse" + " int8," +
                "isown" + " integer," +
                "isprivate" + " integer," +
                "isopen" + " integer," +
                "speeddown" + " integer," +
                "speedup" + " integer" +
                ");";
        private static int nStoreMode = 3;

        public myDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version, nStoreMode, MAX_SIZE / 10);
        }

        @Override
        public void onCreate(SQLiteDatabase _db) {
            _db.execSQL(CREATE_TABLE_COMMON);
        }

        /**
         * Every version change drops and recreates the table, so cached networks are discarded.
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
