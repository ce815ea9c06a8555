/*
 * Keeps the catalogue of downloadable regions in SQLite. Each row holds the region's JSON plus
 * separate columns for parent, names, bounding box, load flags and download task ids, so these can
 * be queried. loadDatabaseFromServer downloads a tab-separated list, and loadFile merges it in.
 * Each line becomes a Region that is combined with any stored copy, rows missing from the new list
 * are deleted, and parent regions are then rebuilt level by level from their children. Stages and
 * outcome go out as local broadcasts. Queries pass a WHERE clause to getItemsBySelection, which
 * turns the rows back into Regions.
 */
package com.ixmeno.wifimapandreviews.db;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.common.ConnectionUtilities;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.Servers;
import com.ixmeno.wifimapandreviews.model.Region;
import com.ixmeno.wifimapandreviews.offlining.RegionsDownloader;
import com.ixmeno.wifimapandreviews.utils.SimpleDataWifi;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class DbRegions {

	private static final boolean DEBUG = false;

	/**
	 * Source of the region list; getOfflineListUrl picks the debug address when RegionsDownloader
	 * reports debug mode.
	 */
	private static final String OFFLINE_LIST_URL = "https://regions.example/offline/v001/regions.csv";
	private static final String OFFLINE_LIST_DEBUG_URL = "http://203.0.113.10/regions.csv";
	private static final String OFFLINE_LIST_LOGIN = "";
	private static final String OFFLINE_LIST_PASS = "";
	
	private static DbRegions oAdapter = null;
	
	// UI
	private Context oContext;
	// SQL
	private myDbHelper dbHelper = null; // вспомогательный класс
	/**
	 * Compiled by the first saveItem call and reused, with fresh bindings, by every later save.
	 */
	private SQLiteStatement sqlInsertStatement;
	
	/**
	 * Stops loadDatabaseFromServer from starting a second download. It is set before the download
	 * and cleared on failure or after the file is processed; volatile so that writes from the
	 * callbacks are seen by other threads.
	 */
	private volatile boolean isDownloading = false;
	
	// UI
	public static final String KEY_ID = "id";

	// SQL
	private static final String DATABASE_NAME = "ixmeno_wifi_regions_info.db";
	private static final String DATABASE_TABLE_COMMON = "table_map_cache";
	/**
	 * Changing this value makes the helper drop and recreate the table, which loses stored load
	 * state and task ids.
	 */
	private static final int DATABASE_VERSION = 4; 
	
	/**
	 * Возвращает инстанс адаптера к БД
	 */
	public static DbRegions getInstance(Context oContext){
		if (oAdapter == null){
			oAdapter = new DbRegions(oContext.getApplicationContext()).open();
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


	public DbRegions(Context context) {
		oContext = context;
		dbHelper = new myDbHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// ---opens the database---
	public DbRegions open() throws SQLiteException {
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
		return (dbHelper.getDBStatus() == 0);
	}

	/**
	 * Количество записей
	 */
	public int getSize() {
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
	 * Чтение региона с заданным id
	 */
	public Region getItemById(String id) {
		// String.valueOf turns a null id into the text "null", so the query searches for that text
		// instead of throwing.
		String sWhere = KEY_ID + " = '" + String.valueOf(id).replace("'", "''") + "'";
		Region oRegion = null;
		
		String json = null;
		
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null){
			Cursor cursor = db.query(DATABASE_TABLE_COMMON, null, sWhere, null, null, null, null);
			
			if (cursor.moveToFirst()) {
				json = cursor.getString(cursor.getColumnIndex("data"));
			}
			cursor.close();
			
			if (!TextUtils.isEmpty(json)){
				try {
					oRegion = new Region(new JSONObject(json));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return oRegion;
	}
	
	/**
	 * Чтение региона по id задачи загрузки
	 */
	public Region getItemByTask(long idTask) {
		// Finds the region whose map task or data task has this id; only the first match is used,
		// and null is returned when none matches.
		String sWhere = "task_map = '" + idTask + "' OR task_data = '" + idTask + "'";
		Region oRegion = null;
		
		String json = null;
		
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null){
			Cursor cursor = db.query(DATABASE_TABLE_COMMON, null, sWhere, null, null, null, null);
			
			if (cursor.moveToFirst()) {
				try {
					json = cursor.getString(cursor.getColumnIndex("data"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();
			
			if (!TextUtils.isEmpty(json)){
				try {
					oRegion = new Region(new JSONObject(json));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return oRegion;
	}

	public void loadDatabaseFromServer(){
		// While a download is running, a further call only logs and returns.
		if(isDownloading) {
			Log.e("Уже идет загрузка. Отменяю текущую команду.");
			return;
		}

		isDownloading = true;
		// Saves to "osm.csv". The callbacks turn each download stage into a local broadcast, with
		// "total" and "loaded" extras on start and progress.
		ConnectionUtilities.downloadFile(getOfflineListUrl(), "osm.csv", OFFLINE_LIST_LOGIN, OFFLINE_LIST_PASS, new ConnectionUtilities.LoadCallback() {
			@Override
			public void onPrepareDownload() {
				ProtoBaseApplication.sendLocalBroadcast(new Intent("com.ixmeno.regions.list_load.prepare"));
			}

			@Override
			public void onFailDownload(int reason) {
				isDownloading = false;
				ProtoBaseApplication.sendLocalBroadcast(new Intent("com.ixmeno.regions.list_load.fail"));
			}

			@Override
			public void onStartDownload(int nTotal) {
				Intent intent = new Intent("com.ixmeno.regions.list_load.start");
				intent.putExtra("total", nTotal);
				ProtoBaseApplication.sendLocalBroadcast(intent);
			}

			@Override
			public void onProgressDownload(int nLoaded) {
				Intent intent = new Intent("com.ixmeno.regions.list_load.progress");
				intent.putExtra("loaded", nLoaded);
				ProtoBaseApplication.sendLocalBroadcast(intent);
			}

			@Override
			public void onFinishDownload(String sFileName) {
				// Parsing follows, so prepare is sent again; loadFile later sends finish or fail.
				// The flag is cleared only after parsing, which blocks a new download meanwhile.
				ProtoBaseApplication.sendLocalBroadcast(new Intent("com.ixmeno.regions.list_load.prepare"));
				loadFile(sFileName);
				isDownloading = false;
			}
		});
	}

	private String getOfflineListUrl(){
		return Servers.local(RegionsDownloader.isDebugSrv()?OFFLINE_LIST_DEBUG_URL : OFFLINE_LIST_URL);
	}

	private void loadFile(String sSaveName){
		String sAction = "com.ixmeno.regions.list_load.finish";
		int nRegions = getSize();
		// The rate broadcast is sent only when the table was empty before this load and the load
		// succeeds; a count of -1 also counts as not empty.
		boolean isShowRate = (nRegions == 0);

		try (Scanner oScanner = new Scanner(new File(sSaveName))) {

			String[] asData;
			Region itemData, itemFromDB;

			ArrayList<String> asLevels = new ArrayList<>();

			// Starts with every stored id; each id found in the file is removed, and the ids left
			// over are deleted afterwards.
			ArrayList<String> asRead = new ArrayList<>();
			for (Region oReadRegion : getReadAll()){
				asRead.add(oReadRegion.getId());
			}

			// парсим первый уровень
			while (oScanner.hasNextLine()) {
				// Each line is split on tabs; Region.createItem returns null for a line it does
				// not build, and that line is skipped.
				asData = oScanner.nextLine().split("\t");

				itemData = Region.createItem(asData);
				if (itemData != null) {
					// Distinct parent ids from the file form the first level to rebuild.
					if (!TextUtils.isEmpty(itemData.getParentId()) && !asLevels.contains(itemData.getParentId())) {
						asLevels.add(itemData.getParentId());
					}

					// For a region already stored, updateBy is given the stored copy before the
					// save replaces the row.
					if ((itemFromDB = getItemById(itemData.getId())) != null){
						itemData.updateBy(itemFromDB);
					}
					saveItem(itemData);

					asRead.remove(itemData.getId());
				}
			}

			// A list with no parent ids fails the whole load. Because this throws before the
			// delete loop, no stored region is removed, although the rows already saved stay.
			if (asLevels.size() == 0) {
				throw new ParseException("REGIONS LIST LOAD ERROR", 0);
			}

			//удаляем регионы, которых нет в новом списке
			for (String sRegion : asRead){
				removeItem(sRegion);
			}

			//парсим второй и последующие уровни
			while (asLevels.size() > 0) {
				ArrayList<String> asLevelsCopy = new ArrayList<>(asLevels);
				asLevels.clear();
				for (String sId : asLevelsCopy) {
					Region item = getItemById(sId);
					if (item != null) {
						item.setChildInfo(getReadByParent(sId));
						saveItem(item);
						if (!TextUtils.isEmpty(item.getParentId()) && !asLevels.contains(item.getParentId())) {
							asLevels.add(item.getParentId());
						}
					}
				}
			}

			if (isShowRate) ProtoBaseApplication.sendLocalBroadcast("com.ixmeno.cards.show_rate_if_needed");

		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
			sAction = "com.ixmeno.regions.list_load.fail";
		}
		ProtoBaseApplication.sendLocalBroadcast(new Intent(sAction));

		//запоминаем время загрузки списка
		SimpleDataWifi.getInstance(ProtoBaseApplication.getContext()).setLastRegionsLoad(Dates.getTimeNow());
	}

	public List<Region> getLoadedAndLoadindRegions() {
		return getItemsBySelection("loaded = 1 OR loading = 1");
	}

	public List<Region> getLoadedRegions() {
		return getItemsBySelection("loaded = 1");
	}

  //время последней загрузки списка регионов
  public static long getLastTimeLoaded(){
    return SimpleDataWifi.getInstance(ProtoBaseApplication.getContext()).getLastRegionsLoad();
  }

	/**
	 * Binds every Region field to the compiled insert. A null string field makes bindString throw;
	 * the exception is logged, and that region is not saved.
	 */
	public void saveItem(Region item) {

		SQLiteDatabase db = dbHelper.getDB();
		if (db == null) return;
		
		try {
			
			if (sqlInsertStatement == null){
				String sQuery = "INSERT OR REPLACE INTO " + DATABASE_TABLE_COMMON + " (" +
						KEY_ID + ", " +
						"parent_id, " +
						"name, " +
						"name_loc, " +
						"data, " +
						"lat_fr, " +
						"lat_to, " +
						"lon_fr, " +
						"lon_to, " +
						"loaded, " +
						"loading, " +
						"task_map, " +
						"task_data, " +
						"timestamp" +
						") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
				
				sqlInsertStatement = db.compileStatement(sQuery);
			}

			sqlInsertStatement.bindString(1, item.getId());
			sqlInsertStatement.bindString(2, item.getParentId());
			sqlInsertStatement.bindString(3, item.getName());
			sqlInsertStatement.bindString(4, item.getNameLoc());
			sqlInsertStatement.bindString(5, item.getJson().toString());
			sqlInsertStatement.bindDouble(6, item.getLatFr());
			sqlInsertStatement.bindDouble(7, item.getLatTo());
			sqlInsertStatement.bindDouble(8, item.getLonFr());
			sqlInsertStatement.bindDouble(9, item.getLonTo());
			// Flags are stored as 0 or 1, so the "loaded = 1" selections match.
			sqlInsertStatement.bindLong(10,item.isLoaded() ? 1 : 0);
			sqlInsertStatement.bindLong(11,item.isLoading() ? 1 : 0);
			sqlInsertStatement.bindLong(12,item.getDownloadTaskIdMap());
			sqlInsertStatement.bindLong(13,item.getDownloadTaskIdData());
			// Every save refreshes the timestamp.
			sqlInsertStatement.bindLong(14,Dates.getTimeNow());
			
			
			sqlInsertStatement.execute();
		} catch (Exception e) {
			Log.e("Database Exception:" + e.getMessage());
		}
	}
	
	public List<Region> getReadAll() {
		return getItemsBySelection(null);
	}
		
	public List<Region> getReadByParent(String parent_id) {
		String sWhere = "parent_id = '" + String.valueOf(parent_id).replace("'", "''") + "'";
		
		return getItemsBySelection(sWhere);
	}

	public List<Region> getReadNearest(Location loc) {
		// A null location gives null rather than an empty list.
		if (loc == null) return null;
		double dLat = loc.getLatitude();
		double dLon = loc.getLongitude();
		
		return getReadNearest(dLat, dLon);
	}
	
	public List<Region> getReadNearest(double dLat, double dLon) {
		// lon_fr > lon_to marks a box crossing the 180° line. For such a box, a point matches when
		// it lies east of lon_fr or west of lon_to. For lon_fr 170 and lon_to -170, the point 175
		// matches by the first test and -175 by the second. The comma replacement undoes locale
		// decimal commas from String.format.
		String sWhere = String.format("lat_fr <= %1$f AND lat_to >= %1$f AND (lon_fr <= %2$f and lon_to >= %2$f OR lon_fr > lon_to AND (lon_fr <= %2$f OR lon_to >= %2$f))",
				//нужно выбрать регионы, в которых находится точка. Сложность в том, что регион может пересекать "условную" линию 180градусов
				//важно еще помнить, что долгота, +180 и -180 - это одно и тоже
				dLat, dLon).replace(",", ".");
		
		return getItemsBySelection(sWhere);
	}

	public List<Region> getReadLoading(){
		// Any nonzero task id, map or data, counts as loading.
		String sWhere = "task_map <> 0 " + "OR " + "task_data <> 0";
		return getItemsBySelection(sWhere);
	}

	public List<Region> getReadByFilter(String filter){
		String sFilter = String.valueOf(filter).replace("'", "''");
		// Substring match on either name. Quotes are doubled, but % and _ typed in the filter
		// still act as LIKE wildcards.
		String sWhere = "name like '%" + sFilter + "%' OR name_loc like '%" + sFilter + "%'";
		return getItemsBySelection(sWhere);
	}


	/**
	 * Returns null when there is no database, otherwise a list that may be empty; rows whose JSON
	 * fails to parse are skipped.
	 */
	private List<Region> getItemsBySelection(String sWhere) {
		List<Region> items = new ArrayList<>();
		String orderBy = "NAME_LOC ASC";
		
		SQLiteDatabase db = dbHelper.getDB();
		if (db == null) return null;
			
		String json;
		Region item;
		
		// Only the data column is fetched, so it is read at index 0; rows are ordered by localized
		// name.
		Cursor cursor = db.query(DATABASE_TABLE_COMMON, new String[]{"data"}, sWhere, null, null, null, orderBy);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					json = cursor.getString(0);
					try {
						item = new Region(new JSONObject(json));
						items.add(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			
		}
		return items;
	}
	
	/**
	 * очищает базу полностью
	 */
	public void removeAll() {
		try {
			SQLiteDatabase db = dbHelper.getDB();
			if (db == null) return;
			
			String sQuery = "DELETE FROM " + DATABASE_TABLE_COMMON;

			db.execSQL(sQuery);

			// Resets the stored last-load time to 0 together with the wipe.
			SimpleDataWifi.getInstance(ProtoBaseApplication.getContext()).setLastRegionsLoad(0);

		} catch (Exception e) {
			Log.e("Database Exception: " + e.getMessage());
		} 
	}

  /**
   * удаляет регион с заданным id
   */
  private void removeItem(String id) {
    try {
      SQLiteDatabase db = dbHelper.getDB();
      if (db == null) return;

      // SQLite column names are case-insensitive, so ID matches the id column.
      String sQuery = "DELETE FROM " + DATABASE_TABLE_COMMON +
              " WHERE ID='" + String.valueOf(id).replace("'", "''") + "'";

      db.execSQL(sQuery);

      SimpleDataWifi.getInstance(ProtoBaseApplication.getContext()).setLastRegionsLoad(0);

    } catch (Exception e) {
      Log.e("Database Exception: " + e.getMessage());
    }
  }

	/**
	 * Creates the region table and its indexes; any version change, up or down, drops and
	 * recreates everything.
	 */
	private static class myDbHelper extends SDSQLiteOpenHelper {

		private static final String CREATE_TABLE_COMMON = 
				"CREATE TABLE " + DATABASE_TABLE_COMMON + " ("
				+ KEY_ID + " text PRIMARY KEY, "
				+ "parent_id      text, "
				+ "name      text, "
				+ "name_loc  text, "
				+ "data      text, "
				+ "lat_fr    double, "
				+ "lat_to    double, "
				+ "lon_fr    double, "
				+ "lon_to    double, "
				+ "loaded    byte, "
				+ "loading   byte, "
				+ "task_map  int8, "
				+ "task_data int8, "
				+ "timestamp int8 );\n"
				+ "CREATE INDEX " + DATABASE_TABLE_COMMON + "_parent_id_idx ON " + DATABASE_TABLE_COMMON + "(parent_id);\n"
				+ "CREATE INDEX " + DATABASE_TABLE_COMMON + "_task_id_idx ON " + DATABASE_TABLE_COMMON + "(task_map, task_data);\n"
				+ "CREATE INDEX " + DATABASE_TABLE_COMMON + "_name_idx ON " + DATABASE_TABLE_COMMON + "(name);\n"
				+ "CREATE INDEX " + DATABASE_TABLE_COMMON + "_name_loc_idx ON " + DATABASE_TABLE_COMMON + "(name_loc);\n"
				+ "CREATE INDEX " + DATABASE_TABLE_COMMON + "_loading_idx ON " + DATABASE_TABLE_COMMON + "(loaded, loading);\n";
				
		
		private static int nStoreMode = 2;
		
		public myDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,	int version) {
			super(context, name, factory, version, nStoreMode, 100);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			// execSQL runs one statement per call, so the script is split on ";\n". String.split
			// drops the empty piece after the final separator.
			for (String sStatement : CREATE_TABLE_COMMON.split(";\n")) {
				_db.execSQL(sStatement);
			}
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
		 * Dropping the table also drops its indexes, so onCreate can recreate them without name
		 * clashes.
		 */
		public void upgrade(SQLiteDatabase _db){
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
			onCreate(_db);
		}

	}
}
