package com.ixmeno.lib.exchange.common.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Disk cache of downloaded files with a time to live, kept in the app's cache folder.
 * The file's last-modified time holds its expiry.
 */
public class Cache
{
	private final File oDir;

	private Cache(File oDir)
	{
		this.oDir = oDir;
		oDir.mkdirs();
	}

	public static Cache createCacheFiles(Context oContext)
	{
		return new Cache(new File(oContext.getCacheDir(), "ixmeno_cache"));
	}

	private File file(String sKey)
	{
		return new File(oDir, sKey);
	}

	public boolean isCached(String sKey)
	{
		File f = file(sKey);
		if (!f.exists()) return false;
		if (f.lastModified() <= System.currentTimeMillis())
		{
			f.delete();
			return false;
		}
		return true;
	}

	public Bitmap getBitmap(String sKey)
	{
		if (!isCached(sKey)) return null;
		return BitmapFactory.decodeFile(file(sKey).getPath());
	}

	/**
	 * Stores the stream under sKey for nTtlSeconds and returns a stream of the stored bytes;
	 * null for a null stream.
	 */
	public InputStream put(String sKey, InputStream oData, int nTtlSeconds) throws IOException
	{
		if (oData == null) return null;
		File f = file(sKey);
		File tmp = new File(oDir, sKey + ".tmp");
		try (InputStream is = oData; OutputStream os = new FileOutputStream(tmp))
		{
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0)
				os.write(buf, 0, n);
		}
		if (!tmp.renameTo(f))
		{
			tmp.delete();
			throw new IOException("cannot store " + sKey);
		}
		f.setLastModified(System.currentTimeMillis() + nTtlSeconds * 1000L);
		return new FileInputStream(f);
	}
}
