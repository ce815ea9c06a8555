/*
 * Caches per-square map data in a local SQLite table, one row per square key holding the square
 * text, its write time and a filter mode. Callers reach the shared instance through getInstance,
 * which opens the helper; destroy closes it so a later getInstance reopens. insertSquare writes
 * rows, getReadSquaresCursor reads a batch back by mode and keys, and clearOldData prunes first by
 * age and then by row count.
 */
package com.ixmeno.wifimapandreviews.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;

import java.util.HashSet;

/**
 * class provides storage for the map geocaching functions, that stores and reads data by geosquares.
 */
public class DbGeoOnlineCache {
    public static final String KEY_ID = "square_id";
    private static final String DATABASE_TABLE_COMMON = "table_geo_cache";
    private static final String DATABASE_NAME = "ixmeno_wifi_geo_cache.db";
    private static final int DATABASE_VERSION = 3;
    /**
     * Row cap checked by clearOldData; divided by 10 it also gives the value 100 handed to the
     * helper's base class.
     */
    public static final int MAX_SIZE = 1000;
    private static final boolean DEBUG = false;

    private Context oContext = null;
    private myDbHelper dbHelper = null;
    private static DbGeoOnlineCache oAdapter = null;

    public DbGeoOnlineCache(Context context) {
        oContext = context;
        dbHelper = new myDbHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates and opens the instance on the first call using the application context, so the kept
     * object does not hold an activity; later calls return the same object whatever context they
     * pass.
     */
    static public DbGeoOnlineCache getInstance(Context context) {
        if (oAdapter == null)
            oAdapter = new DbGeoOnlineCache(context.getApplicationContext()).open();
        return oAdapter;
    }

    /**
     * Closes the helper and clears the shared reference, so the next getInstance builds and opens
     * a fresh instance.
     */
    static public void destroy() {
        if (oAdapter != null) {
            oAdapter.close();
            oAdapter = null;
        }
    }

    /**
     * Open db
     */
    public DbGeoOnlineCache open() throws SQLiteException {
        dbHelper.reopen();
        return this;
    }

    /**
     * Close connections to SQL
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * True only when the helper reports status 0; other status values are not interpreted here.
     */
    public boolean isOnline() {
        return dbHelper.getDBStatus() == 0;
    }

    /**
     * Counts rows by querying only the key column and reading the cursor count; returns -1 when
     * there is no database or the query throws, so a negative result means unknown.
     */
    public int getSize() {
        int nSize = -1;
        Cursor oCursor;
        String[] aColumns = {KEY_ID};
        SQLiteDatabase oDB = dbHelper.getDB();
        if (oDB == null) {
            return nSize;
        }
        try {
            oCursor = oDB.query(DATABASE_TABLE_COMMON, aColumns, null, null, null, null, null);
            nSize = oCursor.getCount();
            oCursor.close();
        } catch (Exception e) {
            Log.e("Database Exception: " + e.getMessage());
        }
        return nSize;
    }

    /**
     * Read squares according to collection
     */
    public Cursor getReadSquaresCursor(HashSet<String> aSquares, int nFilterMode) {
        // Builds a WHERE clause for the filter mode and every key in the set, doubling single
        // quotes in each key. Example: mode 2 and keys a and b'c give mode = 2 AND square_id IN
        // ('a', 'b''c', ) before the trailing comma is stripped. The query is outside any try, so
        // SQL errors reach the caller; null comes back when there is no database, and the caller
        // must close the returned cursor.
        Cursor oCurs;
        StringBuilder oSB = new StringBuilder();
        oSB.append("mode = ").append(nFilterMode);
        oSB.append(" AND ").append(KEY_ID).append(" IN (");
        for (String sCode : aSquares) {
            oSB.append("'").append(sCode.replace("'", "''")).append("', ");
        }
        //finish condition
        oSB.append(")");
        // Each key leaves a trailing comma and space, so replacing the final ', )' with ')' closes
        // the list; with an empty set the pattern does not occur and the clause ends in IN ().
        String sCondition = oSB.toString().replace(", )", ")");
        //request data
        SQLiteDatabase oDB = dbHelper.getDB();
        if (oDB == null) {
            return null;
        }
        oCurs = oDB.query(DATABASE_TABLE_COMMON, null, sCondition, null, null, null, null);
        return oCurs;
    }

    /**
     * Saves square
     */
    public void insertSquare(String sSquareKey, String sSquareValue, int nFilterMode) {
        SQLiteDatabase oDB = dbHelper.getDB();
        if (oDB == null) {
            return;
        }
        try {
            // INSERT OR REPLACE keyed on square_id makes a later write for the same key replace
            // value, mode and timestamp together; mode is not part of the key, so a square is held
            // under one mode at a time. Because the timestamp is the current time, clearOldData
            // ages a row from its last write.
            String query = "INSERT OR REPLACE INTO " + DATABASE_TABLE_COMMON + " (" +
                    KEY_ID + ", square, timestamp, mode) VALUES (" +
                    "'" + sSquareKey.replace("'", "''") + "'" + ", " +
                    "'" + sSquareValue.replace("'", "''") + "'" + ", '" + Dates.getTimeNow() + "'" + "," +
                    " '" + nFilterMode + "'" + ")";

            oDB.execSQL(query);
        } catch (Exception e) {
            Log.e("Database Exception:" + e.getMessage());
        }
    }

    /**
     * Clears squares, that too old
     */
    public void clearOldData() {
        SQLiteDatabase oDB = dbHelper.getDB();
        if (oDB == null) {
            return;
        }
        // The age limit 172800000 is 2 × 86,400,000 ms. The size check runs after the age delete,
        // so only surviving rows count, and a getSize result of -1 skips the trim.
        try {
            //delete records older than two days
            oDB.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON + " WHERE timestamp < " + (Dates.getTimeNow() - 172800000L));
            //check for database size and delete oldest 300 items, if more than MAX_SIZE
            if (getSize() > MAX_SIZE) {
                // The subquery selects keys oldest first by timestamp, with the LIMIT taken from
                // MAX_SIZE * 0.3, a double that is 300.0 for a cap of 1000 and is written inside
                // quotes. Both deletes share one try, so a failure in either is logged and not
                // rethrown.
                String sQuery = "DELETE FROM '" + DATABASE_TABLE_COMMON + "' WHERE " + KEY_ID + " in " +
                        "(SELECT " + KEY_ID + " FROM '" + DATABASE_TABLE_COMMON + "'" +
                        " ORDER BY " + "timestamp" + " ASC LIMIT '" + MAX_SIZE * 0.3 + "')";
                oDB.execSQL(sQuery);
            }
        } catch (Exception e) {
            Log.e("Exception:" + e.getMessage());
        }
    }

    /**
     * clears data from db
     */
    public void clearData() {
        try {
            SQLiteDatabase oDB = dbHelper.getDB();
            if (oDB == null) {
                return;
            }

            // Removes all rows but keeps the table, so the schema and its version stay as they
            // are.
            oDB.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON);
        } catch (Exception e) {
            Log.e("Database Exception: " + e.getMessage());
        }
    }

    /**
     * Defines the table and version handling on top of SDSQLiteOpenHelper, passing it store mode 3
     * and 100 (MAX_SIZE / 10).
     */
    private static class myDbHelper extends SDSQLiteOpenHelper {
        /**
         * The int8 timestamp column has integer affinity, so the quoted numbers written by
         * insertSquare are stored as integers and the numeric comparison in clearOldData applies.
         */
        private static final String CREATE_TABLE_COMMON = "create table " + DATABASE_TABLE_COMMON +
                " (" +
                KEY_ID + " text primary key, " +
                "mode integer, " +
                "square text, timestamp int8);";
        private static int nStoreMode = 3;

        public myDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version, nStoreMode, MAX_SIZE / 10);
        }

        @Override
        public void onCreate(SQLiteDatabase _db) {
            _db.execSQL(CREATE_TABLE_COMMON);
        }

        /**
         * Any version change drops and recreates the table, so cached squares are discarded rather
         * than migrated.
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
