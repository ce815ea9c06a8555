/*
 * Loads, scales, rotates, blurs, encodes and saves Android bitmaps, and fetches remote images
 * through the application image cache. Decoding from a file path or a content Uri first reads only
 * the image bounds, then picks a sample size with calculateInSampleSize against MAX_X by MAX_Y. On
 * OutOfMemoryError it retries once at half those limits. Remote loads are handed to
 * ExchangeCommander and report progress through ILoadCallback, whose methods are all posted to the
 * main looper.
 */
package com.ixmeno.lib.exchange.common;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.common.cache.Cache;
import com.ixmeno.lib.exchange.files.Image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class Imaginerium
{
	private static final boolean DEBUG = false;
	/**
	 * Bounds passed to calculateInSampleSize by both decoders; the out-of-memory retry halves them
	 * to 400 by 300.
	 */
	static final int MAX_X = 800;
	static final int MAX_Y = 600;

	/**
	 * Blur runs on a bitmap shrunk by BITMAP_SCALE, so at 0.4 a radius of 7.5 spans about 19
	 * pixels of the original.
	 */
	private static final float BLUR_RADIUS = 7.5f;
	private static final float BITMAP_SCALE = 0.4f;

	/**
	 * Progress callbacks for loadImageThroughCache, each run on the main looper. An empty name
	 * gets onNoFile alone. Otherwise the order is onStartLoad, then onStartDownload only on a
	 * cache miss, then exactly one of onFinishLoad or onErrorLoad.
	 */
	public interface ILoadCallback
	{
		void onStartLoad();
		void onStartDownload();
		void onFinishLoad(Bitmap oBmp);
		void onErrorLoad();
		void onNoFile();
	}

	/**
	 * Функция преобразования картинки в сжатый JPG
	 * @param bmp
	 * @return
	 */
	public static byte[] getBitmapFile(Bitmap bmp)
	{
		try
		{
			// Starts with a 1 MB buffer; returns null if compress reports failure or growing the
			// buffer runs out of memory.
			ByteArrayOutputStream outstr = new ByteArrayOutputStream(1024*1024);
			if(bmp.compress(Bitmap.CompressFormat.JPEG, 90, outstr))
				return outstr.toByteArray();
		}
		catch (OutOfMemoryError e){Log.e(e.getMessage());}
		return null;
	}

	/**
	 * метод уменьшения картинки в соответствии с заданными параметрами
	 *
	 * @param bmpSource - исходная картинка
	 * @param nNewX - новая ширина
	 * @param nNewY - новая высота
	 * @param nRotation - угол поворота в градусах
	 * @return - преобразованная картинка
	 */
	public static Bitmap scaleDownImage(Bitmap bmpSource, int nNewX, int nNewY, int nRotation)
	{
		if (bmpSource == null)
			return null;

		try
		{
			Matrix oMatrix = new Matrix();

			int nX = bmpSource.getWidth();
			int nY = bmpSource.getHeight();

			int nMaxX = Math.max(nX, nY);
			int nMinX = Math.min(nX, nY);

			float nScale = 1.0f;
			// The longer source side is matched to nNewX and the shorter to nNewY, and the tighter
			// ratio wins. For 4000x2000 into 800x600 the ratios are 5 and 3.33, so the scale is
			// 800/4000 = 0.2 and the result is 800x400. For 4000x3000 the ratios tie at 5, the
			// else branch runs, and 600/3000 = 0.2 gives 800x600.
			if ((float)nMaxX/(float)nNewX > (float)nMinX/(float)nNewY)
				nScale = ((float)nNewX)/((float)nMaxX);
			else
				nScale = ((float)nNewY)/((float)nMinX);

			// Only shrinks: a scale of 1 or more leaves the size unchanged, though rotation still
			// applies.
			if (nScale < 1.0f)
				oMatrix.setScale(nScale, nScale);

			if (nRotation != 0)
				oMatrix.postRotate(nRotation);

			// Rotation is applied after scaling; any exception here yields null.
			return Bitmap.createBitmap(bmpSource, 0, 0, nX, nY, oMatrix, true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Функция маштабирования изображения до заданных размеров
	 * @param options для сннижения расхода ОЗУ сперва инициализируем класс без загрузки изображения
	 * @param reqWidth
	 * @param reqHeight
	 *
	 * @return ratio - уровень маштабирования
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Width 3000 and height 4000 against 800x600 uses the height ratio, 4000/600 = 6 by
		// integer division. A 4000x3000 image gives 4000/800 = 5. An image already within both
		// limits keeps 1.
		if (height > reqHeight || width > reqWidth)
		{
			// Ratio of the longer side to its requested size
			inSampleSize = height > width ? height/reqHeight : width/reqWidth;
		}
		return inSampleSize;
	}


	/**
	 * функция загрузки изображения с SD карты
	 *
	 * @param sFilePath
	 *            - путь к изображению
	 * @return - возвращает преобразованное с заданными МАКСИМАЛЬНЫМИ сторонами
	 *         изображение (в зависимости от того, горизонтальное оно или
	 *         вертикальное)
	 */
	public static Bitmap loadPhotoFromSD(String sFilePath)
	{
		// Returns null for a missing path or a directory, and also when both decode attempts run
		// out of memory or the file cannot be decoded.
		File file = new File(sFilePath);
		if (!file.exists())
			return null;

		if (file.isDirectory())
			return null;

		Bitmap out = null;
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The bounds-only pass fills outWidth and outHeight without allocating pixels, which
			// calculateInSampleSize reads.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(sFilePath, options);
			options.inSampleSize = calculateInSampleSize(options, MAX_X, MAX_Y);
			options.inJustDecodeBounds = false;

			out = BitmapFactory.decodeFile(sFilePath, options);
		}
		catch (OutOfMemoryError e1)
		{
			try
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(sFilePath, options);
				// Retry with halved limits, which roughly doubles the sample size and so quarters
				// the pixel count.
				options.inSampleSize = calculateInSampleSize(options, MAX_X / 2, MAX_Y / 2);
				options.inJustDecodeBounds = false;

				out = BitmapFactory.decodeFile(sFilePath, options);
			}
			catch (OutOfMemoryError e2)
			{
				out = null;
			}
		}

		if (out != null)
		{
			try
			{
				ExifInterface exif = new ExifInterface(sFilePath);
				// EXIF orientations 3, 6 and 8 are the standard values for 180, 90 and 270 degree
				// clockwise turns. Value 1, a missing tag (defaulted to 1) and the mirrored values
				// leave the bitmap as decoded.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

				Matrix matrix = new Matrix();

				if (orientation == 3)
				{
					matrix.postRotate(180);
					out = Bitmap.createBitmap(out, 0, 0, out.getWidth(), out.getHeight(), matrix, true);
				}
				else if (orientation == 6)
				{
					matrix.postRotate(90);
					out = Bitmap.createBitmap(out, 0, 0, out.getWidth(), out.getHeight(), matrix, true);
				}
				else if (orientation == 8)
				{
					matrix.postRotate(270);
					out = Bitmap.createBitmap(out, 0, 0, out.getWidth(), out.getHeight(), matrix, true);
				}
			}
			catch (Exception e)
			{}

			// If reading EXIF fails, the unrotated decode is still returned.
			return out;
		}
		return null;
	}

	/**
	 * функция загрузки из сти или браузера
	 *
	 * @param oServer
	 * @param oImage
	 * @param eSize
	 * @param oLoadCallback
	 */
	public static void loadImageThroughCache(final Servers oServer, Image oImage, Image.EImageSize eSize, ILoadCallback oLoadCallback)
	{
		// A null image is logged with a stack trace and no callback is made.
		if (oImage == null)
		{
			Log.e("Пришел запрос на загрузку файла null");
			Log.vStackTrace();
			return;
		}
		// Adds key and size query parameters to the server base. The string overload uses the
		// result as a URL if it contains ://, and otherwise prefixes the server base again.
		String sAvaAuthorReq = Uri.parse(oServer.get()).buildUpon().
			appendQueryParameter("key", oImage.getKey()).
			appendQueryParameter("size", eSize.string()).
			build().toString();

		loadImageThroughCache(oServer, sAvaAuthorReq, oLoadCallback);
	}

	/**
	 * функция загрузки из сти или браузера
	 * @param oServer
	 * @param sFileName
	 * @param oLoadCallback
	 */
	public static void loadImageThroughCache(final Servers oServer, final String sFileName, ILoadCallback oLoadCallback)
	{
		// The work is wrapped in an ExchangeRunnable built with the file name and handed to
		// ExchangeCommander.execute; callbacks are posted to the main looper through a Handler.
		ExchangeCommander.execute(new ExchangeCommander.ExchangeRunnable(sFileName)
		{
			@Override
			public void execute()
			{
				Handler mainHandler = new Handler(Looper.getMainLooper());
				if (TextUtils.isEmpty(sFileName))
				{
					mainHandler.post(oLoadCallback::onNoFile);
					return;
				}

				mainHandler.post(oLoadCallback::onStartLoad);
				InputStream oIS = null;
				Bitmap newAvatar_ = null;

				try
				{
					String sFileNameAdj = sFileName.replace("/", "_").replace(":", "_");
					String sUrlToFile = sFileName;
					if(!sUrlToFile.contains("://"))
						sUrlToFile = oServer.get() + sUrlToFile;

					Cache oCache = ProtoBaseApplication.getImageCache();
					boolean bCache = oCache.isCached(sFileNameAdj);

					// A cache hit whose getBitmap returns null is treated as a miss and downloaded
					// again.
					if(bCache)
						newAvatar_ = oCache.getBitmap(sFileNameAdj);

					if (newAvatar_ == null)
					{
						mainHandler.post(oLoadCallback::onStartDownload);

						try
						{
							// The download is stored in the cache and the stream returned by put
							// is decoded; an IOException leaves oIS null, which ends in
							// onErrorLoad.
							oIS = oCache.put(sFileNameAdj, ConnectionUnit.getFileGetStream(URI.create(sUrlToFile)), 31536000); //on a year
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}

						if (oIS == null)
							newAvatar_ = null;
						else
						{
							newAvatar_ = BitmapFactory.decodeStream(oIS);
							oIS.close();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// Copied into a final local so the lambda can capture it.
				final Bitmap bmp = newAvatar_;
				mainHandler.post(() ->
				{
					if(bmp != null)
						oLoadCallback.onFinishLoad(bmp);
					else
						oLoadCallback.onErrorLoad();
				});
			}
		});
	}

	/**
	 * Метод размытия изображения для фона
	 */
	public static Bitmap blurImage(Context context, Bitmap sourceBmp)
	{
		// Works on a copy shrunk to 40 percent, so a 1000x500 source is blurred at 400x200 and
		// returned at that size, not the original one.
		Bitmap bitmap = Bitmap.createScaledBitmap(sourceBmp, Math.round(sourceBmp.getWidth() * BITMAP_SCALE), Math.round(sourceBmp.getHeight() * BITMAP_SCALE), false);
		Bitmap outputBitmap = Bitmap.createBitmap(bitmap);
		RenderScript rs = RenderScript.create(context);
		Allocation tmpIn = Allocation.createFromBitmap(rs, bitmap);
		Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
		//Intrinsic Gausian blur filter
		if (Build.VERSION.SDK_INT >= 17)
		{
			ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			theIntrinsic.setRadius(BLUR_RADIUS);
			theIntrinsic.setInput(tmpIn);
			theIntrinsic.forEach(tmpOut);
		}
		// tmpOut holds blurred pixels only when the API 17 branch ran; otherwise the unblurred
		// downscaled copy is returned.
		tmpOut.copyTo(outputBitmap);
		return outputBitmap;
	}

	/**
	 * Метод загрузки фотографии из галлереи, с памятью тоже можно, теперь оптимизировано
	 * для чистоты кода
	 *
	 * @param oContext
	 * @param oUri
	 * @return преобразованное изображение или null
	 */
	public static Bitmap getImageFromUri(Context oContext, Uri oUri)
	{
		try
		{
			// openFileDescriptor throws FileNotFoundException for a Uri that cannot be opened,
			// which ends in null.
			ParcelFileDescriptor parcelFileDescriptor = oContext.getContentResolver().openFileDescriptor(oUri, "r");
			FileDescriptor oFileDescriptor = parcelFileDescriptor.getFileDescriptor();
			Bitmap outB = null;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(oFileDescriptor, null, options);
			// Same bounds-then-decode and half-limit retry as loadPhotoFromSD, but no EXIF
			// rotation is applied here.
			options.inSampleSize = Imaginerium.calculateInSampleSize(options, MAX_X, MAX_Y);
			options.inJustDecodeBounds = false;

			try
			{
				outB = BitmapFactory.decodeFileDescriptor(oFileDescriptor, null, options);
			}
			catch (OutOfMemoryError e1)
			{
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(oFileDescriptor, null, options);
				options.inSampleSize = Imaginerium.calculateInSampleSize(options, MAX_X / 2, MAX_Y / 2);
				options.inJustDecodeBounds = false;
				outB = null;

				try
				{
					outB = BitmapFactory.decodeFileDescriptor(oFileDescriptor, null, options);
				}
				catch (OutOfMemoryError e2)
				{}
			}

			// The descriptor is closed before returning the bitmap, or null when both decodes ran
			// out of memory.
			parcelFileDescriptor.close();
			return outB;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Метод сохранения изображения в папку загрузки
	 * @param oContext context
	 * @param oBmp изображение
	 * @param sFileName название файла
	 */
	public static void saveImageToDownloads(Context oContext, Bitmap oBmp, String sFileName)
	{
		// Does nothing when external storage is not mounted, and swallows write errors, so the
		// caller gets no signal of failure.
		String extStorageState = Environment.getExternalStorageState();
		boolean isExtStorageAvailable = Environment.MEDIA_MOUNTED.equals(extStorageState);
		if(isExtStorageAvailable)
		{
			String sDownloadsDir;
			try
			{
				sDownloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			}
			catch (Exception | Error e)
			{
				// Any Exception or Error from the public directory lookup falls back to a download
				// folder under the storage root.
				sDownloadsDir = Environment.getExternalStorageDirectory() + "/download/";
			}

			// Ensures the trailing separator so sFileName can be appended directly.
			if(!sDownloadsDir.endsWith("/"))
				sDownloadsDir += "/";

			try
			{
				new File(sDownloadsDir).mkdirs();
				FileOutputStream out = new FileOutputStream(sDownloadsDir + sFileName);
				// Written as PNG, a lossless format, whatever extension sFileName carries.
				oBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Метод получения пути к файлу
	 */
	public static String getPath(Activity oActivity, Uri oUri)
	{
		String image_path = null;
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		// Reads the MediaStore DATA column of the first row; returns null when the query yields no
		// cursor.
		Cursor cursor = oActivity.managedQuery(oUri, filePathColumn, null, null, null);
		if (cursor != null)
		{
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			image_path = cursor.getString(columnIndex);
		}
		return image_path;
	}
}
