package com.ixmeno.wifimapandreviews.ui.maps.mapforge.to_override;

import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.CorruptedInputStreamException;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.TileLayer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.DownloadJob;
import org.mapsforge.map.layer.download.tilesource.TileSource;
import org.mapsforge.map.layer.queue.JobQueue;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.util.PausableThread;

/**
 * mapsforge 0.12's TileDownloadLayer with its tile source open to subclasses (IxmenoOnlineLayer sets
 * it up and reads it). Tiles are fetched through ConnectionUnit, so they come from the same servers
 * as the rest of the app's traffic.
 */
public class TileDownloadLayer extends TileLayer<DownloadJob> implements Observer {
	private static final int DOWNLOAD_THREADS_MAX = 8;

	private long cacheTimeToLive;
	private final GraphicFactory graphicFactory;
	private boolean started;
	private TileDownloadThread[] tileDownloadThreads;
	protected final TileSource tileSource;

	public TileDownloadLayer(TileCache tileCache, IMapViewPosition mapViewPosition, TileSource tileSource, GraphicFactory graphicFactory) {
		super(tileCache, mapViewPosition, graphicFactory.createMatrix(), tileSource.hasAlpha());
		this.tileSource = tileSource;
		this.cacheTimeToLive = tileSource.getDefaultTimeToLive();
		this.graphicFactory = graphicFactory;
	}

	@Override
	public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		if (zoomLevel < this.tileSource.getZoomLevelMin() || zoomLevel > this.tileSource.getZoomLevelMax()) {
			return;
		}
		super.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
	}

	public long getCacheTimeToLive() {
		return this.cacheTimeToLive;
	}

	public void setCacheTimeToLive(long ttl) {
		this.cacheTimeToLive = ttl;
	}

	@Override
	public void onDestroy() {
		if (this.tileDownloadThreads != null)
			for (TileDownloadThread thread : this.tileDownloadThreads)
				thread.interrupt();
		super.onDestroy();
	}

	public void onPause() {
		if (this.tileDownloadThreads != null)
			for (TileDownloadThread thread : this.tileDownloadThreads)
				thread.pause();
	}

	public void onResume() {
		if (!this.started)
			start();
		if (this.tileDownloadThreads != null)
			for (TileDownloadThread thread : this.tileDownloadThreads)
				thread.proceed();
	}

	@Override
	public synchronized void setDisplayModel(DisplayModel displayModel) {
		super.setDisplayModel(displayModel);
		int threads = Math.min(this.tileSource.getParallelRequestsLimit(), DOWNLOAD_THREADS_MAX);
		if (this.displayModel != null) {
			this.tileDownloadThreads = new TileDownloadThread[threads];
			for (int i = 0; i < threads; ++i)
				this.tileDownloadThreads[i] = new TileDownloadThread(this.tileCache, this.jobQueue, this, this.graphicFactory, this.displayModel);
			this.started = false;
		} else if (this.tileDownloadThreads != null) {
			for (TileDownloadThread thread : this.tileDownloadThreads)
				thread.finish();
		}
	}

	public void start() {
		if (this.tileDownloadThreads == null)
			return;
		for (TileDownloadThread thread : this.tileDownloadThreads)
			thread.start();
		this.started = true;
	}

	@Override
	protected DownloadJob createJob(Tile tile) {
		return new DownloadJob(tile, this.tileSource);
	}

	@Override
	protected boolean isTileStale(Tile tile, TileBitmap bitmap) {
		if (bitmap.isExpired())
			return true;
		return this.cacheTimeToLive != 0 && bitmap.getTimestamp() + this.cacheTimeToLive < System.currentTimeMillis();
	}

	@Override
	protected void onAdd() {
		super.onAdd();
		this.tileCache.addObserver(this);
	}

	@Override
	protected void onRemove() {
		this.tileCache.removeObserver(this);
		super.onRemove();
	}

	@Override
	public void onChange() {
		this.requestRedraw();
	}

	/** Takes jobs off the queue and puts the downloaded tiles into the cache. */
	private static class TileDownloadThread extends PausableThread {
		private final TileCache tileCache;
		private final JobQueue<DownloadJob> jobQueue;
		private final Layer layer;
		private final GraphicFactory graphicFactory;
		private final DisplayModel displayModel;

		TileDownloadThread(TileCache tileCache, JobQueue<DownloadJob> jobQueue, Layer layer, GraphicFactory graphicFactory, DisplayModel displayModel) {
			this.tileCache = tileCache;
			this.jobQueue = jobQueue;
			this.layer = layer;
			this.graphicFactory = graphicFactory;
			this.displayModel = displayModel;
		}

		@Override
		protected void doWork() throws InterruptedException {
			DownloadJob job = this.jobQueue.get();
			try {
				if (!this.tileCache.containsKey(job))
					downloadTile(job);
			} catch (IOException e) {
				Log.e("tile " + job.tile + ": " + e);
			} finally {
				this.jobQueue.remove(job);
			}
		}

		@Override
		protected ThreadPriority getThreadPriority() {
			return ThreadPriority.BELOW_NORMAL;
		}

		@Override
		protected boolean hasWork() {
			return true;
		}

		private void downloadTile(DownloadJob job) throws IOException {
			Map<String, String> headers = new HashMap<>();
			if (job.tileSource.getUserAgent() != null)
				headers.put("User-Agent", job.tileSource.getUserAgent());
			InputStream in;
			try {
				in = ConnectionUnit.getFileGetStream(job.tileSource.getTileUrl(job.tile).toURI(),
						job.tileSource.getTimeoutConnect(), job.tileSource.getTimeoutRead(), headers, null, null, null);
			} catch (java.net.URISyntaxException e) {
				throw new IOException(e);
			}
			if (in == null)
				return;
			TileBitmap bitmap;
			try {
				bitmap = this.graphicFactory.createTileBitmap(in, job.tile.tileSize, job.hasAlpha);
			} catch (CorruptedInputStreamException e) {
				return;
			} finally {
				in.close();
			}
			if (!isInterrupted() && bitmap != null) {
				bitmap.scaleTo(this.displayModel.getTileSize(), this.displayModel.getTileSize());
				this.tileCache.put(job, bitmap);
				this.layer.requestRedraw();
			}
		}
	}
}
