/*
 * Renders one downloaded region's map file as a tile layer, limited to the area the file covers,
 * and outlines that area with a blue rectangle. getLayer opens the region file, builds the layer,
 * and stores the file's bounding box and the region id. It returns null when the file is missing
 * or cannot be opened. draw and createJob both consult the stored box, so tiles outside it are
 * neither rendered nor queued, while the outline's paint and corners are built lazily on the first
 * draw.
 */
package com.ixmeno.wifimapandreviews.ui.maps.mapforge;

import android.content.Context;

import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Files;
import com.ixmeno.wifimapandreviews.WifiApplication;
import com.ixmeno.wifimapandreviews.db.DbRegions;
import com.ixmeno.wifimapandreviews.model.Region;

import java.io.File;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.hills.HillsRenderConfig;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class IxmenoOfflineLayer extends TileRendererLayer {

	/** идентификатор региона, для которого создан слой */
	public String regionId;

	/** область покрытия сохранённой карты */
	private BoundingBox bBox;

	/** отрисовка бокса */
	private Paint paint;
	/**
	 * Corners of the box outline in drawing order: south-west, south-east, north-east, north-west;
	 * draw joins each to the next and the last back to the first.
	 */
	private LatLong point1, point2, point3, point4;

	/**
	 * These pass-through constructors leave bBox unset; the box checks in draw and createJob
	 * depend on it, and only getLayer assigns it.
	 */
	public IxmenoOfflineLayer(TileCache tileCache, MapDataStore mapDatabase, IMapViewPosition mapViewPosition, GraphicFactory graphicFactory) {
		super(tileCache, mapDatabase, mapViewPosition, graphicFactory);
	}
	public IxmenoOfflineLayer(TileCache tileCache, MapDataStore mapDatabase, IMapViewPosition mapViewPosition, boolean isTransparent, boolean renderLabels, boolean cacheLabels, GraphicFactory graphicFactory) {
		super(tileCache, mapDatabase, mapViewPosition, isTransparent, renderLabels, cacheLabels, graphicFactory);
	}
	public IxmenoOfflineLayer(TileCache tileCache, MapDataStore mapDatabase, IMapViewPosition mapViewPosition, boolean isTransparent, boolean renderLabels, boolean cacheLabels, GraphicFactory graphicFactory, HillsRenderConfig hillsRenderConfig) {
		super(tileCache, mapDatabase, mapViewPosition, isTransparent, renderLabels, cacheLabels, graphicFactory, hillsRenderConfig);
	}

	public static void checkWorldFile(final Context oContext) {
		// The copy runs through ExchangeCommander.execute, and world.map is copied from assets
		// only when the maps directory does not already hold it.
		ExchangeCommander.execute(()-> {
			File oWorld = new File(oContext.getExternalFilesDir("/maps"), "world.map");
			if(!oWorld.exists()) {
				Files.copyFileFromAssets(oContext, "world.map", oWorld.getAbsolutePath(), null);
			}
		});
	}

	/** инициализация отрисовки прямоугольника области */
	private void initPolyline() {
		// Without a box there are no corners to build, so point1 stays null.
		if(bBox == null) return;
		paint = AndroidGraphicFactory.INSTANCE.createPaint();
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(7);
		paint.setColor(Color.BLUE);
		// Corners go around the rectangle, e.g. a box of 50..51 N and 30..31 E gives (50,30),
		// (50,31), (51,31), (51,30).
		point1 = new LatLong(bBox.minLatitude, bBox.minLongitude);
		point2 = new LatLong(bBox.minLatitude, bBox.maxLongitude);
		point3 = new LatLong(bBox.maxLatitude, bBox.maxLongitude);
		point4 = new LatLong(bBox.maxLatitude, bBox.minLongitude);
	}

	/** получить слой карты для указанного региона */
	public static IxmenoOfflineLayer getLayer(Region region, TileCache tileCache, IMapViewPosition mapViewPosition) {
		File fl = new File(ProtoBaseApplication.getContext().getExternalFilesDir(null) + "/maps", region.getId() + ".map");
		//возвращаем null, если файла региона нет
		if(!fl.exists()) {
			// A missing file means the region is not available offline, so its loaded state is
			// cleared and saved to the database before null is returned.
			region.clearLoaded();
			DbRegions.getInstance(WifiApplication.getContext()).saveItem(region);
			return null;
        }
		//проверяем возможность создания слоя
		try {
			MapFile mapFile = new MapFile(fl);
			// The layer is created transparent, with labels rendered but not cached.
			IxmenoOfflineLayer tileRendererLayer = new IxmenoOfflineLayer(tileCache, mapFile, mapViewPosition, true, true, false, AndroidGraphicFactory.INSTANCE);
			// The file's own bounds, not the region record, decide which viewports and tiles this
			// layer handles.
			tileRendererLayer.bBox = mapFile.boundingBox();
			tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.DEFAULT);
			tileRendererLayer.regionId = region.getId();
			return tileRendererLayer;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** рисуем слой, если он попадает в видимую область,
	 *  и границы его области
	 */
	@Override
	public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		// Tiles are drawn only when the viewport overlaps the file's area; the outline steps below
		// run either way.
		if (bBox.intersects(boundingBox))
			super.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
		// The first draw builds the paint and the corners.
		if (point1 == null) initPolyline();
		// Width in pixels of the whole world at this zoom, the scale the corners are projected to;
		// with 256-pixel tiles at zoom 10 it is 256 × 2^10 = 262144.
		long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());
		drawLine(point1, point2, canvas, boundingBox, mapSize, topLeftPoint);
		drawLine(point2, point3, canvas, boundingBox, mapSize, topLeftPoint);
		drawLine(point3, point4, canvas, boundingBox, mapSize, topLeftPoint);
		drawLine(point4, point1, canvas, boundingBox, mapSize, topLeftPoint);
	}

	private void drawLine(LatLong pt1, LatLong pt2, Canvas canvas, BoundingBox bounds, long mapSize, Point topLeftPoint) {
		// An edge is drawn only when at least one of its corners is inside the visible bounds;
		// projected world pixels minus the viewport's top-left point give canvas coordinates.
		if (bounds.contains(pt1) || bounds.contains(pt2))
			canvas.drawLine((int) (MercatorProjection.longitudeToPixelX(pt1.longitude, mapSize) - topLeftPoint.x),
					(int) (MercatorProjection.latitudeToPixelY(pt1.latitude, mapSize) - topLeftPoint.y),
					(int) (MercatorProjection.longitudeToPixelX(pt2.longitude, mapSize) - topLeftPoint.x),
					(int) (MercatorProjection.latitudeToPixelY(pt2.latitude, mapSize) - topLeftPoint.y),
					paint);
	}

	/**
	 * Returning null means tiles that do not overlap the file's box get no render job at all.
	 */
	@Override
	protected RendererJob createJob(Tile tile) {
		if (bBox.intersects(tile.getBoundingBox())) {
			return new RendererJob(tile, getMapDataStore(), getRenderThemeFuture(), displayModel, getTextScale(), isTransparent, false);
		} else {
			return null;
		}
	}

	/**
	 * Null when the layer was not created through getLayer.
	 */
	public BoundingBox getBoundingBox() {
		return bBox;
	}
}
