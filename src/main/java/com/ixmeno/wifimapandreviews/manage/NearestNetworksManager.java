/*
 * Keeps a bounded, distance-ordered set of network points around the last known location and
 * refills it from cached and server map squares. setLocation filters out small moves and hands the
 * work to ExchangeCommander. There onSetLocation drops points now out of range, picks a square
 * level from the search radius, and feeds cached squares and then server squares through
 * processSquares. aNearestPoints is the lock for both the point set and its key set, and
 * getNearestNetworks copies the points out under the same lock.
 */
package com.ixmeno.wifimapandreviews.manage;

import android.content.Context;
import android.location.Location;

import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.map.Buratino;
import com.ixmeno.wifimapandreviews.model.Point;
import com.ixmeno.wifimapandreviews.model.Square;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class NearestNetworksManager {

	
	private static final boolean DEBUG = false;
	
	public interface NearestNetworksCallback
	{
		void onChangeNearest();
		
		void onStateLoading(int radius);
		
		void onStateFinish();
	}
	
	private final NearestNetworksCallback oCallback;

	/**************************************
	 * Дополнительные поля
	 *************************************/
	private final GeoManager oGeoManager;

	/**************************************
	 * Основнные поля
	 *************************************/
	private Location		 oLocation;
	private Location		 oProcessedLoc;
	/**
	 * Search radius in metres. It starts at 300, incMaxDistance doubles it with no upper bound,
	 * and resetMaxDistance sets it back to 300.
	 */
	private float 			 fMaxDist = 300;

	private static final float MIN_DIST_TO_MAINTAIN = 5;
	private static final int MAX_COUNT = 20;
	
	private int level = 20;
	/**
	 * Square ids still to be requested from the server.
	 */
	private HashSet<String> aWaitingSquares;
	/**
	 * Square ids already sent to the server. An id leaves this set only when a square with that id
	 * comes back, so a square that got no answer is not requested again.
	 */
	private HashSet<String> aAskedSquares;
	private TreeSet<Point> aNearestPoints  ;
	/**
	 * Keys of the points in aNearestPoints. The TreeSet dedupes by comparator, so this set is what
	 * keeps the same point from being added twice.
	 */
	private HashSet<String> aNearestPointsKeys;
	
	private boolean hasConnected = false;
	/**
	 * Orders by distance and breaks ties by name, because the TreeSet treats a comparison of 0 as
	 * a duplicate and would drop a second point at equal distance. A null side is handled by
	 * asking the other side and negating the result.
	 */
	private Comparator<Point> oPointComparator = new Comparator<Point>() {
		@Override
		public int compare(Point lhs, Point rhs) 
		{
			int n = (lhs != null)? lhs.compareDistanceTo(rhs) : (rhs != null)? -rhs.compareDistanceTo(lhs) : 0;
			if (n == 0)
			{
				n = (lhs != null)? lhs.compareNameTo(rhs) : (rhs != null)? -rhs.compareNameTo(lhs) : 0;
			}
			return n;
		}
	};
	
	/**
	 * конструктор
	 * @param oContext
	 * @param oCallback
	 */
	public NearestNetworksManager(Context oContext, NearestNetworksCallback oCallback) {
		this.oCallback = oCallback;
		oGeoManager = GeoManager.getInstance(oContext);
		aWaitingSquares = new HashSet<>();
		aAskedSquares = new HashSet<>();
		aNearestPoints = new TreeSet<>(oPointComparator);
		aNearestPointsKeys = new HashSet<>();
	}

	
	public void setLocation(Location oLoc) {
		
		if (oLoc != null)
		{
			// A jump farther than the current radius drops the radius back to the 300 m default
			// before the new search.
			if ((oLocation != null) && (oLocation.distanceTo(oLoc) > fMaxDist)) resetMaxDistance();
			// A move under 5 m keeps the old location and schedules no search.
			if ((oLocation != null) && (oLocation.distanceTo(oLoc) < MIN_DIST_TO_MAINTAIN)) return;
			
			oLocation = oLoc;
		}
		// A null argument with a known location reruns the search at the stored location, which
		// picks up a radius changed by incMaxDistance.
		if (oLocation != null)
		ExchangeCommander.execute(()->onSetLocation());
	}
	
	private synchronized void onSetLocation() {
		synchronized (aNearestPoints) {
		// When the last processed centre is farther than the radius from the new one, no kept
		// point can still qualify, so both sets are emptied.
		if ((oProcessedLoc != null) && (oProcessedLoc.distanceTo(oLocation) > fMaxDist))
		{
			aNearestPoints.clear();
			aNearestPointsKeys.clear();
		}
		// Distances are recomputed from the new centre, and a point beyond the radius leaves both
		// sets together.
		for (Iterator<Point> it = aNearestPoints.iterator(); it.hasNext();)
		{
			Point oPoint = it.next();
			oPoint.calculateLocationFrom(oLocation, 0);
			if (oPoint.fDist > fMaxDist)
			{
				it.remove();
				aNearestPointsKeys.remove(oPoint.getKey());
			}
		}
		}
		
		oCallback.onStateLoading((int) fMaxDist);
		
		//определить размер квадратов, в зависимости от нужного масштаба
		if (fMaxDist > 3000) level = 13;
		else if (fMaxDist > 800) level = 17;
		else level = 18;

		// Level has just been set to 13, 17 or 18, so step resolves to 3. Example: 300 m gives
		// level 18, 1200 m after two doublings gives 17, and 4800 m gives 13.
		int step = (level == 20)? 1 : 3;

		HashSet<String> aSquares = Buratino.getNearestSquares(oLocation.getLatitude(), oLocation.getLongitude(), (int)fMaxDist, level);
		// The pending ids become every square around the centre plus any still pending, minus
		// those already asked.
		aWaitingSquares.addAll(aSquares);
		aWaitingSquares.removeAll(aAskedSquares);

		//получить аппликушку в кэше, получить сетки
		processSquares(oGeoManager.getCachedSquares(aSquares, GeoManager.EPointShowModes.fromFilterVal(step).ordinal()));
		//получить аппликушку у сервера
		aAskedSquares.addAll(aWaitingSquares);
		// Out-parameter filled by askSquares; its value is published through hasConnected().
		AtomicBoolean hasConnected = new AtomicBoolean();
		Square[] oSq = oGeoManager.askSquares(aWaitingSquares, step, hasConnected);
		this.hasConnected = hasConnected.get();
		processSquares(oSq);
		// Recorded only after both passes, so the next run compares against the centre whose
		// points are in the set.
		oProcessedLoc = oLocation;
		oCallback.onStateFinish();
		oCallback.onChangeNearest();
	}
	
	
	private void processSquares(Square[] oSq) 
	{
		synchronized (aNearestPoints) {
		if (oSq != null)
		for (Square oSquare :  oSq)
		{
			// A returned square clears its id from both the pending and asked sets, so a cached
			// hit also keeps that square out of the server request.
			aWaitingSquares.remove(oSquare.sId);
			aAskedSquares.remove(oSquare.sId);
			if (oSquare.oPointsList != null)
			for (String sPointKey : oSquare.oPointsList)
			{
				Point oCell = oSquare.oPoints.get(sPointKey);
				oCell.calculateLocationFrom(oLocation, 0);
				// A point joins only when it is within the radius and its key is not already
				// present.
				if ((oCell.fDist <= fMaxDist) && (!aNearestPointsKeys.contains(sPointKey)))
				{
					aNearestPointsKeys.add(sPointKey);
					aNearestPoints.add(oCell);
				}
			}
			// Trims the set to MAX_COUNT (20) after each square by removing the first element in
			// comparator order.
			while (aNearestPoints.size() > MAX_COUNT)
			{
				Point oPoint = aNearestPoints.pollFirst();
				aNearestPoints.remove(oPoint);
				aNearestPointsKeys.remove(oPoint.getKey());
			}
		}
		}
		
	}
	
	/**
	 * получить ближайшие точки
	 * @return
	 */
	public Point[] getNearestNetworks() {
		// The copy is taken under the set's lock, so callers get a snapshot that a running search
		// cannot change.
		synchronized (aNearestPoints) {
			return aNearestPoints.toArray(new Point[aNearestPoints.size()]);
		}
	}
	
	/**
	 * увеличить дальность вдвое
	 */
	public void incMaxDistance() 
	{
		fMaxDist *= 2;
	}
	
	public void resetMaxDistance()
	{
		fMaxDist = 300;
	}
	
	public boolean hasConnected()
	{
		return hasConnected;
	}
}
