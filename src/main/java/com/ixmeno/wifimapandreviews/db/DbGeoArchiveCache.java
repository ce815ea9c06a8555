/*
 * Stores map data for offline use in three SQLite tables: squares holding a JSON string of points
 * per square tagged with a region, points by numeric id, and reviews by id with a point key. A
 * lazily created shared instance opens the connection through the nested helper. Three insert
 * statements are compiled on first use and reused until close or reOpenDB discards them. Bulk
 * writes can be wrapped in beginTransaction followed by endTransaction, which commits, or
 * cancelTransaction, which ends without marking success. Reads return a cursor over requested
 * squares, a single Point, or the reviews whose key begins with a given prefix.
 */
package com.ixmeno.wifimapandreviews.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.wifimapandreviews.model.Point;
import com.ixmeno.wifimapandreviews.model.Review;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**Класс для архивирования хранения данных о точках и прочей геоинфо в локальной базе, для
 * возможности использования при отсутствии интернета
 *
 */
public class DbGeoArchiveCache 
{
	private static final boolean DEBUG = false;

	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_REVIEWS = "reviews";
	private static final String TABLE_POINTS = "points";
	private static final String TABLE_SQUARES = "squares";
	public static final String KEY_ID = "square_id";
	private static final String DATABASE_NAME = "ixmeno_wifi_geo_offline.db";

	private static DbGeoArchiveCache oAdapter = null;
	
	private myDbHelper dbHelper;
	
	/**
	 * Compiled lazily against the current connection and set to null whenever it is closed or
	 * reopened, so they are rebuilt for the new one.
	 */
	private SQLiteStatement sqlInsertSpot = null;
	private SQLiteStatement sqlInsertSquare = null;
	private SQLiteStatement sqlInsertReview = null;
	
	public DbGeoArchiveCache(Context context) 
	{
		dbHelper = new myDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public static DbGeoArchiveCache getInstance(Context context)
	{
		if (oAdapter==null)
		{
			oAdapter = new DbGeoArchiveCache(context.getApplicationContext()).open();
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
	public DbGeoArchiveCache open() throws SQLiteException 
	{
		dbHelper.reopen();
		return this;
	}
	
	//---закрываем подключение---
	public void close()
	{
		sqlInsertSpot = null;
		sqlInsertSquare = null;
		sqlInsertReview = null;
		dbHelper.close();
		
	}

	/**
	 * The compiled statements belong to the previous connection, so they are dropped before
	 * reopening.
	 */
	public void reOpenDB()
	{
		sqlInsertSpot = null;
		sqlInsertSquare = null;
		sqlInsertReview = null;
		open();
		SQLiteDatabase.releaseMemory();
	}
	/** доступность БД
	 * @return
	 */
	public boolean isOnline()
	{
		// A helper status of 0 counts as available; any other value reports the database as not
		// online.
		return dbHelper.getDBStatus() == 0;
	}
	
	/** получить количество разобранных квадратов
	 * @return
	 */
	public int getSquaresCount()
	{
		SQLiteDatabase oDB = dbHelper.getDB();
		if (oDB == null)
			return -1;
		// -1 covers both a missing database and a failed query, distinct from an empty table's 0.
		int nResult = -1;
		try
		{
			Cursor oCursor = oDB.query(TABLE_SQUARES, new String[]{KEY_ID}, null, null, null, null, null);
			nResult = oCursor.getCount();
			oCursor.close();
		}
		catch(Exception e)
		{
			Log.e("Database Exception: " + e.getMessage());
		}
		return nResult;
	}
	
	/**создание курсора для получения данных для чтения по квадратам
	 * @param oSquares
	 * @param nFilterMode
	 * @return
	 */
	public Cursor getReadSquaresCursor(HashSet<String> oSquares, int nFilterMode)
	{
		// Each square is matched as key:mode, the same id format insertSquare writes; squares {a,
		// b} with mode 1 build IN ('a:1', 'b:1', ) and the trailing ', )' is trimmed to ')'. An
		// empty set yields IN (), which matches no rows.
		StringBuilder b = new StringBuilder();
		b.append(KEY_ID);
		b.append(" IN (");
		for(String sSquare:oSquares)
			b.append("'").append(sSquare).append(":").append(nFilterMode).append("', ");
		b.append(")");
		String sWhere = b.toString().replace(", )", ")");
		
		SQLiteDatabase oDB = dbHelper.getDB();
		if (oDB == null)
			return null;
		// The caller owns the returned cursor and must close it; null means there is no database.
		Cursor oWalk = oDB.query(TABLE_SQUARES, null, sWhere, null, null, null, null);
		return oWalk;
	}
	
	/** удаление региона
	 * @param sRegion
	 */
	public void removeRegion(String sRegion)
	{
		// The region is bound as a parameter, so it needs no quoting.
		String sql = "DELETE FROM "+TABLE_SQUARES+" WHERE region = ?";

		try {
			SQLiteDatabase oDB = dbHelper.getDB();
			if (oDB == null)
				return;
			oDB.execSQL(sql, new Object[]{sRegion});
		} catch (Exception e) {
			Log.e("Database Exception: " + e.getMessage());
		}
	}
	
	/**добавить квадрат в БД, все точки в кватраде передаются в виде JSON-массива строкой
	 * @param sRegion
	 * @param sSquareKey
	 * @param sPoints
	 */
	public void insertSquare(String sRegion, String sSquareKey, String sPoints, int flags)
	{
		SQLiteDatabase oDB = dbHelper.getDB();
		if (oDB == null)
			return;
		
		try
		{
			// INSERT OR REPLACE overwrites the points and timestamp of a square already stored
			// with the same key and flags.
			if(sqlInsertSquare == null)
				sqlInsertSquare = oDB.compileStatement("INSERT OR REPLACE INTO " + TABLE_SQUARES + " (square_id, region, points, timestamp) VALUES (?, ?, ?, ?);");
			// The flags become part of the primary key, so one square stored with different flags
			// takes separate rows.
			sqlInsertSquare.bindString(1, sSquareKey+":"+flags);
			sqlInsertSquare.bindString(2, sRegion);
			sqlInsertSquare.bindString(3, sPoints);
			sqlInsertSquare.bindLong(4, Dates.getTimeNow());
			sqlInsertSquare.execute();
		}
		catch (Exception e) 
		{
			Log.e("Database Exception:" + e.getMessage());
		}
	}
	
	/**добавить точку в БД
	 * @param nSpotId
	 * @param sPointKey
	 * @param sPoint
	 */
	public void insertSpot(long nSpotId, String sPointKey, String sPoint)
	{
		SQLiteDatabase oDB = dbHelper.getDB();
		if (oDB == null)
			return;
		
		try
		{
			if(sqlInsertSpot == null)
				sqlInsertSpot = oDB.compileStatement("INSERT OR REPLACE INTO " + TABLE_POINTS + " (point_id, point_key, point) VALUES (?, ?, ?);");
			sqlInsertSpot.bindLong(1, nSpotId);
			sqlInsertSpot.bindString(2, sPointKey);
			sqlInsertSpot.bindString(3, sPoint);
			sqlInsertSpot.execute();
		}
		catch (Exception e) 
		{
			Log.e("Database Exception:" + e.getMessage());
		}
	}
	
	/**получить точку по ID
	 * @param nSpotId
	 * @return
	 */
	public Point getSpot(long nSpotId)
	{
		String sWhere = "point_id = "+nSpotId;
		
		SQLiteDatabase oDB = dbHelper.getDB();
		if (oDB == null)
			return null;
		Cursor oPointData = oDB.query(TABLE_POINTS, null, sWhere, null, null, null, null);
		if (oPointData == null)
			return null;
		Point oPoint = null;
		
		// point_id is the primary key, so at most one row matches; malformed JSON is printed and
		// null is returned.
		if (oPointData.moveToFirst()) 
		{
			int nDataIndex = 0;
			nDataIndex = oPointData.getColumnIndex("point");
			String sJSONData;
			try
			{
				sJSONData = oPointData.getString(nDataIndex);
				oPoint = new Point(new JSONObject(sJSONData));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		oPointData.close();
		return oPoint;
	}
	
	/**добавить отзыв в БД
	 * @param oReview
	 */
	public void insertReview(Review oReview)
	{
		SQLiteDatabase oDB = dbHelper.getDB();
		if (oDB == null)
			return;
		
		try
		{
			if(sqlInsertReview == null)
				sqlInsertReview = oDB.compileStatement("INSERT OR REPLACE INTO " + TABLE_REVIEWS + " (review_id, point_key, review) VALUES (?, ?, ?);");
			sqlInsertReview.bindLong(1, oReview.getId());
			sqlInsertReview.bindString(2, oReview.getKey());
			sqlInsertReview.bindString(3, oReview.getJson().toString());
			sqlInsertReview.execute();
		}
		catch (Exception e) 
		{
			Log.e("Database Exception:" + e.getMessage());
		}
	}
	
	/**получить массив отзывов для точки
	 * @param sPointKey
	 * @return
	 */
	public Review[] getReviews(String sPointKey)
	{
		// LIKE with a trailing % matches every review whose point key starts with the given key;
		// quotes are doubled as in a literal.
		String sWhere = "point_key like '"+sPointKey.replace("'", "''")+"%'";
		
		SQLiteDatabase oDB = dbHelper.getDB();
		if (oDB == null)
			return null;
		Cursor oReviewsData = oDB.query(TABLE_REVIEWS, null, sWhere, null, null, null, null);
		int nReviewIndex = 0;
		// A null cursor gives an empty array, whereas a missing database gives null.
		if (oReviewsData == null)
			return new Review[]{};
		// Sized to the row count before parsing; the index advances before the Review is built, so
		// a row whose JSON fails to parse leaves a null entry in the array.
		Review[] aReviews = new Review[oReviewsData.getCount()];
		
		if (oReviewsData.moveToFirst()) 
		{
			int nReviewsIndex = 0;
			nReviewsIndex = oReviewsData.getColumnIndex("review");
			String sJSONData;

			do
			{
				try
				{
					sJSONData = oReviewsData.getString(nReviewsIndex);
					aReviews[nReviewIndex++] = new Review(new JSONObject(sJSONData));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			while(oReviewsData.moveToNext());
		}
		
		oReviewsData.close();

		return aReviews;
	}
	
	/**Удаление информации из базы данных
	 * 
	 */
	public void clearData()
	{
		try
		{
			SQLiteDatabase oDB = dbHelper.getDB();
			if (oDB == null)
				return;
			// Only the squares table is emptied; points and reviews remain.
			oDB.execSQL("DELETE FROM " + TABLE_SQUARES);
		}
		catch(Exception e)
		{
			Log.e("Database Exception: " + e.getMessage());
		}
		
	}
	
	/**начало транзакции
	 * 
	 */
	public void beginTransaction()
	{
		// Must be followed by endTransaction to commit or cancelTransaction to roll back.
		dbHelper.getDB().beginTransaction();
	}
	
	/**конец транзакции
	 * 
	 */
	public void endTransaction()
	{
		// Commits only when a transaction is active, so a call without a matching begin does
		// nothing; an error while ending is printed, not rethrown.
		if(dbHelper.getDB().inTransaction())
		{
			dbHelper.getDB().setTransactionSuccessful();
			try {dbHelper.getDB().endTransaction();}
			catch(Exception e){e.printStackTrace();}
		}
	}
	
	public void cancelTransaction()
	{
		// Ends without setTransactionSuccessful, so changes made since beginTransaction are rolled
		// back.
		dbHelper.getDB().endTransaction();
	}
	
	/**класс для работы с БД
	 * 
	 *
	 */
	private static class myDbHelper extends SDSQLiteOpenHelper 
	{

		private static int nStoreMode = 3;
		
		/**
		 * Executed in order by onCreate; indexes cover the region column and both point_key
		 * columns.
		 */
		private static final String[] CREATE_TABLE_COMMON = new String[]{
			"create table "+ TABLE_SQUARES+" (square_id text primary key, region text, points text, timestamp int8);",
			"  CREATE INDEX "+TABLE_SQUARES+"_region_idx ON "+TABLE_SQUARES+"(region);",
			"  create table "+TABLE_POINTS+" (point_id int8 primary key, point_key text, point text);",
			"  CREATE INDEX "+TABLE_POINTS+"_key_idx ON "+TABLE_POINTS+"(point_key);",
			"  create table "+TABLE_REVIEWS+" (review_id int8 primary key, point_key text, review text);",
			"  CREATE INDEX "+TABLE_REVIEWS+"_key_idx ON "+TABLE_REVIEWS+"(point_key);"};


		public myDbHelper(Context context, String name,	SQLiteDatabase.CursorFactory factory, int version) 
		{
			super(context, name, factory, version, nStoreMode, 0);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) 
		{
			for(String sql: CREATE_TABLE_COMMON)
				_db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) 
		{
			upgrade(_db);
		}
		
		@Override
		public void onDowngrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) 
		{
			upgrade(_db);
		}

		/**
		 * Serves both upgrade and downgrade, dropping all three tables and recreating them empty
		 * instead of migrating data.
		 */
		public void upgrade(SQLiteDatabase _db)
		{
			//Удаляем старые таблицы и создаём новые
			_db.execSQL("DROP TABLE IF EXISTS " + TABLE_SQUARES);
			_db.execSQL("DROP TABLE IF EXISTS " + TABLE_POINTS);
			_db.execSQL("DROP TABLE IF EXISTS " + TABLE_REVIEWS);
			onCreate(_db);
		}

	}
	
}
