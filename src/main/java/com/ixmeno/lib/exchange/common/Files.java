/*
 * Static file helpers for an Android app: they resolve storage paths, check and create
 * directories, copy plain or asset files, decompress gzip files, read text files and delete files.
 * The copy and decompress methods share the OnStatus callback: onStart before any bytes move,
 * onProgress while bytes are written, then onFinish, or onError with the exception's localized
 * message. Exceptions inside their copy loops are caught and reported only through that callback
 * and the stack trace, so with a null callback a failed copy is seen only in the log.
 */
package com.ixmeno.lib.exchange.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class Files
{
	/**
	 * Progress callback used by the copy and decompress methods; every call to it is skipped when
	 * the callback passed in is null.
	 */
	public interface OnStatus
	{
		void onStart();
		void onFinish();
		void onProgress(long nCurrent, long nTotal);
		void onError(String sError);
	}


	/**
	 *  Get path to external dir
	 * @param oContext context
	 * @return path
	 */
	public static String getExternalPath(Context oContext)
	{
		// Stays null when the external storage directory is missing or is not a directory.
		String sRes = null;
		File oSDDir = Environment.getExternalStorageDirectory();
		if (oSDDir.exists() && oSDDir.isDirectory())
		{
			// The result has no trailing separator, for example <external
			// dir>/Android/data/<package name>.
			sRes = oSDDir + "/Android/data/" + oContext.getPackageName();
		}
		return sRes;
	}


	/**
	 * Checks for file existing
	 * @param sFileName name of file with path
	 * @return <code>true</code> if file exists
	 */
	public static boolean isFileExists(String sFileName)
	{
		return !TextUtils.isEmpty(sFileName) && (new File(sFileName)).exists();
	}

	/**
	 * Checks for path existing
	 * @param sFilePath full path of dir
	 * @return <code>true</code> if path exists and it is dir
	 */
	public static boolean isDirExists(String sFilePath)
	{
		return !TextUtils.isEmpty(sFilePath) && (new File(sFilePath)).exists() && (new File(sFilePath)).isDirectory();
	}

	public static String getFilesPath(Context oContext, String sFileName)
	{
		// Ends with a separator, so callers can append a file name directly, for example <files
		// dir>/cache/ for sFileName "cache".
		String sFilePath = oContext.getFilesDir().getAbsolutePath() + File.separator + sFileName + File.separator;
		if (!(new File(sFilePath)).exists())
		{
			(new File(sFilePath)).mkdirs();
		}
		return sFilePath;
	}


	/**
	 * Extract file name from full path
	 * @param sFileName filename with path
	 * @return extracted filename
	 */
	public static String extractFileName(String sFileName)
	{
		// Example: "/a/b/c.txt" gives "c.txt"; "/a/b/" gives "b", because split drops trailing
		// empty strings.
		String[] asParts = sFileName.split(File.separator);
		return asParts[asParts.length - 1];
	}

	/**
	 * Create the directories of the path of a full filename
	 * @param sFileName filename with path
	 */
	public static void createFilePath(String sFileName)
	{
		// Example: "/data/x/db.sqlite" gives "/data/x", which is then created with its missing
		// parents.
		String sPath = sFileName.replace(File.separator + Files.extractFileName(sFileName), "");
		if (!(new File(sPath).exists()))
		{
			(new File(sPath)).mkdirs();
		}
	}


	/**
	 * Copy file from path to path, reporting progress to the callback if given
	 */
	public static void copyFile(String sFrom, String sTo, OnStatus oCallback) throws IOException
	{
		Log.d("copy file " + sFrom + " to " + sTo);
		if(oCallback != null)
		{
			oCallback.onStart();
		}

		File oSrcFile = new File(sFrom);
		File oDstFile = new File(sTo);

		// Opened before the try, so a missing or unreadable source throws IOException to the
		// caller and never reaches onError.
		InputStream oIs = new FileInputStream(oSrcFile);
		try
		{
			OutputStream oOs = new FileOutputStream(oDstFile);
			try
			{
				byte[] aBuf;
				int nLen;
				// With no callback this is a plain 1 KB copy with no size lookup.
				if(oCallback == null)
				{
					aBuf = new byte[1024];
					while ((nLen = oIs.read(aBuf)) > 0)
					{
						oOs.write(aBuf, 0, nLen);
					}
				}else{
					long lSize = oSrcFile.length();
					long lOnePercentSize;

					// The step is 5% of the file when a tenth of it exceeds 10 KB, otherwise 10%.
					// Example: 1,000,000 bytes gives a step of 50,000; 50,000 bytes gives 5,000.
					if(lSize / 10L > 10*1024L)
					{
						lOnePercentSize = lSize / 20L;
					}else{
						lOnePercentSize = lSize / 10L;
					}


					aBuf = new byte[1024];
					long nCopiedBytes = 0;
					long nProgressBytes = 0;
					while ((nLen = oIs.read(aBuf)) > 0)
					{
						oOs.write(aBuf, 0, nLen);
						nCopiedBytes += nLen;
						// A read fires at most one report, and reported values are whole multiples
						// of the step. They can stop short of lSize, so onFinish is the completion
						// signal.
						if (nCopiedBytes > lOnePercentSize)
						{
							nCopiedBytes -= lOnePercentSize;
							nProgressBytes += lOnePercentSize;
							oCallback.onProgress(nProgressBytes, lSize);
						}
					}
					oCallback.onFinish();
				}
			}catch (Exception e)
			{
				e.printStackTrace();
				if(oCallback != null)
				{
					oCallback.onError(e.getLocalizedMessage());
				}
			}finally
			{
				oOs.close();
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			if(oCallback != null)
			{
				oCallback.onError(e.getLocalizedMessage());
			}
		}finally
		{
			oIs.close();
		}
	}

	public static boolean extractGzipFile(String sFrom, String sTo, OnStatus oCallback)
	{
		Log.d("start decompress file " + sFrom);
		try
		{
			if(oCallback != null)
			{
				oCallback.onStart();
			}
			FileInputStream oInFile = new FileInputStream(sFrom);
			GZIPInputStream oInZip = new GZIPInputStream(oInFile);
			InputStream oInUnzip = new BufferedInputStream(oInZip);
			OutputStream oOutBD = new FileOutputStream(sTo);

			long total = oInUnzip.skip(Long.MAX_VALUE);
			Log.d("in file size = " + total);
			oInUnzip.reset();

			long current = 0L;
			int nLen;
			// 2 MB buffer; each read writes its bytes, raises current by the decompressed count
			// and sends one progress report and one log line.
			byte[] aBuf = new byte[2048*1024];
			while ((nLen = oInUnzip.read(aBuf)) != -1)
			{
				current += nLen;
				oOutBD.write(aBuf, 0, nLen);

				if(oCallback != null)
				{
					oCallback.onProgress(current, total);
				}

				Log.d("decompress file progress " + current + " / " + total + " = " + (((float) current) * 1.0f / ((float) total)));
			}

			oOutBD.flush();
			oOutBD.close();
			oInUnzip.close();

			if(oCallback != null)
			{
				oCallback.onFinish();
			}
		}catch(Exception oException)
		{
			oException.printStackTrace();
			if(oCallback != null)
			{
				oCallback.onError(oException.getLocalizedMessage());
			}
		}

		Log.d("finish decompress file " + sFrom);
		// Returns true in every case; failures reach the caller only through onError.
		return true;
	}


	public static void copyFileFromAssets(Context oContext, String sFrom, String sTo, OnStatus oCallback)
	{
		AssetManager oAssetManager = oContext.getAssets();

		InputStream oIs = null;
		OutputStream oOs = null;

		try
		{
			if(oCallback != null)
			{
				oCallback.onStart();
			}

			Log.d("copy file " + sFrom);
			oIs = oAssetManager.open(sFrom);
			Log.d("to new place: " + sTo);

			// Creates the destination's parent directories before the output stream opens the
			// file.
			createFilePath(sTo);

			oOs = new FileOutputStream(sTo);

			// The total comes from skipping to the end, so reset must bring the stream back to its
			// start, or the loop below has nothing to copy.
			long total = oIs.skip(Long.MAX_VALUE);
			Log.d("in file size = " + total);
			oIs.reset();

			int current = 0;
			int nLen;
			byte[] aBuf = new byte[1024];
			while ((nLen = oIs.read(aBuf)) != -1)
			{
				oOs.write(aBuf, 0, nLen);
				current += nLen;

				if(oCallback != null)
				{
					oCallback.onProgress(current, total);
				}
			}

			oIs.close();

			oOs.flush();
			oOs.close();

			if(oCallback != null)
			{
				oCallback.onFinish();
			}
		}catch(Exception oException)
		{
			oException.printStackTrace();
			if(oCallback != null)
			{
				oCallback.onError(oException.getLocalizedMessage());
			}
		}finally
		{
			if(oIs != null)
			{
				try
				{
					oIs.close();
				} catch (IOException oE)
				{
					oE.printStackTrace();
				}
			}

			if(oOs != null)
			{
				try
				{
					oOs.close();
				} catch (IOException oE)
				{
					oE.printStackTrace();
				}
			}
		}
	}

	public static boolean extractDBFile(String sFrom, String sTo, OnStatus oCallback)
	{
		Log.d("start decompress file " + sFrom);
		try
		{
			if(oCallback != null)
			{
				oCallback.onStart();
			}
			FileInputStream oInFile = new FileInputStream(sFrom);
			GZIPInputStream oInZip = new GZIPInputStream(oInFile);
			InputStream oInUnzip = new BufferedInputStream(oInZip);
			OutputStream oOutBD = new FileOutputStream(sTo);

			// Unlike extractGzipFile, the total is the compressed file's size, while current
			// counts decompressed bytes. Example: a 10 MB archive that expands to 40 MB ends with
			// 40 MB / 10 MB, a ratio of 4.
			long total = (new File(sFrom)).length();
			Log.d("in file size = " + total);

			long current = 0L;
			int nLen;
			byte[] aBuf = new byte[2048*1024];
			while ((nLen = oInUnzip.read(aBuf)) != -1)
			{
				current += nLen;
				oOutBD.write(aBuf, 0, nLen);

				if(oCallback != null)
				{
					oCallback.onProgress(current, total);
				}

				Log.d("decompress file progress " + current + " / " + total + " = " + (((float) current) * 1.0f / ((float) total)));
			}

			oOutBD.flush();
			oOutBD.close();
			oInUnzip.close();

			if(oCallback != null)
			{
				oCallback.onFinish();
			}
		}catch(Exception oException)
		{
			oException.printStackTrace();
			if(oCallback != null)
			{
				oCallback.onError(oException.getLocalizedMessage());
			}
		}

		Log.d("finish decompress file " + sFrom);
		return true;
	}

	public static String readTextFileFromAssets(Context oContext, String sFrom)
	{
		String sResult = "";
		BufferedReader oBR = null;
		try
		{
			// Reads the asset as UTF-8. An error or an empty asset yields an empty string.
			oBR = new BufferedReader(new InputStreamReader(oContext.getAssets().open(sFrom), "UTF-8"));

			// do reading, usually loop until end of file reading
			String mLine;
			while ((mLine = oBR.readLine()) != null)
			{
				// Lines are joined with no separator, so "a\nb" comes back as "ab".
				sResult += mLine;
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			if (oBR != null)
			{
				try
				{
					oBR.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return sResult;
	}

	public static String readTextFileFrom(Context oContext, String sFrom)
	{
		String sResult = "";
		BufferedReader oBR = null;
		try
		{
			// FileReader decodes with the platform default charset. Lines are joined without
			// separators, as in readTextFileFromAssets.
			oBR = new BufferedReader(new FileReader(new File(sFrom)));

			// do reading, usually loop until end of file reading
			String mLine;
			while ((mLine = oBR.readLine()) != null)
			{
				sResult += mLine;
			}
			oBR.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			if (oBR != null)
			{
				try
				{
					oBR.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		Log.d(sFrom + " contains '" + sResult + "'");
		return sResult;
	}


	public static void deleteFile(final String sFileName)
	{
		// On the main thread, the same call is handed to ExchangeCommander.execute instead of
		// touching the disk. Any other thread, including one with no looper, deletes the file at
		// once if it exists.
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			ExchangeCommander.execute(new Runnable()
			{
				@Override
				public void run()
				{
					deleteFile(sFileName);
				}
			});
		}else
		{
			File oFile = new File(sFileName);
			if (oFile.exists())
			{
				oFile.delete();
			}
		}
	}
}
