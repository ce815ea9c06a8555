/*
 * Loads, caches and draws images for the UI. requestImages checks ImageCache first, fetches misses
 * from the picture server through requestImage and writes them back to the cache; saveImages
 * stores a whole collection. drawInCircle crops any bitmap into a round avatar with a white ring.
 * fillReviewAvatar and getReviewAvatar build a lettered avatar from the initials of a review's
 * signature or text, which drawAvatarBySign paints on a colour picked from aColors.
 */
package com.ixmeno.wifimapandreviews.manage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.files.Image;
import com.ixmeno.lib.exchange.files.ImageCollection;
import com.ixmeno.wifimapandreviews.model.Review;
import com.ixmeno.wifimapandreviews.utils.SettingsWifi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public class ImageManager
{
    /**
     * Radius in pixels of generated avatars; drawInCircle also uses it as the reference size when
     * scaling its ring width.
     */
    private static final int AVATAR_CIRCLE_SIZE = 50;
    private static boolean SHOW_BAN = false;

	/**
	 * Loaded from assets on first use, then shared by every later avatar.
	 */
	private static Typeface oRobotoLite;

    private static final String[] aColors = {"#ff2e4974", "#ff6ba97b", "#ffbc5151", "#ff6599cf", "#ff403d89",
            "#ffe16d8e", "#ff6c418a", "#ff9ab067", "#ff89563d", "#ffbc7529", "#ffd6aa25", "#ff989487",
            "#ff6bb78f", "#ff7f6f9a", "#ffea5f83", "#ff24568e", "#ff7aa40a", "#ff62786b",
            "#ff786a62", "#ff373432", "#ffe85700", "#ff476a85", "#ff349478", "#ff80a3b3",
            "#ff1c8dc2", "#ffdd7695", "#ffe9a939", "#ffb96146", "#ff78964e", "#ff72776a",
            "#ff3c4445", "#ff0b232c", "#ff7478cf", "#ff285592", "#ff04adbc", "#ff250a00",
            "#ff970000", "#ff333333", "#ffb5ac8d", "#ff5b1d1d", "#ff1d405b", "#ff496c87",
            "#ff498770", "#ffd4af56", "#ffd87d2c", "#ffd43e16", "#ffaa0b0b", "#ff97665b",
            "#ff948986", "#ff704237", "#ff6f7037", "#ff95961c", "#ff5078ba", "#ff4e3e77",
            "#ff3d3552", "#ffeaaa11", "#ff4b6912", "#ff717e48", "#ff4e5149" };
    
    
	public static void saveImages(Context oContext, ImageCollection oImages)
	{
		for (Image oImg : oImages)
		{
			Log.d("saving image " + oImg.getFullKey());
			ImageCache.saveImage(oImg.getFullKey(), oImg.getBitmap());
		}
	}

	
	public static ImageCollection requestImages(ImageCollection oImages)
	{
		ImageCollection oImagesResult = new ImageCollection();
		for (Image oImg : oImages)
		{
			Bitmap oBmp = null;
			Log.d("reading file: " + oImg.getFullKey());
			oBmp = ImageCache.readImage(oImg.getFullKey());
			
			boolean isFromCache = oBmp != null;
			
			// Keys starting with out_ are never fetched and can only come from the cache.
			if (!oImg.getFullKey().startsWith("out_") && !isFromCache)
			{
				Log.d("requesting from server: " + oImg.getFullKey());
				String sSize = oImg.getSize().string();
				oBmp = requestImage(oImg.getKey(), sSize);
				
				// A small image whose key is longer than 10 characters and which comes back under
				// 64 px on either side is fetched again at medium size. For example, a 48x80
				// result triggers the second request.
				if (oImg.getSize() == Image.EImageSize.IS_SMALL && (oImg.getKey().length() > 10) && (oBmp != null) && ((oBmp.getHeight()<64) || (oBmp.getWidth()<64)))
				{
					Log.d("too small. requesting from server: " + oImg.getFullKey());
					oBmp = requestImage(oImg.getKey(), Image.EImageSize.IS_MED.string());
				}
			}
			
			// Images with no bitmap from either the cache or the server are left out of the
			// result.
			if (oBmp != null)
			{
				oImagesResult.add(oImg.setBitmap(oBmp));
				
				if (!isFromCache)
				{
					// Only freshly fetched bitmaps are written back, under the requested full key,
					// so a medium image fetched instead of a small one is cached under the small
					// key.
					ImageCache.saveImage(oImg.getFullKey(), oBmp);
				}
			}
		}		
		
		return oImagesResult;
	}

	
	public static Bitmap requestImage(String sImgId, String sImgSize)
	{
		// While SHOW_BAN is false, the id "ban" is never requested.
		if (!SHOW_BAN && sImgId.equals("ban"))
			return null;
    	Bitmap bmp = null; 
        try 
        {
            // Builds the picture URL from SRV_WIFI_PIC with key and size as query parameters; a
            // URISyntaxException yields null.
            URI uri = new URI(Uri.parse(SettingsWifi.SRV_WIFI_PIC.get())
                    .buildUpon()
                    .appendQueryParameter("key", sImgId)
                    .appendQueryParameter("size", sImgSize)
                    .build().toString());
            bmp = getBitmapFromStream(ConnectionUnit.getFileGetStream(uri));
        } catch (URISyntaxException e1) 
        {
            e1.printStackTrace();
        }
        return bmp;
    }

	
	private static Bitmap getBitmapFromStream(InputStream inputStream) 
    {
		try
		{
			// The finally block closes the stream whether or not decoding succeeds.
			return BitmapFactory.decodeStream(inputStream);
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
    }

    /** вписать картинку в круг с белой обводкой
     * @param bmp
     * @return
     */
    public static Bitmap drawInCircle(Bitmap bmp)
    {
    	int nBmpW = bmp.getWidth();
    	int nBmpH = bmp.getHeight();
    	
    	// A 100x80 bitmap gives radius 40 and a ring of 4*40/50 = 3 (integer division). The output
    	// is then 86x86, the fill circle has radius 40 around (43, 43), and the bitmap is drawn at
    	// (-7, 3).
    	int nRadius = Math.min(nBmpH/2, nBmpW/2);
    	int nStroke = 4 * nRadius / AVATAR_CIRCLE_SIZE;
    	nRadius += nStroke;
		Bitmap output = Bitmap.createBitmap(nRadius * 2, nRadius * 2, Bitmap.Config.ARGB_8888);

		Paint oPaint = new Paint();
		oPaint.setAntiAlias(true);
		
		Canvas canvas = new Canvas(output);
		canvas.drawColor(0, PorterDuff.Mode.DST);
		
		//draw circle fill

		oPaint.setStyle(Paint.Style.FILL);
		// Only the coverage of this fill matters: SRC_IN below keeps bitmap pixels only where the
		// circle was drawn, which crops the corners.
		canvas.drawCircle(nRadius, nRadius, nRadius - nStroke, oPaint);

		//draw bitmap in circle
		
		oPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		canvas.drawBitmap(bmp, nRadius - nBmpW / 2, nRadius - nBmpH / 2, oPaint);

		//draw circle border

		oPaint.setXfermode(null);
		oPaint.setStyle(Paint.Style.STROKE);
		oPaint.setColor(0xffffffff);
		// The ring width is three quarters of the margin: 3*3/4 = 2 px in the example above.
		oPaint.setStrokeWidth(nStroke * 3 /4);
		canvas.drawCircle(nRadius, nRadius, nRadius - nStroke, oPaint);
		
		return output;
    }



	/** попробовать загрузить или создать иконку отзыва
	 * @param oContext
	 * @param oReview
	 * @return true, если иконка создана
	 */
	public static boolean fillReviewAvatar(Context oContext, Review oReview)
	{
		// Returns false when a bitmap is already present. Otherwise it sets a new icon and returns
		// true, even if the generated bitmap is null.
		if (oReview.getIcon() != null && oReview.getIcon().getBitmap() != null)
			return false;

		Image oImage = new Image("_", Image.EImageSize.IS_SMALL);

		oReview.setIcon(oImage.setBitmap(getReviewAvatar(oContext, oReview)));
		return true;
	}

    public static Bitmap getReviewAvatar(Context oContext, Review oReview)
	{
        Bitmap result = null;

        String sSign = oReview.getSign();
        if (TextUtils.isEmpty(sSign))
        	sSign = oReview.getText();
        
        if (!TextUtils.isEmpty(sSign))
        {
			String[] aSign = TextUtils.split(sSign.trim(), "\\s+");
			// Takes the first letter of each of the first two whitespace-separated words,
			// upper-cased: "alpha beta gamma" gives "AB", and a single word gives one letter.
			sSign = ("" + ((aSign.length > 0)?aSign[0].toUpperCase(Locale.getDefault()).charAt(0):"?")) + 
					((aSign.length > 1)?aSign[1].toUpperCase().charAt(0):"");

			result = drawAvatarBySign(oContext, sSign);
        }
        
     	// Null when both the sign and the text are empty.
     	return result;
    }

   private static Bitmap drawAvatarBySign(Context oContext, String sSign)
	{
		int nRadius = AVATAR_CIRCLE_SIZE;
		int nStroke = 4;
		
		// The canvas is 2*50 + 2*4 = 108 px square, which leaves room for the ring around the 50
		// px circle.
		Bitmap oResult = Bitmap.createBitmap(nRadius * 2 + nStroke * 2, nRadius * 2 + nStroke * 2, Bitmap.Config.ARGB_8888);

		Paint oPaint = new Paint();
		oPaint.setAntiAlias(true);
		oPaint.setSubpixelText(true);
		Canvas canvas = new Canvas(oResult);
		
		//draw circle fill

		canvas.drawARGB(0, 0, 0, 0);
		oPaint.setStyle(Paint.Style.FILL);
		// Equal initials always get the same colour: the hash modulo the table length, made
		// non-negative, indexes aColors.
		oPaint.setColor(Color.parseColor(aColors[Math.abs(sSign.hashCode() % aColors.length)]));
		canvas.drawCircle(nRadius + nStroke, nRadius + nStroke, nRadius, oPaint);

		if (oRobotoLite == null)
			oRobotoLite = Typeface.createFromAsset(oContext.getAssets(), "fonts/Roboto-Light.ttf");
		if (oRobotoLite != null)
			oPaint.setTypeface(oRobotoLite);

		// The text size equals the radius, 50 px.
		oPaint.setTextSize(nRadius);
		oPaint.setFakeBoldText(true);
		
		//draw text symbols

		Rect oTextBounds = new Rect();
		oPaint.getTextBounds(sSign, 0, sSign.length(), oTextBounds);
		float nTextHeight = oTextBounds.height();
		float nTextWidth = oPaint.measureText(sSign);
		
		oPaint.setColor(0xffffffff);
		
		// Centres the text horizontally by its measured width, and vertically by placing the
		// baseline half the glyph-bounds height below the centre.
		canvas.drawText(sSign,
				nRadius + nStroke - nTextWidth/2,
				nRadius + nTextHeight/2 + nStroke, 
				oPaint);
		
		//draw circle border

		oPaint.setStyle(Paint.Style.STROKE);
		oPaint.setColor(0xffffffff);
		oPaint.setStrokeWidth(3);
		canvas.drawCircle(nRadius + nStroke, nRadius + nStroke, nRadius, oPaint);
		
		return oResult;
	}
}
