/*
 * Supplies map squares and point profiles from three sources: native offline map files, a local
 * database cache and the server. A single instance, created by getInstance, keeps the list of map
 * files loaded into the native library. It reloads that list at construction and whenever one of
 * two local broadcasts arrives. For a set of square ids, getOfflinedSquares asks the native files
 * and getCachedSquares asks the cache; both remove served ids from the set passed in, leaving what
 * still has to be fetched. askSquares fetches from the server and stores every square it receives
 * in the cache, and fillPoint does a similar cache-then-server merge for one point.
 */
package com.ixmeno.wifimapandreviews.manage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.Response;
import com.ixmeno.wifimapandreviews.WifiApplication;
import com.ixmeno.wifimapandreviews.db.DbGeoOnlineCache;
import com.ixmeno.wifimapandreviews.db.DbProfileCache;
import com.ixmeno.wifimapandreviews.db.DbRegions;
import com.ixmeno.wifimapandreviews.model.Point;
import com.ixmeno.wifimapandreviews.model.Region;
import com.ixmeno.wifimapandreviews.model.Review;
import com.ixmeno.wifimapandreviews.model.Square;
import com.ixmeno.wifimapandreviews.utils.PacketsWifi;
import com.ixmeno.wifimapandreviews.utils.SettingsWifi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoManager 
{
	
	/**
	 * These three are implemented in the native library loaded by the static block below.
	 */
	public native String mapQuery(String sRect, int nFilter, boolean offlineOnly);
	public native int mapLoad(String dbfile);
	public native int mapUnload(String dbfile);

	static{
		// Runs once at class initialisation, before any of the native methods above can be called.
		System.loadLibrary("compass");
	}


	private static GeoManager oSelf;
	private Context oContext;
	/**
	 * Paths of the map files currently passed to mapLoad, kept so that the next refresh can pass
	 * each one to mapUnload first.
	 */
	private final ArrayList<String> mapsFiles;



	public enum EPointShowModes
	{
		SM_ALL,
		SM_REV,
		SM_GREEN;

		/**
		 * Matches the exact filter value (1, 5 or 24); any other value falls back to SM_ALL.
		 */
		public static EPointShowModes fromFilterVal(int nFlags)
		{
			if (nFlags == SM_ALL.toFilterVal())
				return SM_ALL;
			if (nFlags == SM_REV.toFilterVal())
				return SM_REV;
			if (nFlags == SM_GREEN.toFilterVal())
				return SM_GREEN;
			return SM_ALL;
		}

		public int toFilterVal()
		{
			switch (this)
			{
				case SM_ALL:
					return 1;
				case SM_REV:
					return 5;
				case SM_GREEN:
					return 24;
			}
			return 0;
		}
	}


	private GeoManager(Context oContext) 
	{
		// Only the application context is kept, so the singleton does not hold on to an Activity.
		this.oContext = oContext.getApplicationContext();
		mapsFiles = new ArrayList<>();
		fillFilesLists();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixmeno.regions.item_load.finish");
		filter.addAction("com.ixmeno.regions.item_removed");
		// Either broadcast triggers a full unload-and-reload of the map files.
		LocalBroadcastManager.getInstance(oContext).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				fillFilesLists();
			}
		}, filter);
	}
	
	private void fillFilesLists()
	{
		// Runs through ExchangeCommander. It unloads every file first, then loads only files that
		// exist on disk for the regions DbRegions reports as loaded.
		ExchangeCommander.execute(() ->
		{
			for (String sFile : mapsFiles)
				mapUnload(sFile);
			
			mapsFiles.clear();
			
			List<Region> aRegions = DbRegions.getInstance(oContext).getLoadedRegions();
			String sMapsPath = oContext.getExternalFilesDir(null) + "/mapdata/";
			for (Region regItem : aRegions)
			{			
				// A region with id 7 maps to <external files dir>/mapdata/7.map_map; a region with
				// no such file is skipped without a log entry.
				String sFileName = regItem.getId() + ".map" + "_map";

				String sPackedFiles  = sMapsPath + sFileName;
				File oFile = new File(sPackedFiles);
				if (oFile.exists())
				{
					mapsFiles.add(sPackedFiles);

					String sDir = sPackedFiles;
					int nLoadResult = mapLoad(sDir);
					com.ixmeno.lib.exchange.common.Log.e( "map file [" + sDir + "] load result: " + nLoadResult);
				}
			}
		});
	}



	/**
	 * Synchronized so that concurrent first calls create only one instance; the context of the
	 * first caller is the one kept.
	 */
	public static synchronized GeoManager getInstance(Context oContext)
	{
		if (oSelf == null)
		{
			oSelf = new GeoManager(oContext);
		}
		
		return oSelf;
	}
	


	/** запросить кэшированные данные
	 * @param aSquares - список запрашиваемых и возвращаемых оставшихся квадратов
	 * @return список кэшированных актуальных квадратов
	 */
	public Square[] getCachedSquares(HashSet<String> aSquares, int nFilter)
	{
		DbGeoOnlineCache oDb = DbGeoOnlineCache.getInstance(oContext);
		Cursor  cursor = null;
		try
		{
			cursor = oDb.getReadSquaresCursor(aSquares, nFilter);
			if (cursor == null)
				return new Square[0];
			
			// Every cached row is returned, fresh or stale; only the input set is pruned.
			Square[] aResults = new Square[cursor.getCount()];
			if (cursor.moveToFirst())
			{
		    	int columnSquare = cursor.getColumnIndex("square");
		    	int columnTime = cursor.getColumnIndex("timestamp");

		    	int nIndex = 0;
		    	do
		    	{
		    		Square oSquare = new Square(new JSONObject(cursor.getString(columnSquare)));
		    		oSquare.nTimestamp = cursor.getLong(columnTime);
		    		aResults[nIndex++] = oSquare;
		    		
		    		// Offline squares, and rows written within the last 4 hours (4*3600*1000 =
		    		// 14,400,000 ms), leave aSquares. A row 5 hours old is returned, but its id
		    		// stays in the set, so it is fetched again.
		    		if (oSquare.isOfflined || (oSquare.nTimestamp >= Dates.getTimeNow() - 4 * 3600 * 1000))
		    			aSquares.remove(oSquare.sId);
		    	}
		    	while (cursor.moveToNext());
			}
			
			cursor.close();
			
			return aResults;
		}
		catch (Exception e)
		{
			// Any failure, such as bad JSON in a row, drops every row read so far and returns an
			// empty array.
			e.printStackTrace();
			if (cursor != null)
				cursor.close();
			return new Square[]{};
		}
	}



	/** запросить данные для оффлайн квадратов с входного списка и убрать обработанные
	 * @param aSquares - список запрашиваемых и возвращаемых оставшихся квадратов
	 */
	public Square[] getOfflinedSquares(HashSet<String> aSquares, int nFilter, boolean offlineOnly)
	{
		// Sized for every requested square; slots after the last hit stay null. For example, 3
		// squares with one hit give [square, null, null].
		Square[] aResult = new Square[aSquares.size()];

		// Looping over a copy lets the loop remove hits from aSquares without a
		// ConcurrentModificationException.
		ArrayList<String> aSquaresCopy = new ArrayList<>(aSquares);

		int nIndex = 0;
		for (String sSquare : aSquaresCopy)
		{
			String sResult = mapQuery(sSquare, nFilter, offlineOnly);
			// An empty string or "[]" counts as no offline data, so that square stays in aSquares
			// for the server.
			if (TextUtils.isEmpty(sResult) || sResult.equals("[]"))
				continue;
			Log.d( "found at offline square [" + sSquare + "] filter " + nFilter + ": " + sResult);
			aResult[nIndex++] = (new Square(sSquare, sResult));
			//убираем найденные квадраты из дальнейшей загрузки с сервера
			aSquares.remove(sSquare);
		}
		return aResult;
	}

	/**
	 * Ids are removed in a second pass because the set cannot change while it is being iterated.
	 */
	private void removeOfflineRegionSquares(HashSet<String> aSquares)
	{
		List<Region> aRegionsOnDevice = DbRegions.getInstance(WifiApplication.getContext()).getLoadedRegions();
		HashSet<String> aSquaresToRemove = new HashSet<>();
		for (Region oRegion : aRegionsOnDevice)
		{
			for (String sSquare : aSquares)
			{
				if (oRegion.containsSquare(sSquare))
					aSquaresToRemove.add(sSquare);
			}
		}

		for (String sSquare : aSquaresToRemove)
			aSquares.remove(sSquare);
	}




	/** запросить данные с сервера 
	 * @param oSquares
	 */
	public Square[] askSquares(HashSet<String> oSquares, int nFilter, AtomicBoolean isServerResponsed)
	{
		Response[] responses = ConnectionUnit.sendPackets(SettingsWifi.SRV_WIFI, PacketsWifi.prepareGetMapPacket(oSquares, nFilter));
		
		// A null reply clears the flag, and this method returns null, unlike the array returned
		// whenever there is a reply.
		if (responses == null)
		{
	    	if (isServerResponsed != null)
	    		isServerResponsed.set(false);
	    	Log.d("server responsed = " + isServerResponsed);
			return null;
		}
		if (isServerResponsed != null)
    		isServerResponsed.set(true);

		HashSet<Square> aSquares = new HashSet<>();
		try 
		{
			for (Response oResponse1 : responses)
			{
				if (oResponse1==null)
					continue;

				JSONArray messages = oResponse1.getMessages("map");
				// One non-OK response clears the flag even if others succeeded, yet squares from
				// the OK responses are still returned.
				if (Response.isResponceCodeOk(oResponse1))
				{
					aSquares.addAll(processSquarePacket(messages));
				}
				else 
				{
					if (isServerResponsed != null)
						isServerResponsed.set(false);
				}
			}
		}
		catch (Exception e)
		{
			// An exception keeps the squares collected so far, and the flag keeps its last value.
			e.printStackTrace();
		}

		Log.d("server responsed = " + isServerResponsed);
		// The HashSet drops duplicates according to Square's equals and hashCode.
		return aSquares.toArray(new Square[aSquares.size()]);
	}



	/** обработать пакет данных и вернуть список квадратов
	 * @param oMessages
	 */
	private HashSet<Square> processSquarePacket(JSONArray oMessages)
	{
		HashSet<Square> aSquares = new HashSet<>();
		if (oMessages == null)
			return aSquares;
		
		try
		{
			for (int nIndex = 0; nIndex < oMessages.length(); nIndex++)
			{
				JSONObject oSquare = oMessages.getJSONObject(nIndex);

				String sId = oSquare.getString("square");
				EPointShowModes oFilter = EPointShowModes.fromFilterVal(oSquare.getInt("flags"));
				String sSquare = oSquare.toString();
				// Each square is cached before it is returned, with the filter stored as the enum
				// ordinal rather than the raw flags: flags 5 becomes SM_REV, which is stored as 1.
				DbGeoOnlineCache.getInstance(oContext).insertSquare(sId, sSquare, oFilter.ordinal());
				
				aSquares.add(new Square(oSquare));
			}
		}
		catch (Exception e)
		{
			// A bad message stops the loop; squares parsed before it are already cached and are
			// returned.
			e.printStackTrace();
		}
		
		return aSquares;
	}
	

	/**
	 * Mutates and returns the same Point. It first merges the locally cached copy, then, if
	 * isTimeToRequest holds, fetches the review and profile from the server and writes the result
	 * back to the cache.
	 */
	public Point fillPoint(Point oPoint)
	{
		Point oSaved = DbProfileCache.getInstance(oContext).getReadItem(oPoint.getKey());
		if (oSaved !=null)
		{
			oPoint.updateBy(oSaved);
		}
		if (oPoint.isTimeToRequest())
		{
		    Response oResponse = ConnectionUnit.sendPacket(SettingsWifi.SRV_WIFI, PacketsWifi.prepareGetPointProfilePacket(oPoint));
		    if (Response.isResponceCodeOk(oResponse))
			{
				JSONObject oPointInfo = oResponse.getMessages().optJSONObject(0);
				if (oPointInfo != null)
				{
					try 
					{
						if (oPointInfo.has("review"))
							oPoint.oLastReview = new Review(oPointInfo.getJSONObject("review"));
						if (oPointInfo.has("profile"))
						{
							JSONObject oProfile = oPointInfo.getJSONObject("profile");
							
							oPoint.oProfile.parseJson(oProfile);
						}
					
						// The point is marked updated and saved even when the reply has neither
						// key.
						oPoint.setUpdated();
						DbProfileCache.getInstance(oContext).updatePoint(oPoint);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		return oPoint;
	}
}
