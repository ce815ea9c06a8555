package com.ixmeno.wifimapandreviews.manage;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.UICommander;
import com.ixmeno.lib.exchange.map.Buratino;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.model.Point;
import com.ixmeno.wifimapandreviews.model.Square;
import com.ixmeno.wifimapandreviews.utils.SettingsWifi;
import com.ixmeno.wifimapandreviews.utils.ui.MapBitmapFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Класс отвечает за добавление/удаление точек на карте
 */
public class GoogleMapGeoManager
{

	/**
	 * Интерфейс, содержащий объявление функций родительского объекта
	 * (фрагмента).
	 */
	public interface ParentHolder
	{
		GoogleMap getMap();

		boolean isFinishing();

		Resources getResources();

		Context getContext();

		void openCurrentPointInfo(float zoomLevel);

		void setCurrentPoint(Point oPoint);

		void showSearchMarker();
	}

	private final ParentHolder oParentHolder;
	/** Ручка на объект "карта" */
	private GoogleMap oMap;
	/** Ручка на объект -- обработчик запросов на сервер */
	private GeoManager oGeoManager;
	/** Ручка-объект для выполнения запросов к главному потоку */
	private Handler oHandler;
	/** Последний сохраненный зум при перемещении карты */
	private int nSavedZoom = 0;
	/** Настройка -- как показывать точки -- сейчас в виде перечисляемого списка */
	private GeoManager.EPointShowModes eMode = GeoManager.EPointShowModes.SM_ALL;
	/** Список ожидающих обработки квадратов -- или полученных, но еще
	 * не показанных, или кандидатов на запрос к удаленному серверу. */
	private volatile HashSet<String> aWaitingSquares = new HashSet<String>();
	/**  Список квадратов, по которым уже делался запрос к удаленному серверу */
	private volatile HashSet<String> aAskedSquares = new HashSet<String>();
	/**  Список квадратов, которые видны на карте сейчас */
	private volatile HashSet<String> aVisibleSquares = new HashSet<String>();
	/** Хеш-таблица, содержащая показанные на карте квадраты. По ключу получаем
	 * квадрат и тогда можно дернуть его аттрибуты. */
	private volatile HashMap<String, Square> aShownSquares = new HashMap<String, Square>();
	/** Монитор для доступа к спискам квадратов из разных потоков */
	private final Object oSquaresLock = new Object();

	private WaiterRunnable oWaiterRunnable;
	/**
	 * Последняя позиция, на которую кликнул пользователь. Если маркеры в этой
	 * позиции уже были нажаты -- то открывается следующая точка из них.
	 */
	private LatLng mClickedPosition;
	/** Индекс точки из привязанных к mClickedPosition, которую надо открывать */
	private int mClickedIndex;

	public GoogleMapGeoManager(ParentHolder oParentHolder, Bundle oSavedState, boolean bResume)
	{
		super();
		this.oParentHolder = oParentHolder;
		Context oContext = ProtoBaseApplication.getContext();

		oHandler = new Handler(Looper.getMainLooper());

		oMap = oParentHolder.getMap();
		if (oMap == null)
			Toast.makeText(oContext, R.string.warning_map_init_error, Toast.LENGTH_LONG).show();

		// The stored string must parse to an integer and be a valid EPointShowModes ordinal.
		// Otherwise this constructor throws.
		setMode(Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(oContext).getString("com.ixmeno.wifi.preference.point_show_mode",
				"0")));

		oGeoManager = GeoManager.getInstance(oContext);

		if (oMap != null)
			oMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

				@Override
				public void onCameraIdle()
				{
					// Zoom is truncated, for example 14.7 becomes 14.
					int nDesiredZoom = (int)oMap.getCameraPosition().zoom;
					nSavedZoom = nDesiredZoom;
					if (oWaiterRunnable != null)
						oWaiterRunnable.setStart(nDesiredZoom);
					if (nDesiredZoom > 20)
					{
						// Zoom above 20 is pulled back to 20. This causes another idle event, at
						// zoom 20.
						oMap.animateCamera(CameraUpdateFactory.zoomTo(20.0f));
					}
				}
			});
		
		if (oMap != null)
			oMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
			{
				@Override
				public boolean onMarkerClick(Marker oMarker)
				{
					List<Point> oList = getPointFromPosition(oMarker.getPosition());

					if (oList.size() == 1 && oList.get(0).eType == Point.EPointType.PT_BULK)
					{
						// A lone bulk marker zooms in one level instead of opening info. Returning
						// true suppresses the default marker behaviour.
						oMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(oList.get(0).getPosition(),
								oMap.getCameraPosition().zoom + 1.0f)));
						return true;
					}
					else
					if (oList.size() > 1)
					{
						if (mClickedPosition != null && mClickedPosition.equals(oMarker.getPosition()))
						{
							// Repeated clicks on one position cycle through stacked points. With 3
							// points the index goes 0, 1, 2, 0.
							mClickedIndex = (++mClickedIndex) % oList.size();
						}
						else
						{
							mClickedIndex = 0;
						}
						try
						{
							oParentHolder.setCurrentPoint(oList.get(mClickedIndex));
						}
						catch (Exception e)
						{}
						mClickedPosition = oMarker.getPosition();
						reDrawMarkers(mClickedPosition, mClickedIndex);
					}
					else
						if (oList.size() == 1)
						{
							// Resetting the index makes the next click on a stack at the same
							// position start at 0.
							mClickedIndex = -1;
							oParentHolder.setCurrentPoint(oList.get(0));
						}
						else
						{
							Point oPoint = getPoint(oMarker.getSnippet());
							// The point may be null when no shown square lists this snippet.
							oParentHolder.setCurrentPoint(oPoint);
						}
					oParentHolder.openCurrentPointInfo(oMap.getCameraPosition().zoom);

					return true;
				}
			});
		
				
		if (oSavedState != null)
			setState(oSavedState);
		
		if (bResume)
			resume();
	}

	/** Ставим например в onPause */
	public void pause()
	{
		if(oWaiterRunnable != null)
		{
			// pause and resume both cancel the old waiter, so at most one live loop is referenced.
			oWaiterRunnable.setCancelled(true);
			oWaiterRunnable = null;
		}
	}
	
	/** Ставим например в onResume */
	public void resume()
	{
		if(oWaiterRunnable != null)
		{
			oWaiterRunnable.setCancelled(true);
			oWaiterRunnable = null;
		}
		// заводим поток, который будет следить, чтобы обработка не выполнялась
		// чаще раза в 0,3 секунды, а точнее -- она вообще будет сделана только
		// через секунду как все остановится.
		oWaiterRunnable = new WaiterRunnable();
		oWaiterRunnable.setStart(nSavedZoom);
		UICommander.execute(oWaiterRunnable);

	}
	
	
	public int getMode()
	{
		return eMode.ordinal();
	}

	/**
	 * Устанавливает текущий режим отображения точек.
	 * 
	 * @param nIndex
	 *            Номер режима
	 */
	public void setMode(int nIndex)
	{
		removeSquaresFromMap(aVisibleSquares);
		// nIndex must be a valid ordinal.
		eMode = GeoManager.EPointShowModes.values()[nIndex];
		aAskedSquares = new HashSet<String>();

		if (oWaiterRunnable != null)
			oWaiterRunnable.setStart(nSavedZoom);
	}

	public Bundle getState()
	{
		Bundle bundle = new Bundle();
		// Zoom 0 is not saved, so setState then falls back to 3.
		if (nSavedZoom != 0)
		{
			bundle.putInt("map_zoom", nSavedZoom);
		}
		bundle.putInt("points_mode", eMode.ordinal());

		// Waiting squares are saved so they are requested again after restore.
		synchronized (oSquaresLock)
		{
			bundle.putStringArray("geoman_waiting", aWaitingSquares.toArray(new String[aWaitingSquares.size()]));
		}
		return bundle;
	}

	public void setState(Bundle bundle)
	{
		if (bundle != null)
		{
			nSavedZoom = bundle.getInt("map_zoom", 3);

			eMode = GeoManager.EPointShowModes.values()[bundle.getInt("points_mode", 0)];
			if (oWaiterRunnable != null)
				oWaiterRunnable.setStart(nSavedZoom);

			String[] aSavedWaiting = bundle.getStringArray("geoman_waiting");
			if (aSavedWaiting != null)
				synchronized (oSquaresLock)
				{
					Collections.addAll(aWaitingSquares, aSavedWaiting);
				}
		}
	}

	/** Поток, ждущий остановки карты, чтобы обработать результат. */
	public class WaiterRunnable implements Runnable
	{
		private volatile long nTs;
		private volatile int nStartZoom;
		private volatile boolean isCancelled;
		private volatile LatLngBounds bounds;

		public void setStart(int nDesiredZoom)
		{
			nStartZoom = nDesiredZoom;
			nTs = Dates.getTimeNow();
			// Bounds are captured here, on the caller's thread, so the polling thread never reads
			// the map itself.
			if (oMap != null)
				bounds = oMap.getProjection().getVisibleRegion().latLngBounds;
		}

		public void setCancelled(boolean bCancelled)
		{
			isCancelled = bCancelled;
		}

		@Override
		public void run()
		{
			while (!isCancelled)
			{
				// A zero zoom means nothing to do. After resume with nSavedZoom 0, the loop idles
				// until the first camera-idle event.
				if (nTs != 0 && nStartZoom > 0 && Dates.getTimeNow() > nTs + 1000)
				{
					nTs = 0;
					// This blocks the loop, including the server request. A cancel is seen only
					// after it returns.
					processNewPosition(bounds, nStartZoom);
				}
				if (isCancelled)
				{
					break;
				}
				try
				{
					Thread.sleep(300);
				}
				catch (InterruptedException e)
				{
					// Interruption does not end the loop; only isCancelled does.
					e.printStackTrace();
				}
			}
			isCancelled = true;
		}
	}

	/**
	 * Synchronized because a cancelled waiter can still be inside this method when a new one
	 * starts.
	 */
	private synchronized void processNewPosition(LatLngBounds bounds, int desiredZoom)
	{
		if (bounds == null)
			return;

		aVisibleSquares = Buratino.getFitSquares(bounds.northeast.longitude, bounds.northeast.latitude, bounds.southwest.longitude,
			bounds.southwest.latitude, desiredZoom);
		
		//собираем все показанные -- которые больше не видны -- удаляем.
		//все видимые, которые уже показаны -- не запрашиваем
		//каждый видимый -- который не показан - добавляем в ожидающие
		
		HashSet<String> aShownSquareIds;
		HashSet<String> aFetchSquares;
		synchronized (oSquaresLock)
		{
			aShownSquareIds = new HashSet<>(aShownSquares.keySet());
			for (String sSquareId : aVisibleSquares)
			{
				if (aShownSquares.containsKey(sSquareId))
				{
					aShownSquareIds.remove(sSquareId);
				}
				else
				{
					aWaitingSquares.add(sSquareId);				
				}
			}
			if(aShownSquareIds.size() > 0)
				removeSquaresFromMap(aShownSquareIds);
			aAskedSquares.removeAll(aShownSquareIds);



			//запрашиваем БД
			aFetchSquares = new HashSet<String>(aWaitingSquares);
		}
		// Squares already asked and still kept on the map are skipped for both the database and the server.
		aFetchSquares.removeAll(aAskedSquares);
		if(aFetchSquares.size() > 0)
			addSquaresToMap(oGeoManager.getCachedSquares(aFetchSquares, eMode.ordinal()), "FROM DATABASE");
		if(aFetchSquares.size() > 0)
		{ //запрашиваем сервер и показываем полученные квадраты
			// Marked as asked before the request, so a later pass does not repeat it.
			aAskedSquares.addAll(aFetchSquares);
			AtomicBoolean bShouldMerge = new AtomicBoolean();
			Square[] aRetrievedSquares = oGeoManager.askSquares(aFetchSquares, eMode.toFilterVal(), bShouldMerge);
			// With the merge flag set, returned squares leave the asked set, so the next pass
			// requests them again.
			if (aRetrievedSquares != null && bShouldMerge.get())
				for(Square oSquare : aRetrievedSquares)
				{
					aAskedSquares.remove(oSquare.sId);
				}
			addSquaresToMap(aRetrievedSquares, "FROM SERVER");
		}
	}

	/**
	 * Размещает на карте новые полученные квадраты.
	 * 
	 * @param oSquareArr
	 *            Массив полученных квадратов
	 * @param sStage
	 *            Стадия создания -- откуда пришли квадраты -- из кэша или с
	 *            сервера
	 */
	private void addSquaresToMap(Square[] oSquareArr, String sStage)
	{
		Log.i("adding Squares: " + sStage);
		if (oSquareArr == null)
			return;

		for (Square oSquare : oSquareArr)
		{
			Log.d(" -- id:" + oSquare.sId + " ts:" + oSquare.nTimestamp + " size:" + oSquare.oPointsList.size());
			// убираем из ожидающих только свежие квадраты. остальные -- останутся тут.
			boolean bShown;
			synchronized (oSquaresLock)
			{
				if (oSquare.nTimestamp >= Dates.getTimeNow() - SettingsWifi.SQUARE_TTL)
					aWaitingSquares.remove(oSquare.sId);
				bShown = aShownSquares.containsKey(oSquare.sId);
			}
			// если квадрат уже показывается на карте -- и мы сюда попали, то,
			// значит, он обновился и надо перерисовать точки
			if (bShown)
			{
				// если уже показан - то надо удалить его с карты
				Log.d( " ----- remove from map. need to refresh.");
				HashSet<String> aToRemove = new HashSet<String>(1);
				aToRemove.add(oSquare.sId);
				// Removal and the later add are both posted to the same main-thread Handler, so
				// the old markers go before the new ones appear.
				removeSquaresFromMap(aToRemove);
			}
			// рисуем новый квадрат (или заново -- перерисованный)
			if (aVisibleSquares.contains(oSquare.sId))
			{ // если он тут -- значит надо рисовать
				Log.d( " ----- adding to map.");
				// готовим маркеры до основного потока, а ставим их на карту в нем
				preparePointsForMap(oSquare);
				addPointsToMap(oSquare);
			}
		}
	}

	/**
	 * Функция готовит маркеры для точек квадрата и сохраняет их в oTag точки
	 * для дальнейшего быстрого отображения.
	 * 
	 * @param oSquare
	 */
	private void preparePointsForMap(Square oSquare)
	{
		if (oSquare.oPointsList == null)
			return;
		try
		{
			if (!oParentHolder.isFinishing())
			{
				MapBitmapFactory oBitmapFactory = MapBitmapFactory.getInstance(oParentHolder.getResources());
				Point oPoint;

				for (String sPoint : oSquare.oPointsList)
				{
					oPoint = oSquare.oPoints.get(sPoint);

					// аттрибут oPoint.oTag хранит в себе параметры для отображения
					// точки на карте. Если его нет -- надо создать точку.
					if (oPoint.oTag != null)
						continue;

					MarkerOptions marker = new MarkerOptions();
					// LatLng takes latitude first, so fY is latitude and fX is longitude.
					marker.position(new LatLng(oPoint.fY, oPoint.fX));

					if (oPoint.eType == Point.EPointType.PT_NETWORK)
					{
						marker.icon(oBitmapFactory.getNetworkImageDescriptor(oPoint, false));
						marker.snippet(oPoint.oID.getKey());
					}
					else
					{
						marker.flat(true);
						marker.icon(oBitmapFactory.getBulkImageDescriptor(oPoint.nCount));
						marker.anchor(0.5f, 0.5f);
						marker.snippet("");
					}
					
					oPoint.oTag = marker;
				}
			}
		}
		catch (Exception e)
		{}
	}

	/**
	 * ставит на карту маркеры точек квадрата, заменяя у каждой точки
	 * заготовку маркера на сам маркер
	 * 
	 * @param oSquare
	 */
	private void addPointsToMap(final Square oSquare)
	{
		oHandler.post(new Runnable() {
			@Override
			public void run()
			{
				// добавляем все точки из присланного квадрата
				Point oPoint;

				for (String sPoint : oSquare.oPointsList)
				{
					try
					{
						oPoint = oSquare.oPoints.get(sPoint);
						// oTag changes from MarkerOptions to Marker. The square counts as shown
						// only after all its markers are added.
						if (oPoint.oTag != null)
							oPoint.oTag = oMap.addMarker((MarkerOptions)oPoint.oTag);
					}
					catch (Exception e)
					{}
				}
				// помещаем полученный квадрат в список показанных.
				synchronized (oSquaresLock)
				{
					aShownSquares.put(oSquare.sId, oSquare);
				}
			}
		});
	}

	/**
	убираем все маркеры в позиции lng и рисуем маркер выбранной точки.
	*/
	public void reDrawMarkers(LatLng lng, int selPos)
	{
		List<Point> oPointsList = getPointFromPosition(lng);
		for(Point p: oPointsList)
		{
			((Marker) p.oTag).remove();
		}

		// selPos must lie within the number of points at this position.
		Point point = oPointsList.get(selPos);

		MarkerOptions marker = new MarkerOptions();
		marker.position(lng);

		MapBitmapFactory oBitmapFactory = MapBitmapFactory.getInstance(oParentHolder.getResources());

		if (point.eType == Point.EPointType.PT_NETWORK)
		{
			marker.icon(oBitmapFactory.getNetworkImageDescriptor(point, false));
			marker.snippet(point.oID.getKey());
		}
		else
		{
			marker.flat(true);
			marker.icon(oBitmapFactory.getBulkImageDescriptor(point.nCount));
			marker.anchor(0.5f, 0.5f);
			marker.snippet("");
		}
		if(oMap != null)
			point.oTag = oMap.addMarker(marker);
	}
	
	/**
	 * ходит по списку квадратов, которые надо удалить, удаляет все точки с
	 * карты и убирает их из показанных. Если удаляются все -- очищает карту
	 * 
	 * @param aSetForRemove
	 */
	private void removeSquaresFromMap(final HashSet<String> aSetForRemove)
	{

		if (oMap != null)
		{
			oHandler.post(new Runnable() {
				@Override
				public void run()
				{
					// Only sizes are compared. Equal sizes clear the whole map, including other
					// markers, and the search marker is re-added. An empty set with nothing shown
					// also takes this branch.
					synchronized (oSquaresLock)
					{
						if (aSetForRemove.size() == aShownSquares.size())
						{
							oMap.clear();
							aShownSquares.clear();
							oParentHolder.showSearchMarker();
						}
						else
							for (String sId : aSetForRemove)
							{
								// убрать с карты
								Log.d("remove square " + sId);
								removeFromMap(aShownSquares.get(sId));
							}
					}
				}
			});
		}
	}

	/**
	 * выполняет удаление точек квадрата с карты и убирает квадрат из
	 * показанных
	 * 
	 * @param oSquare
	 */
	public void removeFromMap(Square oSquare)
	{
		if (oSquare != null && oSquare.oPointsList != null)
			for (String sPoint : oSquare.oPointsList)
			{
				Point oPoint = oSquare.oPoints.get(sPoint);
				if (oPoint.oTag == null)
					continue;
				((Marker) oPoint.oTag).remove();
				// Clearing oTag lets preparePointsForMap rebuild the marker next time.
				oPoint.oTag = null;
			}
		if (oSquare != null)
			synchronized (oSquaresLock)
			{
				aShownSquares.remove(oSquare.sId);
			}
	}
	

	/**
	Находит точку по ее ИД.*/
	public Point getPoint(String sPointId)
	{
		Square oSquare;
		try 
		{
			for (String sSquare: aShownSquares.keySet())
			{
				oSquare = aShownSquares.get(sSquare);
				if(oSquare != null && oSquare.oPointsList.contains(sPointId))
				{
					return oSquare.oPoints.get(sPointId);
				}
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	

	
/**
 находит по позиции (не очень хороший способ, но он есть)	
 */
	public List<Point> getPointFromPosition(LatLng oLatLng)
	{
		List<Point> oRes=new ArrayList<Point>();
		List<String> seenIds=new ArrayList<String>();

		Square oSquare;
		try 
		{
			for (String sSquare: aShownSquares.keySet())
			{
				oSquare = aShownSquares.get(sSquare);
				if(oSquare != null)
				{
					for (String sPoint : oSquare.oPointsList)
					{
						Point oPoint = oSquare.oPoints.get(sPoint);
						// Only points with a prepared or placed marker match. Positions must be
						// exactly equal.
						if (oPoint.oTag == null)
							continue;
						// A point listed in several squares is returned once.
						if(oLatLng.equals(oPoint.getPosition()) && !seenIds.contains(sPoint))
							{
								oRes.add(oPoint);
								seenIds.add(sPoint);
							}
					}
				}
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return oRes;
	}
}
