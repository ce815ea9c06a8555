/*
 * Gives the app one shared read-only view of a prebuilt SQLite file of Wi-Fi spots. getInstance
 * builds the object once; its constructor first copies the bundled asset into the app's databases
 * folder if no file is there yet, then wraps that file in an SQLiteOpenHelper. getReadCursor looks
 * up rows for a tile key of the form zoom:x:y. destroy closes the helper and clears the shared
 * instance, so the next getInstance opens the file again.
 */
package com.ixmeno.wifi.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

// класс взаимодействия с БД.

public class DbGeoCache
{
	private static final String	TAG = "DbGeoCache";

	/**
	 * Shared instance; null until the first getInstance and again after destroy.
	 */
	private static DbGeoCache			oAdapter;

	private final MyDbGeoArcHelper		dbHelper;

	private static final String			DATABASE_NAME = "wifi_spots.db";
	//таблицы
	private static final String			DATABASE_TABLE_COMMON	= "WIFI_SPOTS";
	//поля
	public static final String			KEY_ID = "square";
	//версия базы данных
	private static final int			DATABASE_VERSION		= 1;

	public static DbGeoCache getInstance(Context context)
	{
		if (oAdapter == null)
		{
			// The application context is passed so the helper does not keep an activity alive;
			// open returns the same object, which is stored.
			oAdapter = new DbGeoCache(context.getApplicationContext()).open();
		}
		return oAdapter;
	}

	public static void destroy()
	{
		if (oAdapter != null)
		{
			oAdapter.close();
			oAdapter = null;
		}
	}

	//---создает объект базы данных---
	public DbGeoCache(Context ctx)
	{
		dbHelper = MyDbGeoArcHelper.checkAndCreate(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void close()
	{
		dbHelper.close();
	}

	public Cursor getReadCursor(String sSquare) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db == null) {
			Log.d(TAG, "DB is null");
			return null;
		}

		// The zoom before the first colon picks the column and the whole key is the bound value:
		// for "16:123:456" the filter is square_16 = ? with "16:123:456", and at most 100 rows
		// come back.
		String sQueryWhere = "square_" + sSquare.split(":")[0]  + " = ?";
		return db.query(DATABASE_TABLE_COMMON,
				null, sQueryWhere, new String[] { sSquare }, null, null, null, "100");
	}

	private static class MyDbGeoArcHelper extends SQLiteOpenHelper {

		public static synchronized MyDbGeoArcHelper checkAndCreate(Context context, String name,
												  SQLiteDatabase.CursorFactory factory,
												  int version) {
			// The asset is copied only when no file exists at this path; an existing file is
			// opened as it is, so the helper reads the copied data rather than a new empty
			// database.
			File file = new File(context.getDataDir() + "/databases/" + name);
			if (file.exists() == false) {
				copyFile(context, file.getAbsolutePath());
			}

			return new MyDbGeoArcHelper(context, name, factory, version);
		}

		// copies the prebuilt database from assets to the given path
		private static void copyFile(Context context, String sPath) {
			AssetManager assetManager = context.getAssets();
			String assetName = "spots.sqlite";
			try {
				File oDirs = new File(sPath);
				oDirs.getParentFile().mkdirs();
				try (InputStream inputStream = assetManager.open(assetName);
					 OutputStream outputStream = Files.newOutputStream(Paths.get(sPath))) {
					byte[] buffer = new byte[1024];
					int length = inputStream.read(buffer);
					while(length != -1) {
						outputStream.write(buffer, 0, length);
						length = inputStream.read(buffer);
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "Cannot copy " + assetName, ex);
				// The partial file is removed so the next start finds no file and tries the copy
				// again; the thrown exception stops the helper from being built.
				new File(sPath).delete();
				throw new IllegalStateException("Cannot copy " + assetName, ex);
			}
		}

		private MyDbGeoArcHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version);
		}

		private static final String CREATE_TABLE_COMMON = "create table dummy (" + KEY_ID
				+ " text primary key, spots text );";

		/**
		 * SQLiteOpenHelper calls this when the opened file reports version 0; it adds only a dummy
		 * table and leaves WIFI_SPOTS as copied.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_COMMON);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			upgrade(db);
		}

		/**
		 * Drops and recreates only the dummy table; the spot table is not touched.
		 */
		public void upgrade(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS dummy");
			onCreate(db);
		}
	}

	/**
	 * Does no work; it only lets getInstance chain construction and return the object.
	 */
	public DbGeoCache open() throws SQLiteException
	{
		return this;
	}
}
