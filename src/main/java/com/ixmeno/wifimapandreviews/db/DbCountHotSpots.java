package com.ixmeno.wifimapandreviews.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;

/**Класс для хранения в базе и обработки информации об обнаруженных и подключёных хотспотах
 * 
 *
 */
public class DbCountHotSpots 
{
	/**
	 * The table keeps one row per day, keyed by that day's start time in milliseconds.
	 */
	private static final String DATABASE_TABLE_COMMON = "table_hotspots";
	private static final int DATABASE_VERSION = 1;
	public static final String KEY_ID = "ts";
	private static final String DATABASE_NAME = "ixmeno_count_hotspots.db";
	private static DbCountHotSpots oAdapter = null;

	private static final boolean DEBUG = false;
	
	private myDbHelper dbHelper;

	private Context oContext;
	
	
	// Метод создания адаптера
	private DbCountHotSpots(Context context) 
	{
		oContext = context;
		dbHelper = new myDbHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Lazily opens one shared adapter bound to the application context.
	 */
	public static DbCountHotSpots getInstance(Context context)
	{
		if (oAdapter==null)
		{
			oAdapter = new DbCountHotSpots(context.getApplicationContext()).open();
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
	private DbCountHotSpots open() throws SQLiteException 
	{
		dbHelper.reopen();
		return this;
	}
	//---закрываем подключение---
	private void close()
	{
		dbHelper.close();
		
	}

	/**Функция запоиннения тестовыми данными
	 * 
	 */
	public void putTest()
	{ /*TEST*/
		long nNow = Dates.getTimeNow();
		// The L suffix keeps the arithmetic in long: 1000*60*60*24*60 = 5,184,000,000, which
		// overflows int.
		long nDayStart = Dates.dayStart(nNow - 1000L*60*60*24*60);
		putToDate(nDayStart, 1248, 365);
		nDayStart = Dates.dayStart(nNow);
		putToDate(nDayStart-1000L*60*60*24, 24, 8);
		putToDate(nDayStart-1000L*60*60*24*20, 467, 124);
	}
	
	/**Функция записи в БД информации о найденых и подключёных точках за сегодня,
	 * записанные за сегодня данные заменяются
	 * @param nFoundSpots - информация о количестве успешно обнаруженных точек
	 * @param nConnectedSpots - информация о количестве успешно подключенных точек
	 * @return успех\неуспех записи в БД
	 */
	public boolean putToday(long nFoundSpots, long nConnectedSpots)
	{
		// Normalising to the day start makes every write on the same day hit the same row, so it
		// replaces that day's earlier values.
		long nNow = Dates.dayStart(Dates.getTimeNow());
		return putToDate(nNow, nFoundSpots, nConnectedSpots);
	}
	
	/**
	 * Adds the deltas to today's stored totals. For example, stored 5/2 plus putSpots(3, 1) gives
	 * 8/3. The read and the write are separate steps.
	 */
	public boolean putSpots(long nFoundSpots, long nConnectedSpots)
	{
		long[] aLastData = getToday();
		return putToday(aLastData[0] + nFoundSpots, aLastData[1] + nConnectedSpots);
	}
	
	/**Увеличить количество подключений за сегодня на 1
	 * @return
	 */
	public boolean incrementFoundedSpots()
	{
		long[] aLastData = getToday();
		aLastData[1]++;
		return putToday(aLastData[0], aLastData[1]);
	}
	
	/**Функция записи в БД информации о найденых и подключёных точках
	 * @param nFoundSpots - информация о количестве успешно обнаруженных точек
	 * @param nConnectedSpots - информация о количестве успешно подключенных точек
	 * @param nDate - дата стартабля суток к которым относятся входные данные
	 * @return успех\неуспех записи в БД
	 */
	private boolean putToDate(long nDate, long nFoundSpots, long nConnectedSpots)
	{
		// Читаем базу
		SQLiteDatabase oDB = dbHelper.getDB();
		// Reports failure without writing when the database is unavailable.
		if (oDB == null)
			return false;
		
		// INSERT OR REPLACE on the ts primary key overwrites both counts for the day. It does not
		// add to them.
		String sSQL = "INSERT OR REPLACE INTO "
				+ DATABASE_TABLE_COMMON+" ("
				+ "ts, found, connected" 
				+ ") VALUES ('"
				+ nDate + "', '"
				+ nFoundSpots+"', '"
				+ nConnectedSpots+"' )";
			
			
		try 
		{
			oDB.execSQL(sSQL);
			return true;
		} 
		catch (Exception e)
		{
			Log.e("Database Exception: " + e.getMessage());
			return false;
		}
	}



	
	/**Получение количества обнаруженных и подключенных точек от начал суток до настоящего времени
	 * @return - long[]{found, connected}
	 */
	public long[] getToday()
	{
		showContent();
		
		SQLiteDatabase oDB = dbHelper.getDB();
		if (oDB == null)
			return new long[]{0,0,0};
		
		long nNow = Dates.dayStart(Dates.getTimeNow());
		// ts has integer affinity, so SQLite converts the quoted number before comparing, and the
		// match is numeric.
		String sWhere = "ts = '"+nNow+"'";

		Cursor oCursor = oDB.query(DATABASE_TABLE_COMMON, new String[]{"found", "connected"}, sWhere, null, null, null, null, null);
		
		long nFound = 0;
		long	nConnected = 0;
		// With no row for today, both counts stay 0.
		if (oCursor.moveToFirst()) 
		{
			nFound = oCursor.getLong(oCursor.getColumnIndex("found"));
			nConnected = oCursor.getLong(oCursor.getColumnIndex("connected"));
		}
		
		oCursor.close();

		return new long[]{nFound, nConnected};
	}
	/**Просмотр всего содержимого базы, сравнение остальных функций не для релиза
	 * 
	 */
	private void showContent()
	{
		SQLiteDatabase oDB = dbHelper.getDB();
		if (oDB == null)
			return;

		String sWhere = null;
		Cursor oCursor = oDB.query(DATABASE_TABLE_COMMON, null, sWhere, null, null, null, null);
		
		long nFound = 0;
		long nConnected = 0;
		if (oCursor.moveToFirst()) 
		do
		{
			long nDate = oCursor.getLong(oCursor.getColumnIndex("ts"));
			nFound = oCursor.getLong(oCursor.getColumnIndex("found"));
			nConnected = oCursor.getLong(oCursor.getColumnIndex("connected"));
		}
		while(oCursor.moveToNext());

		oCursor.close();

	}
	

	/**Получение сумарного количества найденных и подключенных точек с начала текущей недели
	 * @return
	 */
	public long[] getWeek()
	{

		SQLiteDatabase oDB = dbHelper.getDB();
		// Unlike getToday, returns null when the database is unavailable, so callers must check
		// for null.
		if (oDB == null)
			return null;
		
		// Sums every row whose day start is on or after the start of the current week.
		long nNow = Dates.weekStart(Dates.getTimeNow());
		String sWhere = "ts >= '"+nNow+"'";
		
		String sSQL = "SELECT SUM(found) as found, "
				+ " SUM(connected) as connected"
				+ " FROM " + DATABASE_TABLE_COMMON
				+ " WHERE " + sWhere;

		Cursor oCursor = oDB.rawQuery(sSQL, null);
		long nFound = 0, nConnected = 0;

		if (oCursor.moveToFirst()) 
		{
				nFound = oCursor.getLong(oCursor.getColumnIndex("found"));
				nConnected = oCursor.getLong(oCursor.getColumnIndex("connected"));
		}
		
		oCursor.close();
		
		return new long[]{nFound, nConnected};
	}

	/**Получение сумарного количества найденных и подключенных точек по текущему месяцу
	 * @return
	 */
	public long[] getMonth()
	{
		SQLiteDatabase oDB = dbHelper.getDB();
		if (oDB == null)
			return null;
		
		// Sums every row whose day start is on or after the start of the current month.
		long nNow = Dates.monthStart(Dates.getTimeNow());
		String sWhere = "ts >= '"+nNow+"'";
		
		String sSQL = "SELECT SUM(found) as found,"
				+ " SUM(connected) as connected"
				+ " FROM " + DATABASE_TABLE_COMMON
				+ " WHERE " + sWhere;

		Cursor oCursor = oDB.rawQuery(sSQL, null);
		long nFound = 0, nConnected = 0;

		if (oCursor.moveToFirst()) 
		{
				nFound = oCursor.getLong(oCursor.getColumnIndex("found"));
				nConnected = oCursor.getLong(oCursor.getColumnIndex("connected"));
		}
		
		oCursor.close();
		
		return new long[]{nFound, nConnected};
	}
	
	/** Получение сумарного количества найденных и подключенных точек за всё время
	 * @return
	 */
	public long[] getAll()
	{
		// Returns null when the database is unavailable; otherwise it sums every stored day.
		SQLiteDatabase oDB = dbHelper.getDB();
		if (oDB == null)
			return null;
		

		String sSQL = "SELECT SUM(found) as found, "
				+ " SUM(connected) as connected"
				+ " FROM " + DATABASE_TABLE_COMMON;

		Cursor oCursor = oDB.rawQuery(sSQL, null);
		long nFound = 0, nConnected = 0;

		if (oCursor.moveToFirst()) 
		{
				nFound = oCursor.getLong(oCursor.getColumnIndex("found"));
				nConnected = oCursor.getLong(oCursor.getColumnIndex("connected"));
		}
		oCursor.close();
		
		return new long[]{nFound, nConnected};
	}
	
	//---класс для работы с БД---
	private static class myDbHelper extends SDSQLiteOpenHelper 
	{
		private static int nStoreMode = 2;
		
		private static final String CREATE_TABLE_COMMON =
			"create table " + DATABASE_TABLE_COMMON + " (ts int8 primary key,"
			+ "found  int8,"
			+ "connected int8"
			+ ");";

		public myDbHelper(Context context, String name,	SQLiteDatabase.CursorFactory factory, int version) 
		{
			super(context, name, factory, version, nStoreMode, 100);
		}
		@Override
		public void onCreate(SQLiteDatabase _db) 
		{
			_db.execSQL(CREATE_TABLE_COMMON);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _nOldVersion, int _nNewVersion) 
		{
			// Any version upgrade drops the table, and all daily history is lost.
			upgrade(_db);
		}

		public void upgrade(SQLiteDatabase _db)
		{
			//Удаляем старые таблицы и создаём новые
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
			onCreate(_db);
		}

	}
}
