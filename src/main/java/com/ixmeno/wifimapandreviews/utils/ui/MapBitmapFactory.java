/*
 * Draws map marker bitmaps: cluster images with a count over the pin_spots background, and network
 * pins built from a pin background, a white spot-type icon and an optional access badge.
 * getInstance hands out one shared instance, whose constructor also sets the static fScaleDensity
 * that scales the pixel offsets. The descriptor and drawable methods wrap these bitmaps, and the
 * Point overloads pick their fields from the point.
 */
package com.ixmeno.wifimapandreviews.utils.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.model.Point;

/**
 * Фабрика изображений для метки сети (WiFi) на карте
 *
 */
public class MapBitmapFactory {
	private static MapBitmapFactory oSelf = null;
	private Resources oResources;
	private Bitmap oSrcBulkBmp;
	private int nBulkW, nBulkH;
	private SparseArray<Bitmap> oBulkBitmaps;
	private SparseArray<Bitmap> oNetBitmaps;
	private int colorFree = Color.rgb(0x08, 0x82, 0x0c);
	private int colorPay = Color.rgb(0xdc, 0x24, 0x24);;

    /**
     * 1 until a factory is built; at density 2, 5*fScaleDensity is 10 pixels.
     */
    public static float fScaleDensity = 1f;

	public MapBitmapFactory(Resources oRes) {
		oBulkBitmaps = new SparseArray<>(300);
		oNetBitmaps = new SparseArray<>(300);

		oResources = oRes;
		fScaleDensity =  oRes.getDisplayMetrics().density;

		// Its size fixes the size of every cluster bitmap.
		oSrcBulkBmp = BitmapFactory.decodeResource(oRes, R.drawable.pin_spots);
		nBulkW = oSrcBulkBmp.getWidth();
		nBulkH = oSrcBulkBmp.getHeight();

	}

	//получить экземпляр
	public static MapBitmapFactory getInstance(Resources oRes) {
		// Later calls return the first instance and ignore their Resources.
		if (oSelf == null)
			oSelf = new MapBitmapFactory(oRes);
		return oSelf;
	}

    /**
     * Получить bitmap - фон для кучки
     *
     * @param nCount
     * @return
     */
	public Bitmap getBulkImage(int nCount) {
		//округлим кол-во до ~ тысяч
		nCount = (nCount > 2000) ? Math.round(nCount / 1000) * 1000 : nCount;
		// Counts above 2000 arrive here cut to thousands by integer division, so 2999 becomes
		// 2000, not 3000.
		Bitmap oMarkerBMP = oBulkBitmaps.get(nCount);
		if(oMarkerBMP!=null)
		{
			return oMarkerBMP;
		}

		// From 2000 up the caption is thousands plus K, e.g. 5000 gives 5K; smaller counts print
		// in full.
		String sCaption = (nCount >= 2000) ? Integer.toString(Math.round(nCount * 1f / 1000)) + "K" : Integer.toString(nCount);
		Bitmap oBmp = Bitmap.createBitmap(nBulkW, nBulkH, Bitmap.Config.ARGB_8888);
		Canvas oCanvas = new Canvas(oBmp);

		Paint oPnt = new Paint();
		oPnt.setTextSize(oResources.getDimension(R.dimen.wifi_bubble_text));
		oPnt.setFakeBoldText(true);
		oPnt.setColor(oResources.getColor(R.color.light_text));
		oPnt.setStyle(Paint.Style.FILL);

		oCanvas.drawBitmap(oSrcBulkBmp, 0, 0, null);

		// The width of 'Y' stands in for the text height; with nBulkH 60 and h 20 the baseline
		// sits at 40, centring the text vertically.
		float h = oPnt.measureText("Y");//в зависимости от РАЗМЕРА решения - см. textSize
		float w = oPnt.measureText(sCaption);//в зависимости от РАЗМЕРА решения - см. textSize
		oCanvas.drawText(sCaption, (nBulkW - w) / 2, (nBulkH + h) / 2, oPnt);

		return oBmp;
	}


	/**
	 * Получить дескриптор bitmap'а
	 *
	 * @param iCount
	 * @return
	 */
	public BitmapDescriptor getBulkImageDescriptor(int iCount) {
		// Each call draws a fresh bitmap through getBulkImage.
		Bitmap oBmp = getBulkImage(iCount);
		return BitmapDescriptorFactory.fromBitmap(oBmp);
	}

	/**
	 * Получить ДРОУВАБЛ - фон для кучки
	 *
	 * @param iCount
	 * @return
	 */
	public Drawable getBulkImageDrawable(int iCount) {
		Bitmap oBmp = getBulkImage(iCount);
		return new BitmapDrawable(oResources, oBmp);
	}


	public Bitmap getNetworkImage(Point oPoint, boolean bPressed)
	{
		return getNetworkImage(oPoint.oProfile.eSpotType, oPoint.nType, oPoint.eAccessType, bPressed);
	}

	/**
	 * Получить bitmap метки
	 *
	 * @param bPressed
	 * @return
	 */
	public Bitmap getNetworkImage(Point.EPointSpotType eSpotType, int nType, Point.EPointAccessType eAccessType, boolean bPressed) {
		// Packs the inputs as decimal digits: spot ordinal 3, type 2, access ordinal 1 and pressed
		// give 3211; keys stay distinct only while nType and the access ordinal are 0..9.
		int nCode = 1000 * eSpotType.ordinal() + 100*nType + 10 * eAccessType.ordinal() + ((bPressed)?1:0);

		Bitmap oMarkerBMP = oNetBitmaps.get(nCode);
		if(oMarkerBMP!=null)
		{
			return oMarkerBMP;
		}

		//иначе рисуем
		//сначала создаем фон
		Bitmap oBack = null;
		// Unknown spot types use the pin_wi_fi_green images and get no spot icon; the others use
		// pin_green and get an icon drawn on top.
		if(eSpotType==Point.EPointSpotType.PST_UNKNOWN)
		{
			oBack = BitmapFactory.decodeResource(oResources, (bPressed)?R.drawable.pin_wi_fi_green_pr:R.drawable.pin_wi_fi_green_np);
		}
		else
		{
			oBack = BitmapFactory.decodeResource(oResources, (bPressed)?R.drawable.pin_green_pr:R.drawable.pin_green_np);
		}

		BmpSize oBackSize  = new BmpSize().set(oBack);

		// The canvas is 5*density wider and 2*density taller than the pin: 40x60 at density 2
		// gives 50x64, leaving room for the top-right badge.
		Bitmap oBmp = Bitmap.createBitmap((int) (oBackSize.W + 5*fScaleDensity),
				(int) (oBackSize.H + 2* fScaleDensity), Bitmap.Config.ARGB_8888);
		Canvas oCanvas = new Canvas(oBmp);

		//здесь ширина - это расстояние между краями границ овала
		//высота - это высота пина

		//wi-fi символ подгоняем по самой узкой и высокой части - по ширине овала
		Drawable oWiFiDrawableBack = new BitmapDrawable(oResources, oBack);
		// The pin is shifted down by 2*density so the badge can overlap its top.
		oWiFiDrawableBack.setBounds(0, (int) (2* fScaleDensity), oBackSize.W - 1, (int) (oBackSize.H - 1 + 2* fScaleDensity));
		oWiFiDrawableBack.draw(oCanvas);
		Bitmap oSpot = null;
		int nWidth = oBackSize.W;
		int nHeight = oBackSize.H;
		// The icon centres in the pin minus its bottom 12*density: height 60 at density 2 leaves
		// 36, so a 20-high icon spans 8..28.
		int nHeightTop = (int) (nHeight - 12* fScaleDensity);

		if(eSpotType!=Point.EPointSpotType.PST_UNKNOWN)
		{
			oSpot = BitmapFactory.decodeResource(oResources, NetworkVisUtils.getSpotImageIdWhite(eSpotType));
			if(oSpot!=null)
			{
				BmpSize oSpotSize  = new BmpSize().set(oSpot);
				Drawable oWiFiDrawable = new BitmapDrawable(oResources, oSpot);
				oWiFiDrawable.setBounds((nWidth - oSpotSize.W) / 2, (nHeightTop - oSpotSize.H) / 2,
						(nWidth + oSpotSize.W) / 2, (nHeightTop + oSpotSize.H) / 2);
				oWiFiDrawable.draw(oCanvas);
				oSpot.recycle();
			}
		}


		//подрисовываем значок доступа
		if(eAccessType!=Point.EPointAccessType.AT_UNKNOWN && eAccessType!=Point.EPointAccessType.AT_FREE)
		{
			// Radius is a quarter of the pin width: pin 40 on a 50-wide canvas gives radius 10 and
			// centre (39, 11).
			float radius = nWidth * 0.25f;
			Paint oPaint = new Paint();
			oPaint.setStyle(Paint.Style.FILL);
			oPaint.setColor(Color.WHITE);
			oCanvas.drawCircle(oBmp.getWidth() - radius - 1, radius + 1, radius - 1, oPaint);

			Paint oPaint2 = new Paint();
			oPaint2.setStyle(Paint.Style.STROKE);
			oPaint2.setStrokeWidth(2);
			// Only AT_PAY gets the red ring; trial, shareware and any other badged type get green.
			oPaint2.setColor(eAccessType == Point.EPointAccessType.AT_PAY ? colorPay : colorFree);
			oCanvas.drawCircle(oBmp.getWidth() - radius - 1, radius + 1, radius, oPaint2);

			Bitmap oBackAccess = BitmapFactory.decodeResource(oResources, NetworkVisUtils.getAccessImage(eAccessType));
			if(oBackAccess!=null)
			{
				Drawable oWiFiDrawable = new BitmapDrawable(oResources, oBackAccess);

				float dd = 2* fScaleDensity;
				// The access image fills the circle's bounding square, inset by about 2*density.
				oWiFiDrawable.setBounds((int) (oBmp.getWidth() - radius*2 -1 + dd), (int) dd + 1, (int) (oBmp.getWidth() - dd), (int) (radius*2 - dd));

				oWiFiDrawable.draw(oCanvas);

				oBackAccess.recycle();
			}
		}

		return oBmp;
	}

	/**
	 * Получить дескриптор bitmap'а
	 */
	public BitmapDescriptor getNetworkImageDescriptor(Point.EPointSpotType eSpotType, int nType, Point.EPointAccessType eAccessType, boolean bPressed) {
		Bitmap oBmp = getNetworkImage(eSpotType, nType, eAccessType, bPressed);
		BitmapDescriptor oDescr = BitmapDescriptorFactory.fromBitmap(oBmp);
		// Recycled right after the descriptor is made, so callers get only the descriptor.
		oBmp.recycle();
		return oDescr;
	}

	/**
	 * Получить дескриптор bitmap'а
	 */
	public BitmapDescriptor getNetworkImageDescriptor(Point oPoint, boolean bPressed) {
		return getNetworkImageDescriptor(oPoint.oProfile.eSpotType, oPoint.nType, oPoint.eAccessType, bPressed);
	}

	public static class BmpSize {
		public int W, H;
		/**
		 * Установить параметры, соответствующие поданному bitmap'у
		 *
		 * @param oBmp
		 */
		public BmpSize set(Bitmap oBmp) {
			H = oBmp.getHeight();
			W = oBmp.getWidth();
			return this;
		}
	}
}
