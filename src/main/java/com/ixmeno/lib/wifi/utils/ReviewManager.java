/*
 * Gathers the review operations for access points: it reads and writes reviews in local caches (my
 * reviews, online reviews, archive) and exchanges them with the wifi server through ConnectionUnit
 * and PacketsWifi packets. Each cache is obtained by getInstance and opened first whenever
 * isOnline reports it closed, so callers never open databases themselves. getReviews returns the
 * cached reviews at once and, in online mode, refreshes the online cache through the caller's
 * executor, handing the fresh array to the listener set by setOnGetReviewsListener. getMyReview
 * and sendMyReview wait for the server's reply inside the call.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;

import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.Responce;
import com.ixmeno.lib.exchange.common.SERVERS;
import com.ixmeno.lib.files.Image;
import com.ixmeno.lib.gui.common.IExecutorActivity;
import com.ixmeno.lib.gui.utils.ImageCache;
import com.ixmeno.lib.wifi.items.Network;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.items.Review;
import com.ixmeno.wifi_new.R;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

//сборник процедур по работе с rewiews
public class ReviewManager
{
	/**
	 * Callback for reviews fetched by getReviews; it is invoked from inside the Runnable handed to
	 * the executor, so it runs on whatever thread that executor uses.
	 */
	public abstract static class OnGetReviewsListener
	{
		public abstract void onGetReviews(Point.NetID oID, Review[] aReviews);
	}

	/**
	 * Application context taken in the constructor, used for every cache lookup made by this
	 * manager.
	 */
	private Context oContext;
	private String sSpotTypeComment;
	/**
	 * Spot type names indexed by EPointSpotType ordinal, read once from resources in the
	 * constructor.
	 */
	private String[] oSpotTypeNames;
	
	/**
	 * Held weakly so the manager does not keep the listener alive; null until
	 * setOnGetReviewsListener is called, and delivery is skipped once the referent is collected.
	 */
	private WeakReference<OnGetReviewsListener> oGetReviewsListener = null;
	
	public ReviewManager(Context oContext)
	{
		this.oContext = oContext.getApplicationContext();
		oSpotTypeNames = oContext.getResources().getStringArray(R.array.spottypes);
		sSpotTypeComment = oContext.getResources().getString(R.string.reviews_my_spottype_unknw);		
	}
	
	/**
	 * если пора, запрашивает профиль точки из сети в фоновом потоке
	 * @param oPoint
	 * @return всегда null
	 */
	public Review getLastReview(final Point oPoint)
	{
		// The profile packet goes out only when the point reports a request is due; otherwise no
		// thread is started.
		if (oPoint.isTimeToRequest())
		{
			new Thread(new Runnable()
			{				
				@Override
				public void run()
				{
					// A new thread is started for each due request, and a null response ends it
					// without further work.
					Responce oResponce = ConnectionUnit.sendPacket(SERVERS.SRV_WIFI, 
																PacketsWifi.prepareGetPointProfilePacket(oPoint));
					if (oResponce == null)
					{
						return;
					}
					JSONObject oMessage = PacketsWifi.getMessage(oResponce.getAnswer(), 0);
					if (oMessage != null)
					{
						if (oMessage.optString("a").equals("wifi profile"))
						{
							
						}
					}
				}
			}).start();
		}
		
		return null;
	}
	
	
	/**
	 * получить описание назначения точки
	 */
	public String getSpotTypeName(Point.EPointSpotType eType)
	{
		// Ordinals past the end of the resource array give an empty string instead of an
		// exception; with 5 names, ordinal 5 yields "".
		return (eType.ordinal() < oSpotTypeNames.length ? oSpotTypeNames[eType.ordinal()] : "");		
	}
		
	/**
	 * выдает строку для назначения тотчки. если неизвестно - что то на подобии "не указано"
	 */
	public String getSpotTypeNameWithComment(Point.EPointSpotType eType)
	{
		// PST_UNKNOWN maps to the "not specified" text from resources instead of its array entry;
		// every other type goes through getSpotTypeName.
		return (eType != Point.EPointSpotType.PST_UNKNOWN ? getSpotTypeName(eType) : sSpotTypeComment);
	}

	/**
	 * обновляет отзыв в моих отзывах
	 */
	public void updateMyReview(Review oReview)
	{
		// The shared cache instance is opened on demand, only when isOnline reports false.
		DbMyReviewCache oReviewsDb = DbMyReviewCache.getInstance(oContext);		
		if (!oReviewsDb.isOnline())
		{
			oReviewsDb.open();
		}
		oReviewsDb.updateReview(oReview);
	}

	/**
	 * вставляет (обновляет) отзыв в базу отзывов по сетям
	 */
	public void injectReview(Review oReview)
	{
		// Same open-on-demand pattern, but it writes to the per-network online cache rather than
		// to my reviews.
		DbReviewOnlineCache oReviewsDb = DbReviewOnlineCache.getInstance(oContext);		
		if (!oReviewsDb.isOnline())
		{
			oReviewsDb.open();
		}
		oReviewsDb.insertReview(oReview);
	}

	
	/**
	 * возвращает сохраненный в кеше отзыв
	 */
	public Review getMyReview(Point.NetID oNetID)
	{
		// Sources are tried in order: the local my-review cache, then a Review built from local
		// data on a miss, then the server's copy, which replaces either one when it answers OK
		// with a review object.
		Review oRes = null;
		try
		{
			DbMyReviewCache oReviewsDb = DbMyReviewCache.getInstance(oContext);
			if (!oReviewsDb.isOnline())
			{
				oReviewsDb.open();
			}
			// Looked up by the NetID key; a database error is printed and treated like a miss.
			oRes = oReviewsDb.getReadItem(oNetID.getKey());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (oRes == null)
		{
			// A cache miss or failed lookup falls back to a new Review for this network filled by
			// processMyReviewData.
			oRes = new Review(oNetID).processMyReviewData(oContext);			
		}
		
		// This request runs on the calling thread; a null or non-OK response keeps the local
		// result.
		Responce oResponce = ConnectionUnit.sendPacket(SERVERS.SRV_WIFI, PacketsWifi.prepareGetMyReviewPacket(oNetID));
		if (oResponce != null && oResponce.isResponceCodeOk()) //удалось получить ответ
		{
			JSONObject oMessage = PacketsWifi.getMessage(oResponce.getAnswer(), 0); 
			if (oMessage != null)
			{
				JSONObject oJReview = oMessage.optJSONObject("review");
				if (oJReview != null)
				{
					Log.d("initiated my review by " + oMessage);
					// The server's review replaces the local one in the result only; it is not
					// written back to the cache here.
					oRes = new Review(oJReview);
				}
			}
		}		
		
		return oRes;
	}
	
	/**
	 * Cache-only variant: no server request and no fallback, so it returns null when the entry is
	 * missing or the lookup throws.
	 */
	public Review getMyReview(Network oNetwork)
	{
		Review oRes = null;
		try
		{
			DbMyReviewCache oReviewsDb = DbMyReviewCache.getInstance(oContext);
			if (!oReviewsDb.isOnline())
			{
				oReviewsDb.open();
			}
			// Key is SSID and BSSID joined by a colon, e.g. "Cafe" and "aa:bb:cc:dd:ee:ff" give
			// "Cafe:aa:bb:cc:dd:ee:ff".
			oRes = oReviewsDb.getReadItem(oNetwork.getSSID() + ":" + oNetwork.getBSSID());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return oRes;
	}
	
	/**
	 * получить отзывы о точке. в том числе, запросить с сервера
	 * @param oPoint точка, по которой необходимо получить отзывы
	 * @param bArcMode режим работы. если true, то данные будут браться из базы сохраненных отзывов, а не из базы онлайновых
	 * @param oExecutor активити исполнитель
	 * @return массив отзывов, имеющихся в базе
	 */
	public Review[] getReviews(final Point oPoint, boolean bArcMode, IExecutorActivity oExecutor)
	{
		IDbReviewsCache oReviewsDb;
		if (bArcMode)
		{
			oReviewsDb = DbReviewArchiveCache.getInstance(oContext);
			Log.d("Using archive database. Size = " + oReviewsDb.getSize());
		}
		else
		{
			oReviewsDb = DbReviewOnlineCache.getInstance(oContext);
			Log.d("Using online cache database. Size = " + oReviewsDb.getSize());
		}
		if (!oReviewsDb.isOnline())
		{
			oReviewsDb.open();
		}
		
		// Cached reviews are read before any server request, so the returned array never includes
		// what the background task fetches.
		final Review[] oReviews = oReviewsDb.getReadItems(oPoint.oID.getKey());
		
		// Archive mode or a null executor skips the refresh; refreshed reviews reach callers only
		// through the listener.
		if (!bArcMode && oExecutor != null)
		{
			oExecutor.execute(new Runnable()
			{
				public void run()
				{
					Thread.currentThread().setName("RevMan-getreviews");
					Responce oResponce = ConnectionUnit.sendPacket(SERVERS.SRV_WIFI, PacketsWifi.prepareGetReviewsPacket(oPoint, 0, 100));
					if (oResponce != null && oResponce.isResponceCodeOk()) //ответ получен
					{
						JSONObject oMessage = PacketsWifi.getMessage(oResponce.getAnswer(), 0);
						if (oMessage != null && oMessage.optString("a").equals("wifi reviews"))
						{
							// A missing or null reviews field ends the task without calling the
							// listener; an empty array still calls it with zero reviews.
							if (!oMessage.isNull("reviews"))
							{
								try
								{
									JSONArray aRevArray = oMessage.getJSONArray("reviews");
									// A fresh lookup of the online cache instance, shadowing the
									// outer variable.
									DbReviewOnlineCache oReviewsDb = DbReviewOnlineCache.getInstance(oContext); //кеш отзывов	
									if (!oReviewsDb.isOnline())
									{
										oReviewsDb.open();
									}
									Review[] aReviews = new Review[aRevArray.length()];
									for (int i = 0; i < aRevArray.length(); ++i)
									{
										// Each review is stored as it is parsed, so if a later
										// entry fails, earlier ones stay cached and the listener
										// is not called.
										aReviews[i] = new Review(aRevArray.getJSONObject(i));
										oReviewsDb.insertReview(aReviews[i]);
									}
									if (oGetReviewsListener != null && oGetReviewsListener.get() != null)
									{
										oGetReviewsListener.get().onGetReviews(oPoint.oID, aReviews); //передаю полученные с сервера отзывы слушателю
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}							
						}
					}
				}
			});		
		}
		
		return oReviews;
	}
	
	/**
	 * отправить отзыв на сервер и пометить его как отправленный
	 */
	public void sendMyReview(Context oContext, Review oReview)
	{
		// Reviews already marked as sent are skipped, so a repeat call after success sends
		// nothing.
		if (!oReview.isSendToServer())
		{
			// The image cache path is initialised on demand because every file to upload is
			// located under it.
			if (ImageCache.getPath() == null)
			{
				ImageCache.init(oContext);
			}
			String sPath = ImageCache.getPath();
			
			// Images are uploaded before the review so the review packet carries the server's
			// image keys; a failed upload leaves that image's local key and the loop goes on.
			for (Image oImage : oReview.getFilesToTransmit())
			{
				Log.d("ReviewManager sends file");
				// File path is the cache path plus the full key plus ".png", e.g. "/cache/" and
				// "abc" give "/cache/abc.png".
				Responce oResponce = ConnectionUnit.sendFilePost(SERVERS.SRV_WIFI, 
														sPath + oImage.getFullKey() + ".png", //путь к файлу в кеше изображений
														oImage.getKey(),
														PacketsWifi.preparePostFilePacket(oImage).toString());
				if (oResponce != null && oResponce.isResponceCodeOk()) //ответ получен
				{
					JSONObject oMessage = PacketsWifi.getMessage(oResponce.getAnswer(), 0);
					if (oMessage != null)
					{
						if (oMessage.optString("a").equals("file upload res")) //ответили подтверждением загрузки
						{
							oReview.replaceImageKey(oMessage.optString("id"), oMessage.optString("key")); //заменю имя записи на имя, возвращенное сервером (ок, если равны)
						}
					}
				}
			}
			// The review is posted even when some uploads failed; only an OK reply marks it sent,
			// so after a failure a later call repeats the whole send, images included.
			Responce oPostResponce = ConnectionUnit.sendPacket(SERVERS.SRV_WIFI, PacketsWifi.preparePostMyReviewPacket(oReview));
			if (oPostResponce != null && oPostResponce.isResponceCodeOk()) //ответ получен
			{
				oReview.setSendToServer(true);
			}
		}
	}	
	
	public void setOnGetReviewsListener(OnGetReviewsListener oGetReviewsListener)
	{
		// Replaces any previous listener; passing null yields a reference whose get() is null,
		// which turns delivery off.
		this.oGetReviewsListener = new WeakReference<OnGetReviewsListener>(oGetReviewsListener);
	}
	
}
