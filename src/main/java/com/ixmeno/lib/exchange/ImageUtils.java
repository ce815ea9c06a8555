/*
 * Renders one text string onto a new transparent ARGB bitmap of the requested size, centred on
 * both axes, using a condensed light typeface when the platform can create it.
 */
package com.ixmeno.lib.exchange;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * Различные операции с изображениями
 */
public class ImageUtils
{
	/**
	 * Created on the first drawText call and reused for every later call.
	 */
	private static Typeface oRobotoLite;

	/**
	 * Отрисовывает на изображении заданный текст
	 * @param nX
	 * @param nY
	 * @param sText
	 * @param nSize
	 * @param nForeColor
	 * @return
	 */
	public static Bitmap drawText(int nX, int nY, String sText, float nSize, int nForeColor)
	{
		Bitmap oBitmap = Bitmap.createBitmap(nX, nY, Bitmap.Config.ARGB_8888);

		Paint oPaint = new Paint();
		oPaint.setAntiAlias(true);
		oPaint.setSubpixelText(true);

        Canvas oCanvas = new Canvas(oBitmap);

        oCanvas.drawARGB(0, 0, 0, 0);

		if (oRobotoLite == null)
		{
        	oRobotoLite = Typeface.create("Roboto Condensed Light", Typeface.NORMAL);
        }

		if (oRobotoLite != null)
			oPaint.setTypeface(oRobotoLite);

        oPaint.setTextSize(nSize);
        Rect oTextRect = new Rect();
        oPaint.getTextBounds(sText, 0, sText.length(), oTextRect);
        float nTextY = oTextRect.height();
        float nTextX = oTextRect.width();

        oPaint.setColor(nForeColor);
        // The glyph bounds are shifted by their left and bottom offsets. For example, nX=100 with
        // bounds width 40 and left 2 gives x = 30 - 2 = 28; nY=50 with height 20 and bottom 5 puts
        // the baseline at 35 - 5 = 30.
        oCanvas.drawText(sText, (nX-nTextX)/2-oTextRect.left, (nY+nTextY)/2-oTextRect.bottom, oPaint);

		return oBitmap;
	}
}
