package com.ixmeno.wifimapandreviews.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.wifimapandreviews.model.Review;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс для работы с БД, кэширующей архив отзывов
 */
public class DbReviewArchiveCache implements IDbReviewsCache{

	//имя БД
	private static final String DATABASE_NAME 					= "wifi_reviews.db";
	//имя таблицы с отзывами
	private static final String DATABASE_TABLE_COMMON 			= "wifi_reviews";
	//версия БД
	private static final int DATABASE_VERSION 					= 1;
	//размер кэша отзывов
	public static final int MAX_SIZE 							= 1000;
	
	//дефолтное имя колонки с основным id отзыва.
	public static final String KEY_ID 							= "ID";

	//признак включенного логгирования
	private final static boolean DEBUG 							= false;

	private Context oContext 									= null;
	private myDbHelper dbHelper 								= null;
	private static DbReviewArchiveCache oAdapter				= null;

	
	/**
	 * @param oContext: контекст приложения (используется для подключения БД)
	 */
	public DbReviewArchiveCache( Context oContext ) {
		this.oContext = oContext;
		dbHelper = new myDbHelper( this.oContext, DATABASE_NAME, null, DATABASE_VERSION );
	}
	
	/**
	 * Получить экземпляр класса для работы с БД Ссылка должна обязательно закрываться вручную
	 */
	public static DbReviewArchiveCache getInstance( Context oContext ){
		// Only the first caller's context is kept. Later calls get the same already opened adapter
		// until destroy() clears it.
		if( oAdapter == null ){
			oAdapter = new DbReviewArchiveCache( oContext ).open();
		}
		return oAdapter;
	}
	
	/**
	 * Безусловно закрыть текущую БД и обнулить ссылку на неё.
	 */
	public static void destroy(){
		if( oAdapter != null ){
			oAdapter.close();
			// Clearing the reference lets the next getInstance() build and open a fresh adapter.
			oAdapter = null;
		}
	}

	/**
	 * открытие БД для работы
	 */
	public DbReviewArchiveCache open() throws SQLiteException {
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
		// A status of 0 is what this class treats as a working database. Any other value means it
		// is not usable.
		return (dbHelper.getDBStatus() == 0);
	}

	/**
	 * текущий размер БД
	 */
	public int getSize(){
		Cursor oCursor 							= null;
		// -1 is returned both when no database is available and when the query throws, so it
		// differs from an empty table, which gives 0.
		int oLen 								= -1;
		
		SQLiteDatabase oDB						= dbHelper.getDB();
		if (oDB == null){
			return oLen;
		}

		try{
			// Only the ID column is fetched, since just the row count is used.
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
		for(String oItem : oIds){
			sItems 								+= "?, ";
			aArgs[n++]							= String.valueOf(oItem);
		}
		sSQL									+= sItems + ")";
		// This strips the trailing separator. Three ids give "ID IN (?, ?, ?, )", which becomes
		// "ID IN (?, ?, ?)". An empty set leaves "ID IN ()" with no arguments.
		sSQL									= sSQL.replace(", )", ")");
		SQLiteDatabase oDB						= dbHelper.getDB();
		if(oDB == null){
			return null;
		}
		Cursor oCursor 							= oDB.query( DATABASE_TABLE_COMMON, null, sSQL, aArgs, null, null, null );
		return oCursor;
	}
	
	/**
	 * Получить все записи в кэше
	 */
	public Cursor getReadCursor() throws Exception {
		Cursor oCursor 							= null;
		SQLiteDatabase oDB						= dbHelper.getDB();
		if(oDB == null){
			return null;
		}
		oCursor 								= oDB.query(DATABASE_TABLE_COMMON, null, null, null, null, null, null);
		return oCursor;
	}
	
	/**
	 * Получить данные конкретного отзыва из кэша
	 */
	public String getReadItem( String sID ){
		String sSQL 							= KEY_ID + " = ?";
		String sResult							= null;
		SQLiteDatabase oDB						= dbHelper.getDB();
		if(oDB == null){
			return null;
		}
		Cursor oCursor 							= oDB.query( DATABASE_TABLE_COMMON, null, sSQL, new String[] { String.valueOf(sID) }, null, null, null );

		if( oCursor.moveToFirst() ){
			// The REVIEWS column holds one JSON array of reviews for the whole record. The result
			// stays null when no row has this ID.
			int nFR 							= oCursor.getColumnIndex("REVIEWS");
			sResult 							= oCursor.getString( nFR );
		}
		
		oCursor.close();

		return sResult;
	}

	/**
	 * Получить отзывы, хранящиеся в записи с переданным id
	 */
	public Review[] getReadItems( String sID ) {
		String sItems						= getReadItem(sID);
		if(sItems == null){
			return null;
		}
		try {
			JSONArray oArray = new JSONArray(sItems);
			Review[] oRes = new Review[oArray.length()];
			for (int i = 0; i < oArray.length(); i++) {
				// Each element is read as a string and parsed again, so it may be a JSON object or
				// a string holding one. One malformed element makes the whole call return null.
				oRes[i] = new Review(new JSONObject(oArray.getString(i)));
			}
			return oRes;
		} catch (JSONException e) {
			 e.printStackTrace();
			 return null;
		}
	}
	
	/**
	 * Удалить все записи в БД
	 */
	public void clearData(){
		SQLiteDatabase oDB 					= null;
		try{
			oDB								= dbHelper.getDB();
			if(oDB == null){
				return;
			}
			oDB.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON);
		}catch(Exception e){
			Log.e("Database Exception: " + e.getMessage());
		}
	}
	
	/**
	 * This cache takes no writes or trimming through the interface, so both calls have no effect
	 * here.
	 */
	public void insertReview(Review oReview) {
		//do nothing
	}	
	public void clearOldData() {
		//do nothing
	}
	
	
	/**
	 * Класс для работы с БД приложения
	 */
	private static class myDbHelper extends SDSQLiteOpenHelper {
		
		//запрос на создание таблицы в базе данных
		private final static String CREATE_TABLE_COMMON = "create table " + DATABASE_TABLE_COMMON + " " + 
								"(" +DbReviewArchiveCache.KEY_ID + " text primary key, " +
								"REVIEWS text " +
								");"; 
		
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
			// records are lost.
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
			onCreate(_db);
		}
	}
}
