/*
 * Downloads offline region maps and review data through the Android DownloadManager, then turns
 * the finished files into installed map and data files while keeping each region's progress in the
 * regions database. requestRegion enqueues up to two downloads per region and stores their task
 * ids. When the system broadcasts DOWNLOAD_COMPLETE, onReceive hands the id to the singleton,
 * which finds the region by task id on a three-thread pool and either copies and validates the map
 * or unpacks the data archive. Overall progress runs 0 to 50 while downloading, set by the polling
 * loop in doWatching, and 50 to 100 while processing. Most record changes are read, modified and
 * saved under regionChangingFlag and then pushed to the registered listeners. stopRegion cancels
 * the downloads and puts the region on a stop list that the processing steps check between stages.
 */
package com.ixmeno.wifimapandreviews.offlining;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LongSparseArray;

import com.ixmeno.lib.exchange.common.CompatUtils;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Files;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.Servers;
import com.ixmeno.lib.exchange.common.UICommander;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.WifiApplication;
import com.ixmeno.wifimapandreviews.db.DbGeoArchiveCache;
import com.ixmeno.wifimapandreviews.db.DbRegions;
import com.ixmeno.wifimapandreviews.model.Region;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.reader.MapFile;

/**
 *  класс получения регионов и их карт
 *  listener DOWNLOAD_COMPLETE - обрабатывать файл
 */

public class RegionsDownloader extends BroadcastReceiver
{
	private final static boolean	DEBUG			= false;

	/**
	 * Base address used when the debug server is off; getSrvBaseUrl appends VERSION_PREFIX to it
	 * but not to the debug address.
	 */
	private final static String		SRV_BASE		= "https://offline-maps.example";
	private final static String		SRV_BASE_DEBUG	= "http://203.0.113.10";
	/**
	 * Basic authentication credentials; requestRegion adds an Authorization header only when both
	 * are non-empty.
	 */
	private final static String		SRV_LOGIN		= "";
	private final static String		SRV_PASS		= "";
    public  final static String     VERSION_PREFIX  = "/offline/v001";

	private final Object					regionChangingFlag				= new Object();		//этот флаг защищает операции изменения записей БД регионов. не используется при просто чтении записи
	/**
	 * The list is synchronized, but fireItemUpdate still locks it while iterating, because the
	 * synchronized wrapper does not guard iterators.
	 */
	private final List<WatchingListener>	listeners						= Collections.synchronizedList(new ArrayList<WatchingListener>());

	/**
	 * Set by startWatching and cleared by stopWatching; doWatching reschedules itself only while
	 * it is true.
	 */
	private boolean 	watching			= false;							//признак отслеживания списка скачиваемых регионов
	/**
	 * Region ids are added by stopRegion and removed only by requestRegion. The copy and unpack
	 * code checks this list between steps, so a cancelled region is reset to empty instead of
	 * being marked processed.
	 */
	private List<String> stopList 			= Collections.synchronizedList(new ArrayList<String>()); //список регионов на остановку

	/**
	 * Null in instances the system creates through the no-argument constructor; only the singleton
	 * uses these three fields.
	 */
	private final DownloadManager 	downloadManager;
	/**
	 * Three worker threads run completion handling, removal and stop requests asynchronously from
	 * their callers.
	 */
	private final ExecutorService 	executor;
	private final DbRegions db;
	private static RegionsDownloader self;
	/**
	 * Static and not persisted; it picks the base URL used for relative region URLs.
	 */
	private static boolean useDebugServer;

	/**
	 * Возвращает singleton <code>RegionsDownloader<code/>.
	 */
	public static RegionsDownloader getInstance() {
		// Creates the instance lazily with the application context on first use; later calls
		// return the same object.
		if (self == null) {
			self = new RegionsDownloader(WifiApplication.getContext());
		};
		return self;
	}

	/**
	 * A BroadcastReceiver needs a public no-argument constructor so the system can create it. Such
	 * an instance only hands DOWNLOAD_COMPLETE on to the singleton, so it opens nothing itself (the
	 * system may create it before the application has set its context).
	 */
	public RegionsDownloader()
	{
		this(null);
	}

	private RegionsDownloader(Context context)
	{
		// A null context leaves the manager, the pool and the database null, which is the case for
		// the receiver the system creates.
		downloadManager = context == null ? null : (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

		executor 	= context == null ? null : Executors.newFixedThreadPool(3);
		db 			= context == null ? null : DbRegions.getInstance(context);
	}

	public static void switchDebugSrv(boolean useDebug) {
		// Region records are wiped before the switch, so nothing fetched from one server stays
		// listed after moving to the other.
		DbRegions.getInstance(WifiApplication.getContext()).removeAll();
		useDebugServer = useDebug;
	}

	public static boolean isDebugSrv() {
		return  useDebugServer;
	}

	private String getSrvBaseUrl() {
		// Example: a relative map URL "/x.map" becomes SRV_BASE + "/offline/v001/x.map" normally,
		// or the debug address + "/x.map" in debug mode.
		return useDebugServer ? SRV_BASE_DEBUG : SRV_BASE + VERSION_PREFIX;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The id is -1 if the broadcast carries no download id extra.
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		// Delegates to the singleton because this receiver instance may have no manager, pool or
		// database of its own.
		RegionsDownloader.getInstance().checkDownloadTask(downloadId);
	}

	//для проверки, нет ли файла, скачанного данной загрузкой
	private void checkDownloadTask(long downloadId)
	{
		// Runs on the pool so the DownloadManager query and the file processing stay off the
		// broadcast thread.
		executor.execute(() -> {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);

			Cursor c = downloadManager.query(query);

			// A download id the manager no longer knows gives an empty cursor, and nothing is
			// done.
			if (c.moveToFirst())
			{
				Status status = checkStatus(c);

				Region region = db.getItemByTask(downloadId);
				if (region != null)
				{
					String regionId = region.getId();

					//записываем инфу
					if (status.getState() == Region.States.ST_DOWNLOADED)
					{
						// A region owns two downloads; the finished id decides whether the map or
						// the data archive is processed.
						if (status.id == region.getDownloadTaskIdMap())
						{
							startFileMapCheckAndCooking(regionId, status.filename);
						} else if (status.id == region.getDownloadTaskIdData())
						{
							startFileDataUnpackAndParsing(regionId, status.filename);
						}
					} else
					{
						// Other states, such as running or paused, are left to doWatching.
						if (status.getState() == Region.States.ST_FAILED)
						{
							if (status.id == region.getDownloadTaskIdMap())
							{
								writeUpdateMapError(regionId, status.getReasonText());
							} else if (status.id == region.getDownloadTaskIdData())
							{
								writeUpdateDataError(regionId, status.getReasonText());
							}
						}
					}

				}
			}
			c.close();
		});
	}

	/**
	 * Reads the update bundle once and hands the same id and bundle to each listener.
	 */
	private void fireItemUpdate(Region region)
	{
		// Early exit; the size is read without holding the list lock.
		if (listeners.size() > 0)
		{
			synchronized (listeners)
			{
				String			regionId	= region.getId();
				Bundle			state		= region.getUpdateState();

				for (WatchingListener listener : listeners) {
					listener.onItemUpdate(regionId, state);
				}
			}
		}
	}

	/**
	 * Copies a finished map download into the permanent maps folder, checks that it opens as a map
	 * file, then marks the map part processed or failed. It is called on a pool thread from
	 * checkDownloadTask.
	 */
	private void startFileMapCheckAndCooking(String regionId, String filename)
	{
		Region region;
		boolean notifyLoaded = false;

		synchronized (regionChangingFlag) {
			region = db.getItemById(regionId);

			// A stop requested after the download finished resets the map part to empty instead of
			// starting the copy.
			if (stopList.contains(regionId)) {
				region.setDownloadStatusMap(Region.States.ST_EMPTY, 0);
			} else {
				// 50 marks the end of the download half of the scale; copying fills 50 to 100.
				region.setDownloadStatusMap(Region.States.ST_PROCESSING, 50);
			}
			db.saveItem(region);	//сохранить прогресс копирования
		}

		fireItemUpdate(region);

		if (stopList.contains(regionId)) {
			return;
		}

		// The destination name comes from the map URL through Files.extractFileName; removeRegion
		// builds the same path to delete it.
		String path = Files.extractFileName(region.getUrlMap());
		String dirMapsPath = WifiApplication.getContext().getExternalFilesDir(null) + "/maps";
		File fileMaps = new File(dirMapsPath);
		if (!fileMaps.exists() || !fileMaps.isDirectory()) {
			fileMaps.mkdirs();
		}
		String fileToPath = dirMapsPath + "/" + path;
		String fileFromPath = filename;

		try {
			// The error callback does nothing here. A failed copy only shows up below, as a
			// missing or unreadable destination file.
			Files.copyFile(fileFromPath, fileToPath, new Files.OnStatus() {
				@Override
				public void onError(String errorText) {}
				@Override
				public void onFinish() {}

				@Override
				public void onProgress(long current, long total) {
					Region region2;
					synchronized (regionChangingFlag) {
						region2 = db.getItemById(regionId);
						region2.setDownloadTaskIdMap(0);
						// Example: 25 of 100 bytes copied gives 50 + 50 * 0.25 = 62.5, stored as
						// 62. The stored map task id is zeroed here, while the local region keeps
						// it.
						region2.setDownloadStatusMap(Region.States.ST_PROCESSING, (int) (50 + 50 * (float) current / total));
						db.saveItem(region2);	//сохранить прогресс копирования
					}
					fireItemUpdate(region2);
				}

				@Override
				public void onStart() {}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		File fileTo = new File(fileToPath);
		boolean exists = fileTo.exists();
		boolean cookingSuccess = false;

		// Uses the id from the record read before copying, because onProgress clears the stored
		// id; this drops the finished download from the manager.
		removeRequest(region.getDownloadTaskIdMap());

		// The temporary download is deleted whether or not the copy worked.
		File fileMap = new File(filename);
		if (fileMap.exists()) {
			fileMap.delete();
		}

		if (exists) {
			//проверяем, что файл карты читается
			try {
				// Reading the header's bounding box is the readability check; any exception leaves
				// cookingSuccess false.
				MapFile mf = new MapFile(fileTo);
				try {
					BoundingBox bbox = mf.getMapFileInfo().boundingBox;
					cookingSuccess = true;
				} finally {
					mf.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A stop wins over success: a region stopped during the copy ends empty even if its map
		// file is valid.
		if (stopList.contains(regionId)) {
			synchronized (regionChangingFlag) {
				region = db.getItemById(regionId);
				region.setDownloadStatusMap(Region.States.ST_EMPTY, 0);
				db.saveItem(region);
			}
			fireItemUpdate(region);
		} else if (cookingSuccess) {
			//сохраняем запись
			boolean needUpdate;
			synchronized (regionChangingFlag) {
				region = db.getItemById(region.getId());
				// Computed before the status change: a region that was already loaded and whose
				// next update time has passed gets the updated notification after saving.
				needUpdate = region.isLoaded() && region.getUpdateNextTS() < Dates.getTimeNow();
				region.setDownloadTaskIdMap(0);
				// The boolean returned by setDownloadStatusMap decides whether the
				// fully-downloaded steps run.
				notifyLoaded = region.setDownloadStatusMap(Region.States.ST_PROCESSED, 100);
				db.saveItem(region);
			}
			fireItemUpdate(region);
			if (needUpdate) {
				RegionsUpdateAlarmReceiver.createUpdatedNotification(region);
			}
			if (notifyLoaded) {
				onFullyDownloadRegion(region);
			}
		} else {
			// A map that is neither stopped nor readable is recorded as a copy failure, which also
			// broadcasts the failed intent.
			writeUpdateMapError(regionId, CompatUtils.getString(R.string.offline_update_fail_copying));
		}
	}

	/**
	 * Announces the loaded region, schedules auto-update, asks the download notification to close
	 * with success, then logs and reports the seconds since getLoadStartTS. Example: a load
	 * started 90000 ms ago gives 90 sec.
	 */
	private void onFullyDownloadRegion(Region region) {
		// регион загружен полностью
		// посылаем локальный бродкаст о загрузке
		WifiApplication.sendLocalBroadcast(region.getIntentToNotifyLoaded());

		// ставим работу автообновления
		RegionsUpdateAlarmReceiver.scheduleUpdate(region);

		// Посылаем интент для завершения нотификации загрузки
		Intent intent = new Intent("com.ixmeno.cards.offline.hide_dwnlg");
		intent.putExtra("region_id", region.getId());
		intent.putExtra("delayed", true);
		intent.putExtra("notify_success", true);
		WifiApplication.sendLocalBroadcast(intent);
		Log.i("region load started: " + Dates.getDateTimeString(region.getLoadStartTS()) + ". past from start: " + ((Dates.getTimeNow() - region.getLoadStartTS()) / 1000) + "sec");
		EventCollector.createGAEvent("offline", "load_finish", "region_" + region.getId(), (Dates.getTimeNow() - region.getLoadStartTS()) / 1000);
	}


	/**
	 * Unpacks the finished data archive into mapdata and marks the data part processed, following
	 * the same stop and status steps as the map path; it runs on a pool thread.
	 */
	private void startFileDataUnpackAndParsing(String regionId, String filename)
	{
		Region region;
		synchronized (regionChangingFlag) {
			region = db.getItemById(regionId);

			if (stopList.contains(regionId)) {
				region.setDownloadStatusData(Region.States.ST_EMPTY, 0);
			} else {
				region.setDownloadStatusData(Region.States.ST_PROCESSING, 50);
			}
			db.saveItem(region);
		}

		fireItemUpdate(region);

		if (stopList.contains(regionId)) {
			return;
		}

		ZipInputStream zis = null;
		try {
			// The first pass only counts entries, so progress can be a share of the total. The
			// stream is then reopened because ZipInputStream cannot rewind.
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(filename)));
			ZipEntry ze;
			int totalFiles = 0;
			int doneFiles = 0;
			while ((ze = zis.getNextEntry()) != null) {
				++totalFiles;
			}
			zis.close();
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(filename)));

			DbGeoArchiveCache.getInstance(WifiApplication.getContext());

			while ((ze = zis.getNextEntry()) != null) {
				++doneFiles;
				String name = ze.getName();
				ze.getSize();
				if (stopList.contains(regionId)) {
					break;
				}
				// Only entries named "map" and "reviews" are extracted; any other entry just
				// advances the progress.
				if (name.equals("map") || name.equals("reviews")) {
					//переносим из ZIP (tmp) в mapdata
					String path2 = Files.extractFileName(region.getUrlMap());
					String dirMapDataPath = WifiApplication.getContext().getExternalFilesDir(null) + "/mapdata";
					File fileMapdata = new File(dirMapDataPath);
					if (!fileMapdata.exists() || !fileMapdata.isDirectory()) {
						fileMapdata.mkdirs();
					}
					String fileToPath2 = dirMapDataPath + "/" + path2 + "_" + (name.equals("map") ? "map" : "reviews");

					FileOutputStream fos = new FileOutputStream(fileToPath2);
					try {
						byte[] buffer = new byte[1024];
						int len = 0;
						// Reads until the end of the current entry, because ZipInputStream returns
						// -1 at each entry boundary.
						while ((len = zis.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
					} finally {
						fos.close();
					}
					zis.closeEntry();
				}
				if (stopList.contains(regionId)) {
					break;
				}
				synchronized (regionChangingFlag) {
					region = db.getItemById(regionId);
					// Integer arithmetic. Example with 3 entries, after the first: 1 * 100 / 3 =
					// 33, then / 2 = 16, so progress is 66; after the last it is 50 + 50 = 100.
					region.setDownloadStatusData(Region.States.ST_PROCESSING, 50 + doneFiles * 100 / totalFiles / 2);
					db.saveItem(region);	//сохранить прогресс копирования
				}
				fireItemUpdate(region);
			}
			zis.close();

			// Removes the finished download from the manager, then deletes the temporary archive.
			removeRequest(region.getDownloadTaskIdData());

			File fileMap = new File(filename);
			if (fileMap.exists()) {
				fileMap.delete();
			}

			if (!stopList.contains(regionId)) {
				//сохраняем запись
				boolean needUpdate;
				boolean notifyLoaded = false;

				synchronized (regionChangingFlag) {
					region = db.getItemById(regionId);
					needUpdate = region.isLoaded() && region.getUpdateNextTS() < Dates.getTimeNow();
					region.setDownloadTaskIdData(0);
					notifyLoaded = region.setDownloadStatusData(Region.States.ST_PROCESSED, 100);
					db.saveItem(region);

				}
				fireItemUpdate(region);
				if (needUpdate) {
					RegionsUpdateAlarmReceiver.createUpdatedNotification(region);
				}
				if (notifyLoaded) {
					onFullyDownloadRegion(region);
				}
			} else {
				synchronized (regionChangingFlag) {
					region = db.getItemById(regionId);
					region.setDownloadStatusData(Region.States.ST_EMPTY, 0);
					db.saveItem(region);
				}
				fireItemUpdate(region);
			}
		} catch (IOException e) {
			e.printStackTrace();
			writeUpdateDataError(regionId, CompatUtils.getString(R.string.offline_update_fail_copying));

			// посылаем интент для отключения нотификации загрузки
			Intent intent = new Intent("com.ixmeno.cards.offline.hide_dwnlg");
			intent.putExtra("region_id", regionId);
			intent.putExtra("delayed", true);
			intent.putExtra("notify_success", false);
			WifiApplication.sendLocalBroadcast(intent);
		} finally {
			// Closes a stream left open when an exception skipped the normal close.
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	//изменяет запись в БД, устанавливая ошибку обновления
	private void writeUpdateMapError(String regionId, String error)
	{
		// Keeps the progress reached so far, clears the map task id and stores the error message
		// in the record.
		Region region;
		synchronized (regionChangingFlag)
		{
			region = db.getItemById(regionId);
			{
				region.setDownloadTaskIdMap(0);
				region.setDownloadStatusMap(Region.States.ST_FAILED, region.getStatusMapProgress());
				region.setDownloadMapError(error);
				db.saveItem(region);
			}
		}
		fireItemUpdate(region);
		// Listeners are told first, then the region's failed intent is broadcast locally.
		WifiApplication.sendLocalBroadcast(region.getIntentToNotifyFailed());
	}

	//изменяет запись в БД, устанавливая ошибку обновления
	private void writeUpdateDataError(String regionId, String error)
	{
		Region region;
		synchronized (regionChangingFlag)
		{
			region = db.getItemById(regionId);
			{
				region.setDownloadTaskIdData(0);
				region.setDownloadStatusData(Region.States.ST_FAILED, region.getStatusDataProgress());
				region.setDownloadDataError(error);
				db.saveItem(region);
			}
		}
		fireItemUpdate(region);
		WifiApplication.sendLocalBroadcast(region.getIntentToNotifyFailed());
	}

	private void removeRequest(long downloadTaskId)
	{
		// DownloadManager.remove cancels the download if it is still running and deletes its file.
		downloadManager.remove(downloadTaskId);
	}

	private Status checkStatus(Cursor cursor)
	{
		// Reads one cursor row into a Status: the id, the region state mapped from the manager's
		// status code, the reason, the local file path and a percent.
		Status result = new Status();
		result.id 			= cursor.getLong(	cursor.getColumnIndex(DownloadManager.COLUMN_ID));
		result.status 		= Region.States.getByDownloaderState(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
		result.reason 		= cursor.getInt(	cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
		result.filename 	= cursor.getString(	cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

		if (result.filename != null) {
			// The manager reports a file URI; stripping the scheme leaves a plain path for File
			// and FileInputStream.
			result.filename = result.filename.replace("file://", "");
		}

		int idxTotal	= cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
		int idxCurrent	= cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

		// total holds the bytes downloaded so far and current holds the total size, so progress is
		// downloaded * 100 / size. Example: 30 of 120 bytes gives 25. A size of zero or less
		// leaves progress unset.
		int total 		= cursor.getInt(idxTotal);
		int current 	= cursor.getInt(idxCurrent);

		if (current > 0) {
			result.progress = (int) (total * 100f / current);
		}

		return result;
	}

	/**
	 * Enqueues the map download, plus a data download when the region has a data URL, and stores
	 * each task id with a scheduled state. The completion broadcast then drives processing.
	 */
	void requestRegion(final Region region, boolean grantRoaming, String startedFrom) {
		final String regionId = region.getId();
		// Clears an earlier stop so the processing steps for this new download are not cut short.
		stopList.remove(regionId);

		EventCollector.createGAEvent("offline", "load_start_from_" + startedFrom, "region_" + regionId, 1L);

		//отобразить уведомление
		Intent intentDownloadNote = new Intent("com.ixmeno.cards.offline.show_dwnlg");
		intentDownloadNote.putExtra("region_id", regionId);
		intentDownloadNote.putExtra("region", region.getJson().toString());
		WifiApplication.sendLocalBroadcast(intentDownloadNote);

		//формируем задачу для карт
		String map = region.getUrlMap();

		// Relative URLs are resolved against the current server base.
		if (!map.startsWith("http")) {
			map = getSrvBaseUrl() + map;
		}
		Uri downloadUri = Uri.parse(Servers.local(map));

		DownloadManager.Request request = new DownloadManager.Request(downloadUri);

		// Without roaming permission the download is limited to Wi-Fi; with it, mobile networks
		// and roaming are allowed too.
		if (grantRoaming) {
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		} else {
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		}
		request.setAllowedOverRoaming(grantRoaming);
		request.setTitle(CompatUtils.getString(R.string.offline_download_title));
		request.setDescription(CompatUtils.getString(R.string.offline_download_title) + ".\n" + region.getNameLoc());
		request.setVisibleInDownloadsUi(true);
		try {
			// The temporary file is tmp/<id>.map under the app's external files dir; removeRegion
			// deletes the same path.
			request.setDestinationInExternalFilesDir(WifiApplication.getContext(), "tmp", regionId + ".map");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!TextUtils.isEmpty(SRV_LOGIN) && !TextUtils.isEmpty(SRV_PASS))
		{
			try {
				request.addRequestHeader("Authorization", "Basic " + Base64.encodeToString((SRV_LOGIN + ":" + SRV_PASS).getBytes("UTF-8"), Base64.NO_WRAP));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		long downloadTaskId = downloadManager.enqueue(request);

		//сохраняем запись
		Region region2;
		synchronized (regionChangingFlag)
		{
			region2 = db.getItemById(regionId);
			// The start time recorded here is used for the elapsed seconds in
			// onFullyDownloadRegion and stopRegion.
			region2.setLoadStartTS(Dates.getTimeNow());
			region2.setDownloadTaskIdMap(downloadTaskId);
			region2.setDownloadStatusMap(Region.States.ST_SCHEDULED, 0);
			db.saveItem(region2);
		}

		fireItemUpdate(region2);

		String data = region2.getUrlData();
		// Regions without a data URL download only the map.
		if (TextUtils.isEmpty(data))
		{
			return;
		}

		if (!data.startsWith("http")) {
			data = getSrvBaseUrl() + data;
		}
		downloadUri = Uri.parse(Servers.local(data));
		request = new DownloadManager.Request(downloadUri);

		if (grantRoaming) {
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		} else {
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		}
		request.setAllowedOverRoaming(grantRoaming);
		request.setTitle(CompatUtils.getString(R.string.offline_download_title));
		request.setDescription(CompatUtils.getString(R.string.offline_download_title) + ".\n" + region2.getName());
		request.setVisibleInDownloadsUi(true);
		request.setDestinationInExternalFilesDir(WifiApplication.getContext(), "tmp", regionId + ".data.zip");
		if (!TextUtils.isEmpty(SRV_LOGIN) && !TextUtils.isEmpty(SRV_PASS))
		{
			try {
				request.addRequestHeader("Authorization", "Basic " + Base64.encodeToString((SRV_LOGIN + ":" + SRV_PASS).getBytes("UTF-8"), Base64.NO_WRAP));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		downloadTaskId = downloadManager.enqueue(request);

		//сохраняем запись
		synchronized (regionChangingFlag)
		{
			region2 = db.getItemById(regionId);
			region2.setDownloadTaskIdData(downloadTaskId);
			region2.setDownloadStatusData(Region.States.ST_SCHEDULED, 0);
			db.saveItem(region2);
		}

		fireItemUpdate(region2);
	}

	/**
	 * The flag keeps a second polling loop from starting while one is running.
	 */
	void startWatching() {
		if (!watching)
		{
			watching = true;
			UICommander.execute(() -> doWatching());
		}
	}

	/**
	 * Polls the manager for regions still loading and copies each download's state and half its
	 * percent into the record. It reschedules itself every 3000 ms while any region had a task to
	 * poll, and stops otherwise.
	 */
	private void doWatching()
	{
		if (watching)
		{
			List<Region> regions = db.getReadLoading();
			if (regions != null && regions.size() > 0)
			{
				DownloadManager.Query queryDownloads = new DownloadManager.Query();
				boolean needRequery = false;
				long[] taskIds = {0, 0};
				for (Region region : regions)
				{
					boolean needThis = false;
					// Parts already in processing are skipped, because the copy or unpack code
					// owns their state.
					if (region.getDownloadTaskIdData() != 0 && region.getStatusData() != Region.States.ST_PROCESSING)
					{
						needThis = true;
						taskIds[0] = region.getDownloadTaskIdData();
					}

					if (region.getDownloadTaskIdMap() != 0 && region.getStatusMap() != Region.States.ST_PROCESSING)
					{
						needThis = true;
						taskIds[1] = region.getDownloadTaskIdMap();
					}

					if (!needThis)
					{
						continue;
					}

					// A snapshot of the record before the status is applied, compared below to
					// detect saves made in between.
					String before = region.toString();
					queryDownloads.setFilterById(taskIds);
					Cursor cursor = downloadManager.query(queryDownloads);
					if (cursor.moveToFirst())
					{
						do
						{
							Status status = checkStatus(cursor);
							if (status.id == region.getDownloadTaskIdMap())
							{
								// Halved because downloading covers 0 to 50 of the overall scale;
								// for example, 80 percent downloaded shows as 40.
								region.setDownloadStatusMap(status.status, status.progress / 2);
							} else if (status.id == region.getDownloadTaskIdData())
							{
								region.setDownloadStatusData(status.status, status.progress / 2);
							}
						} while (cursor.moveToNext());
					}
					cursor.close();

					// Any polled region keeps the loop going, even if its save is skipped.
					needRequery = true;
					synchronized (regionChangingFlag)
					{
						// Copying or unpacking may have saved the record since the list was read;
						// their state then wins and this region waits for the next round.
						if (!TextUtils.equals(before, String.valueOf(db.getItemById(region.getId()))))
							continue;
						db.saveItem(region);
					}
					fireItemUpdate(region);
				}
				if (needRequery)
				{
					UICommander.execute(() -> doWatching(), 3000L);
				}
				else
				{
					stopWatching();
				}
			}
			else
			{
				stopWatching();
			}
		}
	}

	void stopWatching()
	{
		// Only clears the flag; a pending doWatching run sees it and ends without rescheduling.
		watching = false;
	}

	/**
	 * Listener for record changes; onItemUpdate receives the region id and the bundle from
	 * getUpdateState.
	 */
	public interface WatchingListener
	{
		void onGetStatus(LongSparseArray<Status> states);
		void onItemUpdate(String itemId, Bundle state);
	}

	/**
	 * On the pool, resets both parts to empty, clears the loaded state, deletes the installed map,
	 * the temporary downloads and the mapdata files, and clears the region from the archive cache
	 * before notifying listeners. One intent carrying region_id is broadcast as item_remove before
	 * the work and as item_removed after it.
	 */
	public void removeRegion(final String regionId) {
		executor.execute(() -> {
			Context context = WifiApplication.getContext();
			//отправить бродкаст об удалении
			Intent intent = new Intent("com.ixmeno.regions.item_remove");
			intent.putExtra("region_id", regionId);
			WifiApplication.sendLocalBroadcast(intent);

			Region region = db.getItemById(regionId);

			region.setDownloadStatusMap(Region.States.ST_EMPTY, 0);
			region.setDownloadStatusData(Region.States.ST_EMPTY, 0);
			region.clearLoaded();
			db.saveItem(region);

			EventCollector.createGAEvent("offline", "remove", "region_" + regionId, 0L);

			//удаляем файлы

			//maps
			String path = Files.extractFileName(region.getUrlMap());
			// These paths mirror those written by requestRegion, startFileMapCheckAndCooking and
			// startFileDataUnpackAndParsing.
			String dirWorkPath = context.getExternalFilesDir(null) + "/maps";
			String fileToPath = dirWorkPath + "/" + path;
			File fileTo = new File(fileToPath);
			if (fileTo.exists()) {
				fileTo.delete();
			}

			//tmp
			String dirTmpPath = context.getExternalFilesDir(null) + "/tmp";
			String fileFromPath = dirTmpPath + "/" + regionId + ".map";
			File fileFrom = new File(fileFromPath);
			if (fileFrom.exists()) {
				fileFrom.delete();
			}

			//data tmp
			String dirDataTmpPath = context.getExternalFilesDir(null) + "/tmp";
			String fileDataTmpFromPath = dirDataTmpPath + "/" + regionId + ".data.zip";
			File fileDataTmpFrom = new File(fileDataTmpFromPath);
			if (fileDataTmpFrom.exists()) {
				fileDataTmpFrom.delete();
			}

			//mapdata
			String pathMapdata = Files.extractFileName(region.getUrlMap());
			String dirMapDataPath = context.getExternalFilesDir(null) + "/mapdata";
			String mapDataMapPath = dirMapDataPath + "/" + pathMapdata + "_map";
			File mapDataMapFile = new File(mapDataMapPath);
			if (mapDataMapFile.exists()) {
				mapDataMapFile.delete();
			}
			String mapDataReviewsPath = dirMapDataPath + "/" + pathMapdata + "_reviews";
			File mapDataReviewsFile = new File(mapDataReviewsPath);
			if (mapDataReviewsFile.exists()) {
				mapDataReviewsFile.delete();
			}

			//очищаем бд архива
			DbGeoArchiveCache db = DbGeoArchiveCache.getInstance(WifiApplication.getContext());
			db.removeRegion(regionId);

			fireItemUpdate(region);

			//отправить бродкаст об удалении
			intent.setAction("com.ixmeno.regions.item_removed");
			WifiApplication.sendLocalBroadcast(intent);
		});
	}

	//остановить загрузку
	public void stopRegion(final String regionId)
	{
		// Removes both manager requests and empties both parts inside the lock, so no processing
		// step can save in between. The region joins stopList afterwards, and a copy or unpack
		// already under way sees it at its next check and resets to empty.
		executor.execute(() -> {
			Region region;
			synchronized (regionChangingFlag)
			{
				region = db.getItemById(regionId);
				// Reports the seconds elapsed since the load started.
				EventCollector.createGAEvent("offline", "load_cancel", "region_" + regionId, (Dates.getTimeNow() - region.getLoadStartTS()) / 1000);
				if (region.getDownloadTaskIdMap() != 0)
				{
					removeRequest(region.getDownloadTaskIdMap());
					region.setDownloadTaskIdMap(0);
				}
				if (region.getDownloadTaskIdData() != 0)
				{
					removeRequest(region.getDownloadTaskIdData());
					region.setDownloadTaskIdData(0);
				}
				region.setDownloadStatusData(Region.States.ST_EMPTY, 0);
				region.setDownloadStatusMap(Region.States.ST_EMPTY, 0);

				db.saveItem(region);
			}

			stopList.add(regionId);
			fireItemUpdate(region);

			// посылаем интент для закрытия нотификации загрузки
			Intent intent = new Intent("com.ixmeno.cards.offline.hide_dwnlg");
			intent.putExtra("region_id", regionId);
			// Passes delayed false, unlike the success and failure closes, which pass true.
			intent.putExtra("delayed", false);
			WifiApplication.sendLocalBroadcast(intent);
		});
	}

	public void addListener(WatchingListener listener)
	{
		// Adds a listener only once; a duplicate is ignored.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(WatchingListener listener)
	{
		listeners.remove(listener);
	}
}
