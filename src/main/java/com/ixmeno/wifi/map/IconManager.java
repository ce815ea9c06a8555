/*
 * Builds and caches pin bitmaps for map markers from an access type and a spot type. getIcon picks
 * a coloured pin background by access type, then draws a spot-type icon or, failing that, a level
 * image into the upper part of the pin. The result is stored in a SparseArray under a number made
 * from the type combination. Later calls with the same types reuse the cached bitmap and only wrap
 * it in a new BitmapDrawable.
 */
package com.ixmeno.wifi.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.ixmeno.wifil.R;

public class IconManager {
    private final Resources resources;
    private final float scaleDensity;

    public IconManager(Resources resources) {
        this.resources = resources;
        // Density converts the 12 dp gap below the inner icon into pixels.
        this.scaleDensity = resources.getDisplayMetrics().density;
    }

    public BitmapDrawable getIcon(Point.EPointAccessType accessType,
                                  Point.EPointSpotType spotType) {
        // The level is fixed at 3, so the fallback image is net_pin_level_3.
        int iLevel = 3;

        // cache key built from spot type, access type and level
        int spotIndex = spotType.ordinal() * 100;
        int accessIndex = accessType.ordinal() * 10;
        int readIndex = spotIndex + accessIndex + iLevel;
        Bitmap oBitmap = oNetBitmaps.get(readIndex);
        if (oBitmap == null) {
            {
                Bitmap oBg;
                // AT_UNKNOWN gets the gray pin and TYPE_COMMERCIAL the orange one; TYPE_PRIVATE
                // and TYPE_OPEN both get the green one.
                if (accessType == Point.EPointAccessType.AT_UNKNOWN) {
                    oBg = BitmapFactory.decodeResource(resources, R.drawable.pin_gray_pr);
                } else if (accessType == Point.EPointAccessType.TYPE_COMMERCIAL) {
                    oBg = BitmapFactory.decodeResource(resources, R.drawable.pin_orange_pr);
                } else {
                    oBg = BitmapFactory.decodeResource(resources, R.drawable.pin_green_pr);
                }

                // A Canvas needs a mutable bitmap, so a new ARGB bitmap the size of the background
                // is made to draw the background and the inner icon onto.
                oBitmap = Bitmap.createBitmap(oBg.getWidth(), oBg.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas oCanvas = new Canvas(oBitmap);

                {
                    Drawable oBgDrawable = new BitmapDrawable(resources, oBg);
                    oBgDrawable.setBounds(0, 0, oBg.getWidth() - 1, oBg.getHeight() - 1);
                    oBgDrawable.draw(oCanvas);
                }

                Bitmap oBmpLevel = BitmapFactory.decodeResource(resources, getLevelImageId(iLevel));
                Drawable oDrwLevel = new BitmapDrawable(resources, oBmpLevel);

                int iPinW = oBg.getWidth();
                int iPinH = oBg.getHeight();

                // The level image's size sets the box for whichever inner icon is drawn, so a
                // spot-type icon is scaled into that same box.
                final int img_w = oBmpLevel.getWidth();
                final int img_h = oBmpLevel.getHeight();

                final Bitmap oTypeBitmap = BitmapFactory.decodeResource(resources, getSpotTypeImageId(spotType));
                // PST_UNKNOWN, or a type icon that failed to decode, falls back to the level
                // image.
                if (spotType != Point.EPointSpotType.PST_UNKNOWN && oTypeBitmap != null) {
                    Drawable oDrw = new BitmapDrawable(resources, oTypeBitmap);
                    // offset is the bottom edge of the inner icon, 12 dp above the pin's bottom:
                    // with density 2 and a 100 px pin it is 76, and a 40 px icon gets its top at
                    // (76 - 40) / 2 = 18, centred horizontally.
                    final int offset = (int) (iPinH - 12 * scaleDensity);
                    oDrw.setBounds(
                            (iPinW - img_w) / 2,
                            (offset - img_h) / 2,
                            (iPinW + img_w) / 2,
                            offset
                    );
                    oDrw.draw(oCanvas);
                } else {
                    final int offset = (int) (iPinH - 12 * scaleDensity);
                    oDrwLevel.setBounds(
                            (iPinW - img_w) / 2,
                            (offset - img_h) / 2,
                            (iPinW + img_w) / 2,
                            offset
                    );
                    oDrwLevel.draw(oCanvas);
                }
            }
            oNetBitmaps.put(readIndex, oBitmap);
        }

        // The cached bitmap is shared, but each call returns its own drawable, so every marker
        // holds a separate one.
        return new BitmapDrawable(resources, oBitmap);
    }

    /**
     * Finished bitmaps by combined key; entries are only added, never removed.
     */
    private final SparseArray<Bitmap> oNetBitmaps = new SparseArray<>(300);

    /**
     * Types without a case here, such as PST_BUSINESS or PST_BANK, get the unknown icon.
     */
    private static int getSpotTypeImageId(Point.EPointSpotType eType) {
        switch (eType) {
            case PST_CAFE:
                return R.drawable.chooseicon_cafe;
            case PST_CINEMA:
                return R.drawable.chooseicon_movie;
            case PST_AIRPORT:
                return R.drawable.chooseicon_airport;
            case PST_SHOP:
                return R.drawable.chooseicon_shop;
            case PST_BAR:
                return R.drawable.chooseicon_bar;
            case PST_FITNESS:
                return R.drawable.chooseicon_fitness;
            case PST_HOME:
                return R.drawable.chooseicon_home;
            case PST_HOTEL:
                return R.drawable.chooseicon_hotel;
            case PST_LIBRARY:
                return R.drawable.chooseicon_library;
            case PST_MUSEUM:
                return R.drawable.chooseicon_museum;
            case PST_PARK:
                return R.drawable.chooseicon_park;
            case PST_POST:
                return R.drawable.chooseicon_post;
            case PST_RAILWAY:
                return R.drawable.chooseicon_railway;
            case PST_SALON:
                return R.drawable.chooseicon_salon;
            case PST_SCHOOL:
                return R.drawable.chooseicon_school;
        }

        return R.drawable.chooseicon_unknow;
    }

    /**
     * Any level other than 1 to 3 gets the level 0 image.
     */
    private static int getLevelImageId(int iLevel) {
        switch (iLevel) {
            case 1:
                return R.drawable.net_pin_level_1;
            case 2:
                return R.drawable.net_pin_level_2;
            case 3:
                return R.drawable.net_pin_level_3;
        }

        return R.drawable.net_pin_level_0;
    }

}
