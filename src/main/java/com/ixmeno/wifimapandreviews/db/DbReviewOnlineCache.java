package com.ixmeno.wifimapandreviews.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.wifimapandreviews.model.Review;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс для работы с БД, кэширующей отзывы
 */
public class DbReviewOnlineCache implements IDbReviewsCache{

	//имя БД
	private static final String DATABASE_NAME 					= "ixmeno_wifi_review_cache.db";
	
	//имя таблицы с отзывами
	private static final String DATABASE_TABLE_COMMON 			= "table_review_cache";
	
	//версия БД
	private static final int DATABASE_VERSION 					= 4;
	
	//максимальный размер БД
	public static final int MAX_SIZE 							= 1000;
	
	//дефолтное имя колонки с основным id отзыва.
	public static final String KEY_ID 							= "id";

	private Context oContext 									= null;
	private myDbHelper dbHelper 								= null;
	private static DbReviewOnlineCache oAdapter					= null;

	
	/**
	 * @param oContext: контекст приложения (используется для подключения БД)
	 */
	public DbReviewOnlineCache( Context oContext ) {
		this.oContext = oContext;
		dbHelper = new myDbHelper( this.oContext, DATABASE_NAME, null, DATABASE_VERSION );
	}
	
	/**
	 * Получить экземпляр класса для работы с БД. Ссылка должна обязательно закрываться вручную
	 */
	public static DbReviewOnlineCache getInstance( Context oContext ){
		if( oAdapter == null ){
			// Only the first caller's context is kept. Later calls get the same already opened
			// adapter until destroy() clears it.
			oAdapter = new DbReviewOnlineCache( oContext ).open();
		}
		return oAdapter;
	}
	
	/**
	 * Безусловно закрыть текущую БД и обнулить ссылку на неё.
	 */
	public static void destroy(){
		if( oAdapter != null ){
			oAdapter.close();
			oAdapter = null;
		}
	}

	/**
	 * открытие БД для работы
	 */
	public DbReviewOnlineCache open() throws SQLiteException {
		dbHelper.reopen();
		return this;
	}

	/**
	 * закрытие БД (экономии ресурсов ради)
	 */
	public void close() {
		dbHelper.close();
	}
	
	/**
	 * проверить БД на работоспособность
	 * @return: если true - БД работает нормально
	 */
	public boolean isOnline(){
		// A status of 0 is what this class treats as a working database.
		return (dbHelper.getDBStatus() == 0);
	}

	/**
	 * текущий размер БД
	 */
	public int getSize(){
		Cursor oCursor 							= null;
		// -1 means either no database or a failed query, so it differs from an empty table, which
		// gives 0.
		int oLen 								= -1;
		
		SQLiteDatabase oDB 						= dbHelper.getDB();
		if (oDB == null){
			return oLen;
		}

		try{
			oCursor = oDB.query( DATABASE_TABLE_COMMON, new String[] { KEY_ID }, null, null, null, null, null );
			oLen = oCursor.getCount();
			oCursor.close();
		}catch(Exception e){
			Log.e("Database Exception: " + e.getMessage());
		}
		return oLen;
	}

	/**
	 * Найти соответствующие переданным id отзывам в кэше
	 */
	public Cursor getReadCursor( HashSet<String> oIds ) throws Exception {
		String sSQL 							= KEY_ID + " IN (";
		String sItems 							= "";
		String[] aArgs							= new String[oIds.size()];
		int n									= 0;
		for(String sItem : oIds){
			sItems 								+= "?, ";
			aArgs[n++]							= String.valueOf(sItem);
		}
		sSQL									+= sItems + ")";
		// This strips the trailing separator. Three ids give "id IN (?, ?, ?, )", which becomes
		// "id IN (?, ?, ?)". An empty set leaves "id IN ()" with no arguments.
		sSQL									= sSQL.replace(", )", ")");
		
		Cursor oCursor 							= null;
		SQLiteDatabase oDB 						= dbHelper.getDB();
		if(oDB == null){
			return oCursor;
		}
		oCursor									= oDB.query( DATABASE_TABLE_COMMON, null, sSQL, aArgs, null, null, null );
		return oCursor;
	}
	
	/**
	 * Получить все записи в кэше
	 */
	public Cursor getReadCursor() throws Exception {
		Cursor oCursor 							= null;
		SQLiteDatabase oDB 						= dbHelper.getDB();
		if( oDB == null ){
			return oCursor;
		}
		oCursor 								= oDB.query( DATABASE_TABLE_COMMON, null, null, null, null, null, null );
		return oCursor;
	}
	
	/**
	 * Получить данные конкретного отзыва из кэша
	 */
	public String getReadItem( String sID ){
		String sSQL 							= KEY_ID + " = ?";
		String sResult							= null;
		Cursor oCursor 							= null;
		SQLiteDatabase oDB 						= dbHelper.getDB();
		if( oDB == null ){
			return sResult;
		}
		oCursor 								= oDB.query( DATABASE_TABLE_COMMON, null, sSQL, new String[] { String.valueOf(sID) }, null, null, null );
		if( oCursor.moveToFirst() ){
			// Each row's data column holds the JSON text of a single review. The result stays null
			// when the id is not found.
			int nFR 							= oCursor.getColumnIndex( "data" );
			sResult 							= oCursor.getString( nFR );
		}
		
		oCursor.close();

		return sResult;
	}

	/**
	 * Получить все отзывы кэша по id точки
	 */
	public Review[] getReadItems( String sNetID ) {
		Cursor oCursor 							= null;
		// Rows are matched by net_id, not by review id. The result is ordered newest first, and
		// its length always equals the number of matched rows.
		String sSQL 							= "net_id = ?";
		SQLiteDatabase oDB 						= dbHelper.getDB();
		if( oDB == null ){
			return null;
		}
		oCursor 								= oDB.query( DATABASE_TABLE_COMMON, null, sSQL, new String[] { String.valueOf(sNetID) }, null, null, "timestamp DESC" );

		Review[] oData							= new Review[oCursor.getCount()];
		
		if( oCursor.moveToFirst() ){
			int nFR 							= oCursor.getColumnIndex( "data" );
			int nTS 							= oCursor.getColumnIndex( "timestamp" );
			int i = 0;
			do{
				try {
					// If a row's data is not valid JSON, its slot stays null and the loop goes on,
					// so callers must expect null entries.
					oData[i] = new Review( new JSONObject( oCursor.getString(nFR) ));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.d("DB LOAD REVIEW: [" + oData[i] + "] TS: " + oCursor.getLong(nTS));
				i++;
			}while( oCursor.moveToNext() );
		}
		

		oCursor.close();
		
		return oData;
	}
	
	/**
	 * Записать отзыв в БД
	 * @param oReview
	 */
	public void insertReview(Review oReview) {
		insertReview(oReview.getKey(), oReview.getNetKey(), oReview.getJson().toString(), oReview.getTimestamp());
	}
	
	private void insertReview(String sKey, String sNetKey, String sData, long sTimestamp){
		SQLiteDatabase oDB 						= null;
		
		oDB 									= dbHelper.getDB();
		if(oDB == null){
			return;
		}
		try{
			// INSERT OR REPLACE on the id primary key means a review with an existing key
			// overwrites the old row instead of adding a second one. String.valueOf turns a null
			// key or net key into the text "null".
			oDB.execSQL("INSERT OR REPLACE INTO " + DATABASE_TABLE_COMMON +
								" (id, net_id, data, timestamp) " +
							"VALUES (?, ?, ?, ?)",
							new Object[] { String.valueOf(sKey), String.valueOf(sNetKey), sData, sTimestamp });
		}catch(Exception e){
			String ms = "Database Exception:" + e.getMessage();
			Log.e(ms);
		}		
	}

	/**
	 * Удалить ранние отзывы из БД, если лимит записей превышен
	 */
	public void clearOldData(){
		SQLiteDatabase oDB 					= null;
		try{
			oDB								= dbHelper.getDB();
			if(oDB == null){
				return;
			}
				
			// Trimming starts only above 1000 rows. getSize() returns -1 on failure, which also
			// passes this check, so nothing is deleted in that case.
			if (getSize() <= MAX_SIZE){
				return;
			}
			// This removes the oldest (int)(1000 * 0.3) = 300 rows by timestamp, so 1001 rows
			// become 701. In ascending order SQLite puts null timestamps first, so those rows go
			// before any dated ones.
			oDB.execSQL("DELETE FROM "+DATABASE_TABLE_COMMON+" WHERE "+KEY_ID+" IN "+
						"(SELECT "+KEY_ID+" FROM "+DATABASE_TABLE_COMMON+" ORDER BY timestamp ASC "+
						"LIMIT "+(int)(MAX_SIZE*0.3d)+")");
		}catch(Exception e){
			String ms = "Exception:" + e.getMessage();
			Log.e(ms);
		}		
	}
	
	/**
	 * Удалить все записи в БД
	 */
	public void clearData(){
		SQLiteDatabase oDB 					= null;
		try{
			oDB								= dbHelper.getDB();
			if( oDB == null ){
				return;
			}
			// Errors are only logged, so after a failure the table may still hold its rows.
			oDB.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON);
		}catch(Exception e){
			Log.e("Database Exception: " + e.getMessage());
		}
	}
	
	
	/**
	 * Класс для работы с БД приложения
	 */
	private static class myDbHelper extends SDSQLiteOpenHelper {
	
		//запрос на создание таблицы в базе данных
		private final static String CREATE_TABLE_COMMON = 	
				"CREATE TABLE " + DATABASE_TABLE_COMMON + " ("
				+KEY_ID 	+ " text PRIMARY KEY, "
				+"net_id    text NOT NULL, "
				+"data      text , "		
				+"timestamp int8 );";
		private final static String CREATE_INDEX_NET_ID =
				"CREATE INDEX table_review_cache_net_id_idx ON table_review_cache(net_id, timestamp);";
		
		//режим хранения БД
		private static int nStoreMode 						= 3;
		
		//конструктор
		public myDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,int version){
			super(context, name, factory, version, nStoreMode, 100);
		}
		
		//(файл БД - новый)
		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(CREATE_TABLE_COMMON);
			_db.execSQL(CREATE_INDEX_NET_ID);
		}

		//(файл БД - есть, версия - новее)
		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			upgrade(_db);
		}

		//(файл БД - есть, версия - старее)
		@Override
		public void onDowngrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			upgrade(_db);
		}

		//полностью удалить таблицу отзывов и создать новую
		public void upgrade(SQLiteDatabase _db) {
			// Any version change, up or down, drops the table and recreates it, so all cached
			// reviews are lost.
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
			onCreate(_db);
		}
	}
}
