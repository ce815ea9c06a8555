/*
 * Supplies reviews and spot-type labels for access points from three sources: per-region review
 * files loaded into a native library, a local database of reviews received online, and the server.
 * Region files are unloaded and reloaded on a background task at construction, and again whenever
 * a region load finishes or a region is removed. getReviews tries the native files first. It then
 * returns cached database reviews and may refresh them from the server in the background, passing
 * the result to a weakly held listener. The user's own reviews are kept in a separate database and
 * posted to the server after their images.
 */
package com.ixmeno.wifimapandreviews.manage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.Response;
import com.ixmeno.lib.exchange.files.Image;
import com.ixmeno.lib.exchange.files.ImageCollection;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.db.DbMyReviewCache;
import com.ixmeno.wifimapandreviews.db.DbRegions;
import com.ixmeno.wifimapandreviews.db.DbReviewOnlineCache;
import com.ixmeno.wifimapandreviews.db.IDbReviewsCache;
import com.ixmeno.wifimapandreviews.model.Network;
import com.ixmeno.wifimapandreviews.model.Point;
import com.ixmeno.wifimapandreviews.model.Region;
import com.ixmeno.wifimapandreviews.model.Review;
import com.ixmeno.wifimapandreviews.utils.PacketsWifi;
import com.ixmeno.wifimapandreviews.utils.SettingsWifi;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewManager {
	private static final boolean DEBUG = false;
	
	static {
		System.loadLibrary("compass");
	}
	
	/**
	 * Names of the region review files currently loaded into the native code. fillFilesLists
	 * rebuilds it and getReviews checks it.
	 */
	private final ArrayList<String> reviewsFiles;
	public native int reviewsLoad(String sPath);
	public native int reviewsUnload(String sPath);
	
	/**
	 * Returns review JSON for a point from the loaded files. getReviews passes the BSSID before
	 * the SSID, with offset 0 and size 40.
	 */
	public native String reviewsFeedRevers(String sPoint, String sSSIS, int offset, int size);
	

	public static abstract class OnGetReviewsListener
	{
		public abstract void onGetReviews(Point.NetID oID, Review[] aReviews, boolean bUpdate);
	}
	

	private Context oContext;

	private String[] oSpotTypeNames;
	private String sSpotTypeComment; 
	
	/**
	 * Held weakly, so the manager does not keep the listener alive; every use checks both the
	 * reference and its target.
	 */
	private WeakReference<OnGetReviewsListener> oGetReviewsListener = null;


	

	public ReviewManager(Context oContext) {
		// Only the application context is kept, so the manager does not hold on to the caller's
		// context.
		this.oContext = oContext.getApplicationContext();
		oSpotTypeNames = oContext.getResources().getStringArray(R.array.spottypes);
		sSpotTypeComment = oContext.getResources().getString(R.string.reviews_my_spottype_unknw);
		
		reviewsFiles = new ArrayList<String>();
		
		fillFilesLists();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixmeno.regions.item_load.finish");
		filter.addAction("com.ixmeno.regions.item_removed");
		// Either broadcast triggers a full reload of the region files.
		LocalBroadcastManager.getInstance(oContext).registerReceiver(new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					fillFilesLists();					
				}
			}, filter);
	}
	
	private void fillFilesLists()
	{
		ExchangeCommander.execute(()->{
			// Unloads every file from the previous pass before the list is rebuilt, so the native
			// side holds only files of regions that are still loaded.
			for (String file : reviewsFiles) reviewsUnload(oContext.getExternalFilesDir(null)+"/mapdata/"+file);
			reviewsFiles.clear();
			
			List<Region> aRegions = DbRegions.getInstance(oContext).getLoadedRegions();
			String path = oContext.getExternalFilesDir(null)+"/mapdata/";
			for ( Region region : aRegions)
			{
				// Example: a region with id 42 maps to mapdata/42.map_reviews under the app's
				// external files directory. A region without that file is skipped.
				String file = region.getId()+".map_reviews";
				if (new File(path + file).exists())
				{
					reviewsFiles.add(file);
					int result = reviewsLoad(path + file);
					Log.e("reviews file ["+path + file+"] load result: "+result);
				}
			}
		});
	}
	
	
	/**
	 * получить текст отзыва
	 * @param oPoint - точка доступа
	 * @return
	 */
	public Review getLastReview(final Point oPoint) 
	{
		// The profile request is started in the background only when the point reports it is time
		// to request; the method itself returns null.
		if (oPoint.isTimeToRequest())
		ExchangeCommander.execute(() -> {
			Response response = ConnectionUnit.sendPacket(SettingsWifi.SRV_WIFI, PacketsWifi.prepareGetPointProfilePacket(oPoint));
			JSONObject json = PacketsWifi.getMessage(response.getAnswer(), 0);
			if (json != null)
			{
				String action = json.optString("a");
				if (action.equals("wifi profile"))
				{
					
				}
			}
		}, 0L);
		return null;
	}
	
	
	/*
	 * получить текстовое описание типа spot-обхекта
	 * @param eType
	 * @return
	 */
	public String getSpotTypeName(Point.EPointSpotType eType)
	{
		// Indexes the resource array by enum ordinal. An ordinal past the end of the array gives
		// an empty string.
		return (eType.ordinal() < oSpotTypeNames.length)? oSpotTypeNames[eType.ordinal()] : "";  
	}
	
	/**
	 * получить текстовое описание типа Spot-обхекта, если не задан - то с комментарием
	 * @param eType
	 * @return
	 */
	public String getSpotTypeNameWithComment(Point.EPointSpotType eType)
	{
		// PST_UNKNOWN gets the explanatory string instead of a type name.
		return (eType != Point.EPointSpotType.PST_UNKNOWN)? getSpotTypeName(eType) : sSpotTypeComment; 
	}
	
	/**
	 * сохранить локальный отзыв 
	 * @param oReview
	 */
	public void updateMyReview(Review oReview)
	{
		DbMyReviewCache oDb = DbMyReviewCache.getInstance(oContext);
		// The cache database is opened on demand before each write.
		if (!oDb.isOnline()) oDb.open();
		oDb.updateReview(oReview);
	}
	
	
	/**
	 * добавить отзыв в кэш
	 * @param oReview
	 */
	public void injectReview(Review oReview)
	{
		DbReviewOnlineCache oDb = DbReviewOnlineCache.getInstance(oContext);
		if (!oDb.isOnline()) oDb.open();
		oDb.insertReview(oReview);
	}
	
	
	/**
	 * поулчить локальный отзыв с диска, дополненный данными с сервера
	 * @param oID
	 * @return
	 */
	public Review getMyReview(Point.NetID oID) 
	{
		Review oReview = null, oMyLastReview = null;

		try
		{
			DbMyReviewCache oDb = DbMyReviewCache.getInstance(oContext);
			if (!oDb.isOnline()) oDb.open();
			// Any failure opening or reading the cache is printed and treated as no local review.
			oMyLastReview = oDb.getReadItem(oID.getKey());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// When nothing is cached, a fresh review for the ID is built from local data; it is the
		// result if the server returns no review.
		if (oMyLastReview == null) oMyLastReview = new Review(oID).processMyReviewData(oContext);
		oReview = oMyLastReview;
		
		Response oResponse = ConnectionUnit.sendPacket(SettingsWifi.SRV_WIFI, PacketsWifi.prepareGetMyReviewPacket(oID));
		if ((oResponse != null) && (oResponse.isResponceCodeOk()))
		{
			JSONObject oMsg = PacketsWifi.getMessage(oResponse.getAnswer(), 0);
			if (oMsg != null)
			{
				JSONObject oJReview = oMsg.optJSONObject("review");
				// A review from the server replaces the local one entirely rather than being
				// merged into it.
				if (oJReview != null) oReview = new Review(oJReview);
			}
		}
		
		return oReview;
	}
	
	
	/**
	 * получить локальный отзыв для сети
	 * @param oNet
	 * @return
	 */
	public Review getMyReview(Network oNet) 
	{
		Review oMyLastReview = null;

		try
		{
			DbMyReviewCache oDb = DbMyReviewCache.getInstance(oContext);
			if (!oDb.isOnline()) oDb.open();
			// Looks only in the local cache, under the SSID:BSSID key; the result is null when
			// nothing is stored or on any error.
			oMyLastReview = oDb.getReadItem(oNet.getSSID()+":"+oNet.getBSSID());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return oMyLastReview;
	}
	
	
	/**
	 * получить список отзывов
	 * @param oPoint - точка доступа
	 * @param forceUpdate - запросить с сервера в любом случае
	 * @return
	 */
	public Review[] getReviews(final Point oPoint, boolean forceUpdate) 
	{
		// When no region file is listed yet, waits 50 ms once; the native lookup runs afterwards
		// either way.
		if (reviewsFiles.size() == 0)
		{
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		String sp = reviewsFeedRevers(oPoint.oID.sBSSID, oPoint.oID.sSSID, 0, 40);
		// An empty result, an empty JSON array or a parse error all fall through to the database.
		if (!TextUtils.isEmpty(sp) && !sp.equals("[]"))
		{
			Log.d("found at offline reviews ["+oPoint.oID+"]: "+sp);
			JSONArray aReviewsJson;
			try {
				aReviewsJson = new JSONArray(sp);
				Review[] aReviews = new Review[aReviewsJson.length()];
				for (int k = 0; k<aReviewsJson.length(); k++)
				{
					JSONObject review = aReviewsJson.getJSONObject(k);
					aReviews[k] = new Review(review);
				}
				// Results from the offline files are returned without touching the database or the
				// server.
				return aReviews;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		IDbReviewsCache oDb = DbReviewOnlineCache.getInstance(oContext);
		if (!oDb.isOnline()) oDb.open();
		// Cached reviews are returned at once; a server refresh, if started, arrives later through
		// the listener.
		Review[] aReviews = oDb.getReadItems(oPoint.oID.getKey());
		// Evaluated as (not offlined and time to request) or forceUpdate, so forceUpdate sends the
		// request even for offlined points.
		if ((!oPoint.isOfflined)&&(oPoint.isTimeToRequest()) || forceUpdate)
		{
			ExchangeCommander.execute(() -> {
				Thread.currentThread().setName("RevMan-getreviews");
				// Asks for up to 100 reviews starting at offset 0.
				Response oResponse = ConnectionUnit.sendPacket(SettingsWifi.SRV_WIFI, PacketsWifi.prepareGetReviewsPacket(oPoint, 0, 100));
				if ((oResponse != null) && (oResponse.isResponceCodeOk()))
				{
					String sRev = oResponse.getAnswer();
					JSONObject oReply = PacketsWifi.getMessage(sRev, 0);
					if ( (oReply != null)&&(oReply.optString("a").equals("wifi reviews"))&&
						 (!oReply.isNull("reviews")))
					{
						try {
							JSONArray aReviewsJson = oReply.getJSONArray("reviews");
							DbReviewOnlineCache oOnlineDb = DbReviewOnlineCache.getInstance(oContext);
							if (!oOnlineDb.isOnline()) oOnlineDb.open();
							Review[] aNewReviews = new Review[aReviewsJson.length()];
							for (int k = 0; k<aReviewsJson.length(); k++)
							{
								JSONObject review = aReviewsJson.getJSONObject(k);
								aNewReviews[k] = new Review(review);
								// Each server review is stored in the online cache as soon as it
								// is parsed.
								oOnlineDb.insertReview(aNewReviews[k]);
							}
							if ((this.oGetReviewsListener != null)&&(this.oGetReviewsListener.get() != null))
								this.oGetReviewsListener.get().onGetReviews(oPoint.oID, aNewReviews, true);
							return ;
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
						} 
					}
				}
				// A failed, empty or unparsable reply reports null reviews, so the listener still
				// hears back when the refresh fails.
				if ((this.oGetReviewsListener != null)&&(this.oGetReviewsListener.get() != null))
					this.oGetReviewsListener.get().onGetReviews(oPoint.oID, null, true);
			});
		}
		return aReviews;
	}
	
	
	/**
	 * отправить отзыв на сервер
	 * @param oReview
	 */
	public void sendMyReview(Context oContext, final Review oReview) 
	{
		// A review already marked as sent is skipped, so repeat calls do not post it twice.
		if (oReview.isSendToServer()) return;
		
		
		// The image cache is set up on first need; its path is where the images to upload are read
		// from.
		if (ImageCache.getPath() == null) ImageCache.init(oContext);
		String sPath = ImageCache.getPath();

		// Images are uploaded before the review is posted, so replaceImageKey() can put the server
		// ids into the review first. Copies keep the local keys (and file names) while uploading,
		// since the reply for a picture renames its thumbnail too.
		ImageCollection aFiles = new ImageCollection();
		for (Image oImage : oReview.getFilesToTransmit()) aFiles.add(new Image(oImage));
		for(Image oFile : aFiles)
		{
			// Each image file is read from the cache path as its full key plus ".png". A failed
			// upload does not stop the loop or the post of the review.
			Response oResponse = ConnectionUnit.sendFilePost(SettingsWifi.SRV_WIFI, sPath+oFile.getFullKey()+".png", oFile.getKey(), PacketsWifi.preparePostFilePacket(oFile).toString());
			if ((oResponse != null) && (oResponse.isResponceCodeOk()))
			{
				JSONObject oReply = PacketsWifi.getMessage(oResponse.getAnswer(), 0);
				
				if ( (oReply != null)&& (TextUtils.equals(oReply.optString("a"), "file upload res")) )
				{
					oReview.replaceImageKey(oReply.optString("id"), oReply.optString("key"));
				}
			}
		}
		
		Response oResponse = ConnectionUnit.sendPacket(SettingsWifi.SRV_WIFI, PacketsWifi.preparePostMyReviewPacket(oReview));
		
		// The review is marked as sent only when the post succeeded, so a failed post is tried
		// again on a later call.
		if (Response.isResponceCodeOk(oResponse)) oReview.setSendToServer(true);
		
	}



	public void setOnGetReviewsListener(OnGetReviewsListener oGetReviewsListener) {
		// A null listener becomes a reference to null, which the checks in getReviews treat as no
		// listener.
		this.oGetReviewsListener = new WeakReference<OnGetReviewsListener>(oGetReviewsListener);
	}

	
}
