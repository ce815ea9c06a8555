/*
 * Stores bitmaps as PNG files named name + ".png" in a single cache directory chosen by init.
 * saveImage and readImage only log an error and return until init has found mounted external
 * storage.
 */
package com.ixmeno.wifimapandreviews.manage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.ixmeno.lib.exchange.common.Log;

import java.io.File;
import java.io.FileOutputStream;

public class ImageCache 
{
	private static String sDirPath;

	public static void init(Context oContext)
	{
		// If external storage is not mounted, sDirPath stays null, and later saves and reads only
		// log an error.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			try
			{
	        	sDirPath = oContext.getExternalCacheDir().getAbsolutePath();
			}
			catch (Exception | Error e)
			{
	        	// Fallback when getExternalCacheDir fails, for example when it returns null and
	        	// getAbsolutePath throws.
	        	sDirPath = Environment.getExternalStorageDirectory() + File.separator + "cache";
			}
        	
			// The trailing separator lets callers join the directory and the file name by plain
			// concatenation.
			if (!sDirPath.endsWith(File.separator))
				sDirPath += File.separator;
		}
	}

	public static String getPath() 
	{
		return sDirPath;
	}
	
	
	public static void saveImage(String sName, Bitmap oBmp)
	{
		if (sDirPath == null)
		{
			Log.e("CACHE IS NOT INITIALIZED.");
			return;
		}
		try 
		{
			File fDirPath = new File(sDirPath);
			// Creates the directory on each save, so a cache folder removed from outside is
			// rebuilt.
			fDirPath.mkdirs();
			Log.d("Saving file to " + sDirPath + sName + ".png");
			
            try (FileOutputStream out = new FileOutputStream(sDirPath + sName + ".png"))
            {
                oBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}


	public static Bitmap readImage(String sName)
	{
        if (sDirPath == null)
        {
			Log.e("CACHE IS NOT INITIALIZED.");
			return null;
        }
        // A missing file returns null without any decode attempt.
        if (!new File(sDirPath, sName + ".png").exists())
        	return null;
        
		try 
		{
			Log.d("Reading file from " + sDirPath + sName + ".png");
		    return BitmapFactory.decodeFile(sDirPath + sName + ".png");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
}
