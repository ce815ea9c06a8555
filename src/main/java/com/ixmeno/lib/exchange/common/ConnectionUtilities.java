package com.ixmeno.lib.exchange.common;

import android.text.TextUtils;

import com.ixmeno.lib.exchange.ProtoBaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Background file download into the app's files folder.
 */
public class ConnectionUtilities
{
	public static final int FAIL_NO_NETWORK = 1;
	public static final int FAIL_SERVER = 2;
	public static final int FAIL_WRITE = 3;

	public interface LoadCallback
	{
		void onPrepareDownload();

		void onFailDownload(int reason);

		void onStartDownload(int nTotal);

		void onProgressDownload(int nLoaded);

		/**
		 * @param sFileName full path of the saved file
		 */
		void onFinishDownload(String sFileName);
	}

	/**
	 * Downloads sUrl (Basic auth when sLogin is not empty) to files/sSaveName on ExchangeCommander.
	 */
	public static void downloadFile(final String sUrl, final String sSaveName, final String sLogin, final String sPass, final LoadCallback oCallback)
	{
		ExchangeCommander.execute(new ExchangeCommander.ExchangeRunnable(sUrl)
		{
			@Override
			public void execute()
			{
				oCallback.onPrepareDownload();
				File oFile = new File(ProtoBaseApplication.getContext().getFilesDir(), sSaveName);
				File oTmp = new File(oFile.getPath() + ".part");
				InputStream oIS;
				try
				{
					oIS = ConnectionUnit.getFileGetStream(URI.create(sUrl), 15000, 30000, null,
						TextUtils.isEmpty(sLogin) ? null : sLogin, sPass, null);
				}
				catch (Exception e)
				{
					Log.e("download " + sUrl + " failed: " + e);
					oIS = null;
				}
				if (oIS == null)
				{
					oCallback.onFailDownload(ConnectionUnit.isNetworkConnected() ? FAIL_SERVER : FAIL_NO_NETWORK);
					return;
				}
				oCallback.onStartDownload(ConnectionUnit.getInfo(sUrl).size);
				int nLoaded = 0;
				try (InputStream is = oIS; OutputStream os = new FileOutputStream(oTmp))
				{
					byte[] buf = new byte[8192];
					int n;
					while ((n = is.read(buf)) > 0)
					{
						os.write(buf, 0, n);
						nLoaded += n;
						oCallback.onProgressDownload(nLoaded);
					}
				}
				catch (Exception e)
				{
					Log.e("download " + sUrl + " failed: " + e);
					oTmp.delete();
					oCallback.onFailDownload(FAIL_WRITE);
					return;
				}
				if (!oTmp.renameTo(oFile))
				{
					oCallback.onFailDownload(FAIL_WRITE);
					return;
				}
				oCallback.onFinishDownload(oFile.getAbsolutePath());
			}
		});
	}
}
