/*
 * Receives download lifecycle events from Updater.downloadFile: prepare on the caller's thread,
 * then start with the total size, byte-count progress, finish and one success-or-failure result on
 * the main thread.
 */
package com.ixmeno.lib.exchange.updating;

public interface UpdateCallback {
	public void			onPrepareDownload();
	public void			onStartDownload(int nSize);
	public void			onProgressDownload(int nNewSize);
	public void			onFinishDownload();
	public void			onNewVersionDownloaded(String sPath);
	public void			onNewVersionDownloadFail();
	
}
