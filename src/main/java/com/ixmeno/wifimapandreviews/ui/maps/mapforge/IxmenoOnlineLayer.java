package com.ixmeno.wifimapandreviews.ui.maps.mapforge;

import com.ixmeno.wifimapandreviews.ui.maps.mapforge.to_override.TileDownloadLayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.TilePosition;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.DownloadJob;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;
import org.mapsforge.map.layer.queue.Job;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.util.LayerUtil;

/** переопределение стандартной подгрузки тайлов,
 * добавлена возможность не грузить тайлы, если они попадают на уже загруженный оффлайн-слой
 */
public class IxmenoOnlineLayer extends TileDownloadLayer {
	/**
	 * These are three interchangeable OSM tile hosts, used over https on port 443.
	 */
	private static final String[] HOST_NAMES = {
	"a.tile.openstreetmap.org", "b.tile.openstreetmap.org", "c.tile.openstreetmap.org"
	};

	/** список областей, по которым уже загружены оффлайн-слои */
	private final ArrayList<BoundingBox> offlineBBoxes = new ArrayList<>();

	/** список тайлов, для которых отрисовка уже не нужна
	 * (из-за загруженных оффлайн-карт)
	 */
	private final ArrayList<Tile> skippingTiles = new ArrayList<>();

	public IxmenoOnlineLayer(TileCache tileCache, IMapViewPosition mapViewPosition) {
		// The source uses opaque 256 px tiles, zoom levels 0–18 and at most 8 parallel requests.
		super(tileCache, mapViewPosition, new OnlineTileSource(HOST_NAMES, 443), AndroidGraphicFactory.INSTANCE);
		((OnlineTileSource) this.tileSource)
				.setAlpha(false)
				.setParallelRequestsLimit(8)
				.setProtocol("https")
				.setTileSize(256)
				.setZoomLevelMax((byte) 18)
				.setZoomLevelMin((byte) 0)
				.setUserAgent("wifimap");
	}

	/**
	 * The whole draw is skipped when the view lies completely inside any offline box.
	 */
	@Override
	public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		//проверяем, включен ли бокс в уже существующий оффлайн-бокс
		for(BoundingBox box : offlineBBoxes) if(bboxContains(box, boundingBox)) return;
		//если не включен, то отрисовываем на общих основаниях
		if (zoomLevel < this.tileSource.getZoomLevelMin() || zoomLevel > this.tileSource.getZoomLevelMax()) {
			return;
		}

		List<TilePosition> tilePositions = LayerUtil.getTilePositions(boundingBox, zoomLevel, topLeftPoint, this.displayModel.getTileSize());

		canvas.resetClip();
		List<TilePosition> offlinePositions = new ArrayList<>(tilePositions.size());

		//переберём, нас ли нужно грузить
		for (TilePosition tilePosition : tilePositions) {
			boolean isOffline = false;
			for (BoundingBox b : offlineBBoxes) {
				if (bboxContains(b, tilePosition.tile.getBoundingBox())) {
					isOffline = true;
					break;
				}
			}
			//если нет: пропускаем отрисовку в дальнейшем и добавляем в список пропуска отрисовки
			if (isOffline) {
				// Tiles covered by an offline box are remembered so they are never treated as
				// stale. offlinePositions keeps only the tiles still served online.
				skippingTiles.add(tilePosition.tile);
			} else { //если да: добавляем в дальнейший список загрузки (в стандартном алгоритме)
				offlinePositions.add(tilePosition);
			}
		}

		// The working set is replaced only when at least one online tile remains.
		Set<Job> jobSet = new HashSet<Job>();
		for (TilePosition tilePosition : offlinePositions) {
			jobSet.add(createJob(tilePosition.tile));
		}
		if (jobSet.size() > 0) {
			this.tileCache.setWorkingSet(jobSet);
		}
		// traverse the list of current tile positions in reverse order
		for (int i = offlinePositions.size() - 1; i >= 0; --i) {
			TilePosition tilePosition = offlinePositions.get(i);
			Point point = tilePosition.point;
			Tile tile = tilePosition.tile;

			DownloadJob job = createJob(tile);
			TileBitmap bitmap = this.tileCache.getImmediately(job);
			if (bitmap == null) {
				// A download is queued only when the cache holds nothing for this tile.
				if (this.hasJobQueue && !this.tileCache.containsKey(job)) {
					this.jobQueue.add(job);
				}
			} else {
				// A stale bitmap is still drawn now, while a refresh is queued.
				if (isTileStale(tile, bitmap) && this.hasJobQueue && !this.tileCache.containsKey(job)) {
					this.jobQueue.add(job);
				}
				this.retrieveLabelsOnly(job);
				canvas.drawBitmap(bitmap, (int) Math.round(point.x), (int) Math.round(point.y), this.displayModel.getFilter());
				// This releases the reference taken by getImmediately.
				bitmap.decrementRefCount();
			}
		}
		if (this.hasJobQueue) {
			// Workers are woken once, after all jobs for this frame are queued.
			this.jobQueue.notifyWorkers();
		}
	}

	/**
	 * Проверяет, лежит ли {@code inner} в {@code outer} боксе. Если лежат границы - то в него
	 * @param outer область потенциально побольше
	 * @param inner область потенциально поменьше
	 * @return true - содержится, false - нет
	 */
	private boolean bboxContains(BoundingBox outer, BoundingBox inner) {
		// Checking the NW and SE corners is enough for axis-aligned boxes. For example, with inner
		// 50–51°N, 10–11°E, the points (51,10) and (50,11) are tested.
		return outer.contains(inner.maxLatitude, inner.minLongitude)
				&& outer.contains(inner.minLatitude, inner.maxLongitude);
	}

	/** добавить BoundingBox областей тайлов, загруженных оффлайн-слоем */
	public void addOfflineBoundingBox(BoundingBox bBox) {
		// Duplicates are not filtered. Removal takes out one equal box per call.
		offlineBBoxes.add(bBox);
	}

	/** удалить BoundingBox областей тайлов, загруженных оффлайн-слоем */
	public void removeOfflineBoundingBox(BoundingBox bBox) {
		offlineBBoxes.remove(bBox);
	}

	/** пропущенные тайлы не считаются устаревшими и не перезагружаются */
	@Override
	protected boolean isTileStale(Tile tile, TileBitmap bitmap) {
		// Tiles hidden under offline maps are never refreshed.
		if (skippingTiles.contains(tile)) return false;
		return super.isTileStale(tile, bitmap);
	}
}
