/*
 * Keeps a local SQLite cache of review-request states keyed by network identifier, one row per key
 * holding the state's ordinal and the time the row was written. A single shared instance is
 * created lazily by getInstance, which opens the connection through the nested helper. destroy
 * closes it and clears the instance, so the next getInstance opens a fresh one. getAsk reads a row
 * back into an AskPoint, updateAsk inserts or replaces it, and clearData empties the table. A
 * schema version change in either direction drops and recreates the table, discarding every cached
 * row.
 */
package com.ixmeno.wifimapandreviews.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.wifimapandreviews.model.AskPoint;
import com.ixmeno.wifimapandreviews.model.Point;

public class DbAskReviewCache 
{
	private static final String DATABASE_TABLE_COMMON = "table_review_cache";

	private static final int DATABASE_VERSION = 1;

	public static final String KEY_ID = "id";
	public static final int MAX_SIZE = 1000;
	private static final String DATABASE_NAME = "ixmeno_wifi_askreview_cache.db";
	private static DbAskReviewCache oAdapter = null;

	private static final boolean DEBUG = false;
	
	private myDbHelper dbHelper;

	private Context oContext;

	



	// Метод создания адаптера
	public DbAskReviewCache(Context oContext) 
	{
		this.oContext = oContext;
		dbHelper = new myDbHelper(this.oContext, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public static DbAskReviewCache getInstance(Context oContext)
	{
		if (oAdapter==null)
		{
			// The application context is used because the instance is held in a static field and
			// outlives any single component.
			oAdapter = new DbAskReviewCache(oContext.getApplicationContext()).open();
		}
		return oAdapter;	
	}

	public static void destroy()
	{
		if (oAdapter!=null)
		{
			oAdapter.close();
			oAdapter = null;
		}
	}
	
	//---открываем подключение---
	public DbAskReviewCache open() throws SQLiteException 
	{
		dbHelper.reopen();
		return this;
	}
	//---закрываем подключение---
	public void close()
	{
		dbHelper.close();
		
	}


	
	
	public AskPoint getAsk(Point.NetID nid)
	{
		String sKey = nid.getKey();
		// Single quotes in the key are doubled so it stays one SQL string literal, e.g. the key
		// O'Net becomes 'O''Net'.
		String sWhere = KEY_ID + " = '"+sKey.replace("'", "''")+"'";
		SQLiteDatabase oDB = dbHelper.getDB();
		// When the helper has no database, the lookup reports no cached entry rather than failing.
		if (oDB == null)
			return null;
		Cursor oCursorPointData = oDB.query(DATABASE_TABLE_COMMON, null, sWhere, null, null, null, null);
		AskPoint oAsk = null;
		if (oCursorPointData.moveToFirst()) 
		{
			oAsk = new AskPoint();
			oAsk.key = sKey;
			int nColumn = oCursorPointData.getColumnIndex("data");
			int nState = oCursorPointData.getInt(nColumn);
			try
			{
				// The stored ordinal is mapped back to the enum; a number outside the enum's range
				// throws and falls back to ST_NONE.
				oAsk.state = AskPoint.AskState.values()[nState];
			}
			catch (Exception e) 
			{
				// неизвестное состояние в базе
				oAsk.state = AskPoint.AskState.ST_NONE;
			}
			oAsk.ts = oCursorPointData.getLong(oCursorPointData.getColumnIndex("timestamp"));
		}
		oCursorPointData.close();
		return oAsk;
	}
	
	public DbAskReviewCache updateAsk(AskPoint oAsk)
	{
		SQLiteDatabase oDB = dbHelper.getDB();
		if (oDB == null)
			return this;
		
		String sKey = oAsk.key;
		// INSERT OR REPLACE on the primary key keeps at most one row per key; the timestamp
		// written is the current time, not oAsk.ts.
		String sSQL = "INSERT OR REPLACE INTO "
				+ DATABASE_TABLE_COMMON
				+ " ("+KEY_ID+", data, timestamp) VALUES ('"
				+ sKey.replace("'", "''")+"', '"
				+ oAsk.state.ordinal()+"', '"
				+ Dates.getTimeNow()+"')";
		try
		{
			oDB.execSQL(sSQL);
		}
		catch (Exception e) 
		{
			Log.e("Database Exception:" + e.getMessage());
		}
		// Returns this even when there is no database or the write fails, so a chained call cannot
		// tell whether the row was stored.
		return this;
	}
	
	public void clearData()
	{
		try
		{
			SQLiteDatabase oDB = dbHelper.getDB();
			if (oDB == null)
				return;
			oDB.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON);
		}
		catch(Exception e)
		{
			Log.e("Database Exception: " + e.getMessage());
		}
	}
	
	
	//---класс для работы с БД---
	private static class myDbHelper extends SDSQLiteOpenHelper 
	{
		
		private static int nStoreMode = 2;
		
		/**
		 * The id column is the primary key that updateAsk relies on to replace rows; data holds
		 * the state ordinal and timestamp the write time.
		 */
		private static final String CREATE_TABLE_COMMON =
				"CREATE TABLE " + DATABASE_TABLE_COMMON + " ("
				+ KEY_ID + " text PRIMARY KEY, "
				+ "data" + "      text , "
				+ "timestamp" + " int8 );";





		public myDbHelper(Context context, String sName,	SQLiteDatabase.CursorFactory oFactory, int nVersion) 
		{
			super(context, sName, oFactory, nVersion,nStoreMode,100);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) 
		{
			_db.execSQL(CREATE_TABLE_COMMON);

		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _nOldVersion, int _nNewVersion) 
		{
			upgrade(_db);
		}

		@Override
		public void onDowngrade(SQLiteDatabase _db, int _nOldVersion, int _nNewVersion) 
		{
			upgrade(_db);
		}

		/**
		 * Serves both upgrade and downgrade: dropping and recreating the table discards the cache
		 * instead of migrating it.
		 */
		public void upgrade(SQLiteDatabase _db)
		{
			//Удаляем старые таблицы и создаём новые
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
			onCreate(_db);
		}

	}

}
