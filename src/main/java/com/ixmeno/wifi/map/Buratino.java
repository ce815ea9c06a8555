/*
 * Converts longitude and latitude into integer tile indices at a given zoom and collects the tile
 * keys that cover an area. normX and normY scale a coordinate into a fixed-point range, getSquareX
 * and getSquareY shift that down to the number of tiles at the zoom, and getFitSquares walks every
 * tile between two corners, building keys zoom:x:y in the form DbGeoCache reads. getNearestSquares
 * turns a radius in metres into a box around a point and hands that box to getFitSquares.
 */
package com.ixmeno.wifi.map;

import android.util.Log;

import java.util.HashSet;

public class Buratino {
    private static final String TAG = "Buratino";

    public final static long RES = 2;
    public final static long M = 3;

    public static long normX(double fX) {
        // fRes is 1 << 16, so the factor is 2^32 and longitude -180..180 maps onto 0..2^32.
        double fRes = (double)(1L << (32L / RES));
        double fXnorm = (fX + 180.0) * (fRes * fRes);

        return (long)fXnorm / 360L;
    }

    public static long normY(double fY) {
        double fRes = (double)(1L << (32L / RES));
        // The factor here is 2^16 / 2 * 2^16 = 2^31, so latitude 90 down to -90 maps onto 0..2^31,
        // growing southward.
        double fYnorm = (90.0 - fY) * (fRes / RES * fRes);

        return (long)fYnorm / 180L;
    }

    public static long getSquareX(double fX, int nZoom) {
        if (fX > 180.0)
        {
            fX = -360.0 + fX;
        }
        else if (fX < -180.0)
        {
            fX = 360.0 + fX;
        }

        // Shifting by 33 - nZoom leaves 2^(nZoom-1) columns: at zoom 3, longitude -173.1234 gives
        // about 8.2e7, and >> 30 gives 0.
        return normX(fX) >> (32 - ((long)nZoom - 1));
    }

    public static long getSquareY(double fY, int nZoom) {
        // Latitude gets half as many rows: at zoom 3, 65.789 gives (90 - 65.789) * 2^31 / 180 ≈
        // 2.9e8, and >> 30 gives 0, so that point falls in tile 3:0:0.
        return normY(fY) >> (32 - ((long)nZoom - 1));
    }

    public static void test(int nZoom, double fX, double fY) {
        Log.d(TAG, "nZoom: " + nZoom + " fX: " + fX + " fY: " + fY + " = " + nZoom + ":" + getSquareX(fX, nZoom) + ":" + getSquareY(fY, nZoom));
    }

    public static void testSuite() {
        test(3, -173.1234, 65.789);
        test(3, 12.412, -63.719);

        test(17, -173.1234, 65.789);
        test(17, 12.412, -63.719);
    }

    // Gets the set of tile IDs in nMeters around fLat, fLon: getNearestSquares(57.892342, 127.512536, 100, 16);
    public static HashSet<String> getNearestSquares(double fLat, double fLng, int nMeters, int nZoom) {
        double fEquator = 40030.173592041145;
        float fK = nMeters * 1.0f / 1000.0f;
        // fK is the radius in kilometres; dividing by fEquator and scaling by 360 gives degrees,
        // and the longitude step is widened by 1/cos(lat) because meridians draw together away
        // from the equator.
        float fLngDlt = (float)(fK * 360.0f / (fEquator * Math.abs(Math.cos(Math.toRadians(fLat)))));
        float fLatDlt = (float)(fK * 360.0f / (fEquator));
        // The first corner is north-east and the second south-west; getFitSquares relies on this
        // order.
        HashSet<String> oRes = getFitSquares(fLng + fLngDlt,
                fLat + fLatDlt,
                fLng - fLngDlt,
                fLat - fLatDlt,
                nZoom);
        Log.d(TAG, "getNearestSquares fLngDlt = " + fLngDlt + " fLatDlt = " + fLatDlt + " set size = " +  oRes.size());
        return oRes;
    }


    public static HashSet<String> getFitSquares(double fX1, double fY1, double fX2, double fY2, int nZoom) {
        Log.d(TAG, "Buratino enter: x1:" + fX1 + " y1:" + fY1 + " x2:" + fX2 +  " y2:" + fY2);
        HashSet<String> oTiles = new HashSet<>();
        long nX1 = getSquareX(fX1, nZoom);
        long nY1 = getSquareY(fY1, nZoom);
        long nX2 = getSquareX(fX2, nZoom);
        long nY2 = getSquareY(fY2, nZoom);

        Log.d(TAG, "nX1 = " + nX1);
        Log.d(TAG, "nX2 = " + nX2);
        Log.d(TAG, "nY1 = " + nY1);
        Log.d(TAG, "nY2 = " + nY2);

        // With x1 east of x2, nX1 is at least nX2; y grows southward, so nY1 (north) is at most
        // nY2.
        if (nX2 <= nX1) {
            for (long nXx = nX1; nXx >= nX2; --nXx) {
                for (long nYy = nY1; nYy <= nY2; ++nYy) {
                    oTiles.add(nZoom + ":" + nXx + ":" +  nYy);
                }
            }
        } else {
            // the range wraps around the antimeridian
            long nMaxT = ((1 << (nZoom - 1)) - 1);
            long nYy = nY1;
            // nMaxT is the last column, 2^(nZoom-1) - 1; when the east edge wrapped past 180 to a
            // small index, columns run from nX2 up to nMaxT and then from 0 up to nX1.
            for (long nXx = nX2; nXx <= nMaxT; ++nXx) {
                for (nYy = nY1; nYy <= nY2; ++nYy) {
                    oTiles.add(nZoom + ":" + nXx + ":" + nYy);
                }
            }

            for (long nXx = 0; nXx <= nX1; ++nXx) {
                for (nYy = nY1; nYy <= nY2; ++nYy) {
                    oTiles.add(nZoom + ":" + nXx + ":" + nYy);
                }
            }
        }

        Log.d(TAG, "buratino count = " + oTiles.size());
        return oTiles;
    }
}
