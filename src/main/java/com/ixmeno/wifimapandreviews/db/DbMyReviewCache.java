/*
 * Keeps the reviews the user wrote in a local SQLite table, one row per user and network, holding
 * the review JSON, its timestamp and whether it was sent to the server. updateReview first reads
 * the stored copy through getReadItem and writes only when the incoming review is newer, so an
 * older review does not overwrite a newer one. The count methods query the same table by review
 * timestamp for the current day, week, month or in total. getInstance creates and opens the shared
 * instance and destroy releases it.
 */
package com.ixmeno.wifimapandreviews.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.wifimapandreviews.model.Review;
import com.ixmeno.wifimapandreviews.utils.SimpleDataCommon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store reviews created by the user
 */
public class DbMyReviewCache {

    /**
     * Rows are keyed "<uid>:<net key>" using the uid read at construction, for writes and reads.
     */
    private static final String DATABASE_TABLE_COMMON = "table_review_cache";
    private static final String DATABASE_NAME = "ixmeno_wifi_myreview_cache.db";
    public static final String KEY_ID = "id";
    private static final int DATABASE_VERSION = 2;
    private static final boolean DEBUG = false;
    public static final int MAX_SIZE = 1000;

    private Context oContext = null;
    private myDbHelper dbHelper = null;

    /**
     * User id captured once in the constructor; since the shared instance lives until destroy, a
     * changed uid is only picked up after destroy and a new getInstance.
     */
    private long nUid;

    private static DbMyReviewCache oAdapter = null;

    /**
     * Lazily builds and opens the shared instance from the application context; later calls return
     * the same object.
     */
    static public DbMyReviewCache getInstance(Context context) {
        if (oAdapter == null)
            oAdapter = new DbMyReviewCache(context.getApplicationContext()).open();
        return oAdapter;
    }

    /**
     * Closing and clearing the instance makes the next getInstance re-read the uid and reopen the
     * database.
     */
    static public void destroy() {
        if (oAdapter != null) {
            oAdapter.close();
            oAdapter = null;
        }
    }

    public DbMyReviewCache(Context context) {
        oContext = context;
        dbHelper = new myDbHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);
        nUid = SimpleDataCommon.getInstance(context).getUid();
    }

    /**
     * Open db
     */
    public DbMyReviewCache open() throws SQLiteException {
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
     * True only when the helper's status is 0.
     */
    public boolean isOnline() {
        return dbHelper.getDBStatus() == 0;
    }

    /**
     * Returns the row count across all uids, or -1 when there is no database or the query fails.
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

    public Review getReadItem(String sReviewKey) {
        // String.valueOf turns a null key into the text null, and quotes are doubled. Example: uid
        // 42 and key ab'c give the condition id = '42:ab''c'.
        String sCondition = KEY_ID + " = '" + nUid + ":" + String.valueOf(sReviewKey).replace("'", "''") + "'";
        //request data
        SQLiteDatabase oDB = dbHelper.getDB();
        if (oDB == null) return null;
        String sData = null;
        // The query is outside any try, so SQL errors propagate to the caller.
        Cursor oCursor = oDB.query(DATABASE_TABLE_COMMON, null, sCondition, null, null, null, null);
        if (oCursor.moveToFirst()) {
            sData = oCursor.getString(oCursor.getColumnIndex("data"));
        }
        oCursor.close();

        Review oReview = null;

        // A missing row or empty data yields null; malformed JSON is printed and also yields null.
        if (!TextUtils.isEmpty(sData))
            try {
                oReview = new Review(new JSONObject(sData));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        return oReview;
    }

    /**
     * Saves review in base
     */
    public void updateReview(Review oReview) {
        // Reads the stored copy under the same uid-prefixed key; a write happens only when none
        // exists or the stored timestamp is strictly lower. Example: stored 1000 and incoming 1000
        // leave the row as is, while incoming 1001 replaces it.
        Review oReviewBD = getReadItem(oReview.getNetKey());

        if (oReviewBD == null || oReviewBD.getTimestamp() < oReview.getTimestamp()) {
            SQLiteDatabase oDB = dbHelper.getDB();
            if (oDB == null) return;

            try {
                // String.valueOf writes a null net key as the text "null". Quotes in every
                // value are doubled for the SQL literals.
                String query = "INSERT OR REPLACE INTO " + DATABASE_TABLE_COMMON + " (" +
                        KEY_ID + ", net_id, data, timestamp, is_send) VALUES (" +
                        "'" + (nUid + ":" + oReview.getNetKey()).replace("'", "''") + "'" + ", " +
                        "'" + String.valueOf(oReview.getNetKey()).replace("'", "''") + "'" + ", '" + oReview.getJson().toString().replace("'", "''") + "'" + ", '" + oReview.getTimestamp() + "'" + ", '" + (oReview.isSendToServer() ? 1 : 0) + "'" + ")";

                // The row's timestamp is the review's own, not the current time, and it is what
                // the count methods and the next comparison in updateReview read; is_send is
                // stored as 1 or 0.
                oDB.execSQL(query);
            } catch (Exception e) {
                Log.e("Database Exception:" + e.getMessage());
            }
        }
    }

    /**
     * counts reviews since the given time
     */
    private int countReviewsForPeriod(long nStartTime) {
        // Counts rows whose timestamp is at or after the bound start time; the condition has no
        // uid part, so rows of every uid count. Returns -1 when there is no database or on an
        // error.
        int nSize = -1;
        Cursor oCursor;
        String[] aColumns = {KEY_ID};
        SQLiteDatabase oDB = dbHelper.getDB();
        if (oDB == null) {
            return nSize;
        }
        try {
            oCursor = oDB.query(DATABASE_TABLE_COMMON, aColumns, "timestamp >= ?", new String[]{Long.toString(nStartTime)}, null, null, null);
            nSize = oCursor.getCount();
            oCursor.close();
        } catch (Exception e) {
            Log.e("Database Exception: " + e.getMessage());
        }
        return nSize;
    }

    /**
     * Counts reviews stored with a timestamp at or after Dates.dayStart of the current time; the
     * week and month variants differ only in the start they pass.
     */
    public int countReviewsForDay() {
        return countReviewsForPeriod(Dates.dayStart(Dates.getTimeNow()));
    }

    public int countReviewsForWeek() {
        return countReviewsForPeriod(Dates.weekStart(Dates.getTimeNow()));
    }

    public int countReviewsForMonth() {
        return countReviewsForPeriod(Dates.monthStart(Dates.getTimeNow()));
    }

    /**
     * Runs the same query as getSize, counting every row regardless of time or uid; -1 signals no
     * database or an error.
     */
    public int countReviewsForAllTime() {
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
     * clears data from db
     */
    public void clearData() {
        try {
            SQLiteDatabase oDB = dbHelper.getDB();
            if (oDB == null) {
                return;
            }

            // Deletes the rows of every uid while keeping the table and its index.
            oDB.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON);
        } catch (Exception e) {
            Log.e("Database Exception: " + e.getMessage());
        }
    }


    private static class myDbHelper extends SDSQLiteOpenHelper {
        /**
         * id holds the uid-prefixed key and net_id the bare net key, which CREATE_INDEX_NET_ID
         * indexes on its own.
         */
        private static final String CREATE_TABLE_COMMON = "CREATE TABLE " + DATABASE_TABLE_COMMON + " (" +
                KEY_ID    + " text PRIMARY KEY, " +
                "net_id    text NOT NULL, " +
                "data      text , " +
                "timestamp int8, " +
                "is_send INTEGER" +
                ");";
        private static final String CREATE_INDEX_NET_ID =
                "CREATE INDEX " + DATABASE_TABLE_COMMON + "_net_id_idx ON " + DATABASE_TABLE_COMMON + "(net_id);";
        private static int nStoreMode = 2;

        public myDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version, nStoreMode, MAX_SIZE / 10);
        }

        @Override
        public void onCreate(SQLiteDatabase _db) {
            _db.execSQL(CREATE_TABLE_COMMON);
            _db.execSQL(CREATE_INDEX_NET_ID);
        }

        /**
         * The branch depends on the new version alone: moving to 2 adds is_send with default 0 and
         * keeps existing rows, while any other target drops and recreates the table, losing stored
         * reviews.
         */
        @Override
        public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
            if (_newVersion == 2)
                _db.execSQL("ALTER TABLE " + DATABASE_TABLE_COMMON + " ADD COLUMN is_send INTEGER DEFAULT 0");
            else
                upgrade(_db);
        }

        /**
         * A downgrade also drops and recreates the table, discarding all rows.
         */
        @Override
        public void onDowngrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
            upgrade(_db);
        }

        /**
         * Dropping the table also removes its index, and onCreate then recreates both.
         */
        public void upgrade(SQLiteDatabase _db) {
            _db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
            onCreate(_db);
        }
    }
}
