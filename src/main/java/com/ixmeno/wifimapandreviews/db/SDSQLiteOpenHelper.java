/*
 * Opens and caches one writable SQLite database, placed in memory, on the device or on the SD card
 * according to a placement mode and the free space found. The constructor checks the card and
 * calls init, which resolves the actual store and directory; open then calls getWritableDatabase,
 * which creates, upgrades or downgrades the schema through the subclass hooks and caches the
 * result. In the SD modes a broadcast receiver watches mount events, updates card availability and
 * calls reopen, which closes, re-resolves placement and reopens. The cached database, the init
 * guard and the card flag are shared by all these paths.
 */
package com.ixmeno.wifimapandreviews.db;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.DateUtils;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.wifimapandreviews.R;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public abstract class SDSQLiteOpenHelper
{
	public final static int DB_STATUS_ONLINE			= 0;
	public final static int DB_STATUS_FREEZED			= 1;

	/**
	 * Requested placement policy passed to the constructor; the two combined modes name the
	 * preferred store first and the fallback second.
	 */
	public final static int DB_MODE_IN_MEMORY			= 0;
	public final static int DB_MODE_ON_SD				= 1;
	public final static int DB_MODE_ON_DEVICE			= 2;
	public final static int DB_MODE_ON_SD_DEVICE		= 3;
	public final static int DB_MODE_ON_DEVICE_SD		= 4;

	/**
	 * Resolved placement chosen by init from the policy and the current free space.
	 */
	public static final int DB_STORE_NONE				= 0;
	public static final int DB_STORE_MEMORY				= 1;
	public static final int DB_STORE_SD					= 2;
	public static final int DB_STORE_DEVICE				= 3;

	private final Context mContext;
	private final String mName;
	private final CursorFactory mFactory;
	private final int mNewVersion;

	private MountStateReceiver oSDreceiver;

	/**
	 * Holds the database handed out by getDB; open stores into it, and closeDB clears it only when
	 * it held an open database.
	 */
	private AtomicReference<SQLiteDatabase> mDatabase = new AtomicReference<SQLiteDatabase>(null);
	/**
	 * Set while getWritableDatabase runs so a recursive open, or a close during opening, throws
	 * instead of working on a half-built database.
	 */
	private boolean mIsInitializing = false;
	/**
	 * Updated by the mount receiver, so canPlaceOnSD refuses the card after any unmount-type
	 * broadcast until a mount broadcast arrives.
	 */
	private boolean mIsCardAvailable = true;
	/**
	 * Directory prefix for the database file; empty means the name is handed to the context as is.
	 */
	private String mDir = "";

	protected boolean	bQuietMode	= true;

	/**
	 * Stays -1 until init has resolved a store.
	 */
	private int mDbPlacement = -1;
	private int mDbPlacementMode;
	private long nTimeDbOfflineAlive = 86400000;		//максимальная давность обновления базы (сутки по умолчанию)
	/**
	 * Maximum database size in megabytes; it also sets the free-space threshold in the placement
	 * checks.
	 */
	private int nMaxSizeOnDevice = 0;

	public int getDBPlacementMode()
	{
		return mDbPlacementMode;
	}

	public int getDBCurrentPlacement()
	{
		return mDbPlacement;
	}

	public int getDBStatus()
	{
		SQLiteDatabase db = mDatabase.get();
		// A missing or closed database both count as frozen, so callers can test this before using
		// getDB.
		return db == null || !db.isOpen() ? DB_STATUS_FREEZED : DB_STATUS_ONLINE;
	}

	public SQLiteDatabase getDB()
	{
		if (!bQuietMode) Log.d("DB = " + toString());
		return mDatabase.get();
	}

	private long getFreeBytes()
	{
		StatFs oStatFs = new StatFs(Environment.getDataDirectory().getPath());

		// The long variants exist only from API 18; the older path casts to long before
		// multiplying so large volumes do not overflow int.
		if (Build.VERSION.SDK_INT >= 18)
		{
			return	oStatFs.getAvailableBlocksLong() * oStatFs.getBlockSizeLong();
		}
		else
		{
			return	(long)oStatFs.getAvailableBlocks() * oStatFs.getBlockSize();
		}
	}

	private boolean canPlaceOnDevice()
	{
		// Free space must exceed twice the size limit: with nMaxSizeOnDevice 50 the threshold is
		// 104857600 bytes. With a limit of 0, any free space passes.
		return	getFreeBytes() > (long)nMaxSizeOnDevice * 2 * 1024 * 1024;
	}

	private boolean canPlaceOnSD()
	{
		boolean bResult = false;
		if (mIsCardAvailable)
		{

			String sExtCardState = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(sExtCardState))
			{
				try
				{
					File oFile = Environment.getExternalStorageDirectory();
					if (oFile.exists() && oFile.isDirectory())
					{
						StatFs oStatFs = new StatFs(oFile.getPath());
						// Uses the same doubled-limit threshold as canPlaceOnDevice, measured on
						// the external storage volume.
						long nSizeSD = (long)oStatFs.getAvailableBlocks() * oStatFs.getBlockSize();
						long maxsize = (long)nMaxSizeOnDevice * 2 * 1024 * 1024;
						bResult = nSizeSD > maxsize;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return bResult;
	}


	/**
	 * @param context to use to open or create the database
	 * @param name of the database file, or null for an in-memory database
	 * @param factory to use for creating cursor objects, or null for default
	 * @param version number of the database (starting at 1); if the database is older,
	 *     {@link #onUpgrade} will be used to upgrade the database; if the database is
	 *     newer, {@link #onDowngrade} will be used to downgrade the database
	 */
	public SDSQLiteOpenHelper(Context context, String name, CursorFactory factory, int version, int dbPlacement, int nMaxSize)
	{
		if (version < 1) throw new IllegalArgumentException("Version must be >= 1, was " + version);

		mContext = context;
		// A null name forces in-memory mode whatever placement was requested.
		mDbPlacementMode = name == null ? DB_MODE_IN_MEMORY : dbPlacement;
		mName = dbPlacement == DB_MODE_IN_MEMORY ? null : name;
		mFactory = factory;
		mNewVersion = version;
		nMaxSizeOnDevice = nMaxSize;

		// Probes the card before init so the first placement decision already reflects the card
		// state.
		mIsCardAvailable = canPlaceOnSD();

		init();
	}

	private String getExternalPath()
	{
		String sResult = "";
		File oFile = Environment.getExternalStorageDirectory();
		if (oFile.exists() && oFile.isDirectory())
		{
			// The database lives under Android/data/<package>/databases on external storage. If
			// the storage root is missing, the empty result makes the file open by its bare name.
			sResult =  oFile + "/Android/data/" + mContext.getPackageName() + "/databases";
			if (!checkCreateDir(sResult))
			{
				//удалим файл, если нужно создать на его месте папку
				String sErr = oFile + "/Android/data/" + mContext.getPackageName();
				// A plain file where the package directory should be blocks mkdirs, so it is
				// removed and creation retried once.
				repairPath(sErr);
				checkCreateDir(sResult);
			}
		}
		return sResult;
	}

	private void repairPath(String sDist)
	{
		File oFile = new File(sDist);
		if (oFile.exists())
		{
			if (!oFile.isDirectory())
			{
				if (!bQuietMode) Log.d("УДАЛЯЮ ФАЙЛ " + sDist + " Т.К. ДОЛЖНА бЫТЬ ДИРЕКТОРИЯ");
				oFile.delete();	//на месте файла нужно создать директорию
			}
		}
	}

	private boolean checkCreateDir(String sDir)
	{
		File oFile = new File(sDir);
		// mkdirs builds any missing parents; the result reports whether a directory really exists
		// afterwards, not whether creation succeeded.
		if (!(oFile.exists() && oFile.isDirectory()))
		{
			oFile.mkdirs();
			oFile.mkdir();
		};
		return oFile.isDirectory();
	}

	/**
	 * Return the name of the SQLite database being opened, as given to
	 * the constructor.
	 */
	public String getDatabaseName()
	{
		return mName;
	}


	public String toString()
	{
		super.toString();
		String sResult = "";
		sResult += "Name=" + mDir + (mDir.length() == 0 ? "" : "/") + mName;
		sResult += ",DbPlacementMode=" + mDbPlacementMode;
		sResult += ",mDbPlacement=" + mDbPlacement;
		sResult += ",IsCardAvailable=" + mIsCardAvailable;
		return sResult;
	}

	/**
	 * Create and/or open a database that will be used for reading and writing.
	 * If the database file cannot be opened, a warning dialog is shown
	 * and null is returned.
	 *
	 * @return a read/write database object, or null if it could not be opened
	 */
	private SQLiteDatabase getWritableDatabase()
	{
		// An open writable cached database is returned as is; a closed one is dropped so a fresh
		// one is opened below.
		SQLiteDatabase db = mDatabase.get();
		if (db != null)
			if (db.isOpen())
			{
				if (!db.isReadOnly()) return db; // The database is already opened for business
			}
			else mDatabase.set(null);

		if (mIsInitializing) throw new IllegalStateException("getWritableDatabase called recursively");

		try {
			mIsInitializing = true;
			if (mName == null) db = SQLiteDatabase.create(null);
			else
			{
				String sName = mDir + (mDir.length() == 0 ? "" : "/") + mName;
				try
				{
					// On failure a warning dialog is attempted; showing it can itself fail, for
					// example with a non-activity context, so that error is only printed and null
					// is returned.
					db = mContext.openOrCreateDatabase(sName, 0, mFactory);
				} catch (Exception e)
				{
					e.printStackTrace();
					try
					{
						new AlertDialog.Builder(mContext)
						.setTitle(mContext.getString(R.string.warning_sd_error_title))
						.setMessage(mContext.getString(R.string.warning_sd_error))
						.setPositiveButton(mContext.getString(android.R.string.ok), null)
						.show();
					} catch (Exception e2)
					{
						e2.printStackTrace();
					}
					mIsInitializing = false;
					if (db != null) db.close();
					return null;
				}

				String	sPath = db.getPath() + "/" + mName;

				if (nTimeDbOfflineAlive >= DateUtils.MINUTE_IN_MILLIS)
				{
					if (Dates.getTimeNow() - nTimeDbOfflineAlive < (new File(sPath).lastModified()))
					{
						if (!bQuietMode) Log.v("Database " + sName + " is too old. Deleting it.");
						db.close();
						new File(sPath).delete();
						db = mContext.openOrCreateDatabase(sName, 0, mFactory);
					}
				}
			}     

			// Schema changes run in one transaction with setVersion, so a failing hook leaves the
			// stored version unchanged. For example, stored version 2 and requested 3 calls
			// onUpgrade(db, 2, 3), while 0 means a new file and calls onCreate.
			int version = db.getVersion();
			if (version != mNewVersion)
			{
				db.beginTransaction();
				try
				{
					if (version == 0)
					{
						onCreate(db);
					} else
					{
						if (version > mNewVersion) onDowngrade(db, version, mNewVersion);
						else onUpgrade(db, version, mNewVersion);
					}
					db.setVersion(mNewVersion);
					db.setTransactionSuccessful();
				} finally
				{
					db.endTransaction();
				}
			}

			onOpen(db);
		} catch (Throwable e)
		{
			mIsInitializing = false;
			if (db != null) db.close();
			throw e;
		}

		mIsInitializing = false;
		// the previously cached database is replaced by the new one
		if (mDatabase.get() != null)
			try { mDatabase.get().close();} catch (Exception e) {}
		return db;
	}

	public void open()
	{
		SQLiteDatabase db = getWritableDatabase();
		// A limit of 0 leaves SQLite's default maximum size; otherwise megabytes are converted to
		// bytes.
		if (db != null && nMaxSizeOnDevice > 0)
		{
			db.setMaximumSize(nMaxSizeOnDevice * 1024 * 1024);
		}

		mDatabase.set(db);
	}

	public synchronized void reopen()
	{
		// Placement is resolved again between close and open, so a mount change can move the
		// database between the card and the device.
		closeDB();
		init();
		open();
	}

	public synchronized void init()
	{
		switch (mDbPlacementMode)
		{
		case DB_MODE_ON_SD_DEVICE:
			// Card first: for example, with no card mounted but enough device space, the store
			// becomes DEVICE and the directory stays empty.
			boolean isSD = canPlaceOnSD();
			boolean isDevice = canPlaceOnDevice();

			if (isSD) mDbPlacement = DB_STORE_SD;
			else if (isDevice) mDbPlacement = DB_STORE_DEVICE;
			else mDbPlacement = DB_STORE_NONE;

			mDir = mDbPlacement == DB_STORE_SD ? getExternalPath(): "";
			if (oSDreceiver == null) oSDreceiver = new MountStateReceiver();
			if (!oSDreceiver.registered) oSDreceiver.register(mContext);
			break;

		case DB_MODE_IN_MEMORY:
			mDbPlacement = DB_STORE_MEMORY;
			break;

		case DB_MODE_ON_DEVICE:
			mDbPlacement = DB_STORE_DEVICE;
			break;

		case DB_MODE_ON_SD:
			mDbPlacement = DB_STORE_SD;
			if (canPlaceOnSD()) mDbPlacement = DB_STORE_SD; else mDbPlacement = DB_STORE_NONE;
			mDir = mDbPlacement == DB_STORE_SD ? getExternalPath(): "";
			if (oSDreceiver == null) oSDreceiver = new MountStateReceiver();
			if (!oSDreceiver.registered) oSDreceiver.register(mContext);
			break;

		case DB_MODE_ON_DEVICE_SD:
			// Device first: the card is used only when the device lacks space and the card has
			// enough.
			if (canPlaceOnDevice() || !canPlaceOnSD()) mDbPlacement = DB_STORE_DEVICE;
			else mDbPlacement = DB_STORE_SD;
			mDir = mDbPlacement == DB_STORE_SD ? getExternalPath(): "";
			break;
		}
	}

	public synchronized void close()
	{
		closeDB();
		if (oSDreceiver != null)
		{
			try
			{
				oSDreceiver.unregister(mContext);
			} catch (Exception e)
			{
				if (!bQuietMode) Log.e(e.getMessage());
			}
		}
	}
	/*
     * Closes the database.
     */
	private void closeDB()
	{
		// Closing while getWritableDatabase is running would discard the database it is building,
		// so it is refused.
		if (mIsInitializing) throw new IllegalStateException("Closed during initialization");
		SQLiteDatabase db = mDatabase.get();
		if (db != null && db.isOpen())
		{
			db.close();
			mDatabase.set(null);
		}    	
	}


	private class MountStateReceiver extends BroadcastReceiver
	{
		private boolean registered = false;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (!bQuietMode) Log.d("SD card announcement: " + intent.getAction());
			// Only a mount broadcast marks the card available; eject, removal and bad removal all
			// mark it unavailable before reopening.
			if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) mIsCardAvailable = true;
			else mIsCardAvailable = false;

			reopen();
		}

		public void register(Context context)
		{
			// Unregistering first keeps the receiver from being registered twice with the context.
			if (registered) context.unregisterReceiver(this);
			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			intentFilter.addDataScheme("file");
			context.registerReceiver(this, intentFilter);
			registered = true;
		}

		public void unregister(Context context)
		{
			if (registered) context.unregisterReceiver(this);
		}

	}

	abstract public void onCreate(SQLiteDatabase db);

	abstract public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public void onOpen(SQLiteDatabase db) {}

	// downgrades are not supported
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// The default refuses any version decrease; inside getWritableDatabase this rolls back the
		// transaction and closes the database.
		throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
	}
}
