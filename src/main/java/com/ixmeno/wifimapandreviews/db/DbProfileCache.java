/*
 * Caches Point objects as JSON text in a single SQLite table, keyed by each point's key and
 * stamped with the write time. getInstance lazily builds and opens one shared instance, and
 * destroy closes it so that the next getInstance reopens the database. updatePoint upserts a
 * point, and getReadItem parses the stored JSON back into a Point. clearOldData trims the least
 * recently written rows once the table grows past MAX_SIZE. Each operation first asks the helper
 * for the database and does nothing, or returns -1 or null, when none is available.
 */
package com.ixmeno.wifimapandreviews.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.wifimapandreviews.model.Point;

import org.json.JSONException;
import org.json.JSONObject;

public class DbProfileCache {
	
	private static final boolean DEBUG = false;
	/**
	 * Shared instance, created by the first getInstance call and reset to null by destroy.
	 */
	private static DbProfileCache oAdapter = null;
	
	// UI
	private Context oContext;
	// SQL
	private myDbHelper dbHelper = null; // вспомогательный класс
	
	// UI
	public static final String KEY_ID = "id";
	
	// SQL
	private static final String DATABASE_NAME = "ixmeno_wifi_lastreview_cache.db";
	private static final String DATABASE_TABLE_COMMON = "table_review_cache";
	private static final int DATABASE_VERSION = 1;
	
	public static final int MAX_SIZE = 1000;//ограничение на максимальный размер кэша
	
	/**
	 * Возвращает инстанс адаптера к БД
	 */
	public static DbProfileCache getInstance(Context oContext){
		if (oAdapter == null){
			// Keeps the application context, so the long-lived instance does not hold on to a
			// shorter-lived context.
			oAdapter = new DbProfileCache(oContext.getApplicationContext()).open();
		}
		return oAdapter;
	}

	/**
	 * уничтожает адаптер
	 */
	public static void destroy(){
		if (oAdapter!=null){
			oAdapter.close();
			oAdapter = null;
		}
	}



	/**
	 * Only builds the helper; open must run before the database is used, as getInstance does.
	 */
	public DbProfileCache(Context context) {
		oContext = context;
		dbHelper = new myDbHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// ---opens the database---
	public DbProfileCache open() throws SQLiteException {
		dbHelper.reopen();
		return this;
	}

	// ---закрывает базу
	public void close() {
		dbHelper.close();
	}
	
	/**
	 * проверяет, что статус базы равен 0
	 */
	public boolean isOnline() {
		// Online means the helper reports status 0; other status values are not interpreted here.
		return (dbHelper.getDBStatus() == 0);
	}

	/**
	 * Количество записей
	 */
	public int getSize() {
		// Counts rows by fetching every id and reading the cursor count; returns -1 when there is
		// no database or the query throws.
		int nSize = -1;
		SQLiteDatabase db = dbHelper.getDB();
		if (db == null) {
			return -1;
		}
		try {
			Cursor cursor = db.query(DATABASE_TABLE_COMMON, new String[]{KEY_ID}, null, null, null, null, null);
			nSize = cursor.getCount();
			cursor.close();
		}
		catch (Exception e) {
			Log.e("Database Exception: " + e.getMessage());
		}

		return nSize;
	}
	
	/**
	 * Чтение точки с заданным id
	 */
	public Point getReadItem(String id) {
		// Single quotes are doubled so an id containing a quote stays inside the SQL literal; a
		// null id throws here.
		String sWhere = KEY_ID + " = '" + id.replace("'", "''") + "'";
		Point oPoint = null;
		
		String json = null;
		
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null){
			Cursor cursor = db.query(DATABASE_TABLE_COMMON, null, sWhere, null, null, null, null);
			
			// Only the first row is read; id is the primary key, so at most one row matches.
			if (cursor.moveToFirst()) {
				json = cursor.getString(cursor.getColumnIndex("data"));
			}
			cursor.close();
			
			// A missing row or empty data returns null, and so does a JSON parse failure after its
			// stack trace is printed.
			if (!TextUtils.isEmpty(json)){
				try {
					oPoint =  new Point(new JSONObject(json));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return oPoint;
	}
	
	public void updatePoint(Point oPoint){
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null){
			// INSERT OR REPLACE overwrites any row with the same id and refreshes its timestamp,
			// which decides the row's age in clearOldData.
			String sQuery = "INSERT OR REPLACE INTO " + DATABASE_TABLE_COMMON + " (" +
							KEY_ID + ", " +
							"data, " +
							"timestamp" +
							") VALUES ('"
							+ oPoint.getKey().replace("'", "''") + "', '"
							+ oPoint.getJson().toString().replace("'", "''") + "', '"
							+ Dates.getTimeNow() +
							"')";
			
			try {
				db.execSQL(sQuery);
			} catch (Exception e) {
				Log.e("Database Exception:" + e.getMessage());
			}
		}
	}
	
	public void clearOldData(){
		SQLiteDatabase db = dbHelper.getDB();
		if (db == null) return;
			
		try {
			// Trims only above the limit: 1001 rows trigger a delete and 1000 do not; a failed
			// count of -1 also returns here.
			if (getSize() <= MAX_SIZE) return;
			
			// удаляем самые старые записи
			String sQuery = "DELETE FROM '" + DATABASE_TABLE_COMMON + "' WHERE " + KEY_ID + " in (SELECT " + KEY_ID + " FROM '" + DATABASE_TABLE_COMMON + "' ORDER BY timestamp ASC LIMIT '300.0')";
			
			// The subquery picks the rows with the smallest timestamps, that is the least recently
			// written points.
			db.execSQL(sQuery); 
			
		} catch (Exception e) {
			Log.e("Exception:" + e.getMessage());
		} 
	}

	
	/**
	 * очищает базу полностью
	 */
	public void clearData() {
		try {
			SQLiteDatabase db = dbHelper.getDB();
			if (db != null){
				// Empties the table but keeps its schema.
				String sQuery = "DELETE FROM " + DATABASE_TABLE_COMMON;
				db.execSQL(sQuery);
			}
		} catch (Exception e) {
			Log.e("Database Exception: " + e.getMessage());
		} 
	}


	/**
	 * Creates the single cache table; any version change, up or down, drops and recreates it, so
	 * all cached points are lost.
	 */
	private static class myDbHelper extends SDSQLiteOpenHelper {

		private static final String CREATE_TABLE_COMMON = 
				"CREATE TABLE " + DATABASE_TABLE_COMMON + " ("
				+ KEY_ID + " text PRIMARY KEY, "
				+ "data      text , "
				+ "timestamp int8 );";
		
		private static int nStoreMode = 2;
		
		public myDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,	int version) {
			super(context, name, factory, version, nStoreMode, 100);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(CREATE_TABLE_COMMON);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			upgrade(_db);
		}

		@Override
		public void onDowngrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			upgrade(_db);
		}
		
		/**
		 * Drop runs before create so that the CREATE TABLE does not fail on an existing table.
		 */
		public void upgrade(SQLiteDatabase _db){
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
			onCreate(_db);
		}

	}

}
