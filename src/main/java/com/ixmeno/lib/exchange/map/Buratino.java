/*
 * Converts longitude and latitude into integer map square indices at a zoom level and collects the
 * keys "zoom:x:y" of the squares covering a box around a point. normX and normY scale degrees to a
 * 32-bit and 31-bit range, getSquareX and getSquareY drop low bits to get column and row, and
 * getFitSquares walks every column and row between two corners, splitting the walk in two when the
 * box crosses longitude 180. getNearestSquares turns a radius into degree offsets and passes the
 * resulting box to getFitSquares.
 */
package com.ixmeno.lib.exchange.map;

import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.Log;

import java.util.HashSet;

/**
 * Класс, вычисляющий координаты квадратов карты.
 */
public class Buratino {
	
	// возвращает номер карты (mapkey)
	public static long normX(double fX)
	{
		// Maps -180..180 onto 0..2^32; for example fX = 0 gives 2^31.
		return (long) ((fX + 180) * ((long)1 << 32)) / 360;
	}
	
	public static long normY(double fY)
	{
		// Maps latitude 90 to 0 and -90 to 2^31, so rows grow southward; one unit spans the same
		// number of degrees as in normX.
		return (long) ((90 - fY) * ((long)1 << 31)) / 180;
	}
	

	public static final long RES = 2;
	public static final long M = 3;
	
	public static long getSquareX(double fX, int nZoom)
	{
		// Longitudes above 180 or below -180 are wrapped.
		if (fX > 180.0)
			fX -= 360.0;
		else if (fX < -180.0)
			fX += 360.0;
		long nMapKeyX;
		
		nMapKeyX = normX(fX);
		
		// The shift is 33 - nZoom, leaving 2^(nZoom-1) columns; at zoom 3 the shift is 30, giving
		// 4 columns of 90 degrees, and fX = 0 falls in column 2.
		nMapKeyX = nMapKeyX >> (32 - (nZoom + RES - M));	
		return nMapKeyX;
	}

	public static long getSquareY(double fY, int nZoom)
	{
		long nMapKeyY;

		nMapKeyY = normY(fY);
		
		// Latitude is neither clamped nor wrapped; at zoom 3 latitude 45 gives row 0 and -45 gives
		// row 1.
		nMapKeyY = nMapKeyY >> (32 - (nZoom + RES - M));	
		return nMapKeyY;
	}
	
	public static void test(int nZoom, double fX, double fY)
	{
		Log.d("nZoom: " + nZoom + " fX: " + fX + " fY: " + fY + " = " + nZoom + ":" + getSquareX(fX, nZoom) + ":" + getSquareY(fY, nZoom));
	}
	
	public static void testSuite()
	{
		test(3, -173.1234, 65.789);
		test(3, 12.412, -63.719);
		test(17, -173.1234, 65.789);
		test(17, 12.412, -63.719);
		
	}
	
	public static HashSet<String> getNearestSquares(double lat, double lng, int radius, int level)
	{
		final float fKm2Deg = 1000;
		// радиус в км, умноженный на 360 градусов
		double radiusInKm360 = radius*1.f/fKm2Deg*360.f;
		
		// Бурата вычисляет в градусах смещение (дельту) от нужного центра
		
		final double EARTH_LENGTH = 40030.173592041145; // длина окружности Земли, км
		
		// Circumference of the parallel at lat; at latitude 60 it is about 20015 km, doubling the
		// longitude offset, and near the poles it approaches zero, making the offset very large.
		final double LAT_BOTTOM_FAR = Math.abs(Math.cos(Math.toRadians(lat))) * EARTH_LENGTH;
		
		float fLngDelta = (float)(radiusInKm360 / LAT_BOTTOM_FAR);
		float fLatDelta = (float)(radiusInKm360 / EARTH_LENGTH);
		
		// Longitudes pushed past 180 are wrapped once by getSquareX, which is what can make the
		// east column smaller than the west one in getFitSquares.
		HashSet<String> hSquares = getFitSquares(lng + fLngDelta, lat + fLatDelta, lng - fLngDelta, lat - fLatDelta, level);
		if (SettingsExchange.toLog) Log.d("getNearestSquares fLngDlt = " + fLngDelta + " fLatDlt = " + fLatDelta + " set size = " + hSquares.size());
		
		return hSquares;
		
	}
	
	public static HashSet<String> getFitSquares(double fEast, double fNorth, double fWest, double fSouth, int nZoom)
	{
		Log.d("Buratino enter: x1:" + fEast + " y1:" + fNorth + " x2:" + fWest + " y2:" + fSouth);
		HashSet<String> hSquares = new HashSet<String>();
		String sIndex;
		
		long nX1 = Buratino.getSquareX(fEast, nZoom);
		// North gives the smaller row number because rows grow southward, so nY1 to nY2 runs north
		// to south.
		long nY1 = Buratino.getSquareY(fNorth, nZoom);
		long nX2 = Buratino.getSquareX(fWest, nZoom);
		long nY2 = Buratino.getSquareY(fSouth, nZoom);

		Log.d("nX1 = " + nX1 );
		Log.d("nX2 = " + nX2 );
		Log.d("nY1 = " + nY1 );
		Log.d("nY2 = " + nY2 );
		
		int nSquareCount = 0;
		// общий случай
		if (nX2 <= nX1)
		{
			for(long nX = nX2; nX <= nX1; nX++)
				for(long nY = nY1; nY <= nY2; nY++)
				{
					sIndex = String.valueOf(nZoom) + ":" + nX + ":" + nY; 
					hSquares.add(sIndex);
					nSquareCount ++;
				}
		}
		else
		// вылазим за 180. Первый кусок
		{
			// Highest column index, 2^(nZoom-1) - 1, which is 3 at zoom 3; a box with its west
			// edge in column 3 and its east edge in column 0 collects column 3 and then column 0.
			long lastX = (1 << (int)(nZoom + RES - M)) - 1; 
			for(long nX = nX2; nX <= lastX; nX++)
			{
				for(long nY = nY1; nY <= nY2; nY++)
				{
					sIndex = String.valueOf(nZoom) + ":" + nX + ":" + nY; 
					hSquares.add(sIndex);
					nSquareCount ++;
				}
			}

			// Вылазим за 180. Второй кусок
			for(long nX = 0; nX <= nX1; nX++)
			{
				for(long nY = nY1; nY <= nY2; nY++)
				{
					sIndex = String.valueOf(nZoom) + ":" + nX + ":" + nY; 
					hSquares.add(sIndex);
					nSquareCount ++;
				}
			}
		}
		
		Log.d("buratino count = " + nSquareCount);
		return hSquares;
	}
	
	
}
