/*
 * Holds one map region's metadata (ids, name and per-language names, coordinate bounds, file URLs,
 * size, spot/review/password counts) together with the download state of its two files, map and
 * data. It is built either from its own JSON form or from a string-array row via createItem, and
 * getJson writes the same keys the JSON constructor reads, so a region survives a save and reload.
 * Download progress is driven through setDownloadStatusMap and setDownloadStatusData; whichever
 * file reaches ST_PROCESSED second marks the region downloaded and clears both file states.
 * Download state travels separately as a Bundle through getUpdateState and updateByState, or
 * object-to-object through updateBy.
 */
package com.ixmeno.wifimapandreviews.model;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.map.Buratino;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.BoundingBox;

public class Region extends RegionListItem
{
	private String id;
	private String parent_id;
	private String size;
	private String name;
	private String url_map;
	private String url_data;
	private double lat_fr;
	private double lat_to;
	private double lon_fr;
	private double lon_to;
	private int count_point;
	private int count_reviews;
	private int count_pwd;
	private JSONObject names = new JSONObject();
	private boolean downloaded = false;
	private boolean need_updates = false;
	/**
	 * Shared by both files. getJson stores the ordinal and the JSON constructor indexes values()
	 * with it, so reordering or inserting constants changes the meaning of saved data.
	 */
	public enum States
	{
		ST_EMPTY, 
		ST_DOWNLOADED, 
		ST_DOWNLOADING, 
		ST_FAILED, 
		ST_SCHEDULED,
		ST_PROCESSING,
		ST_PROCESSED
		;
		
		/**
		 * Any status code not listed below, such as an unknown value, yields ST_EMPTY.
		 */
		public static States getByDownloaderState(int downloader_state)
		{
			States result = ST_EMPTY;
			switch(downloader_state)
			{
				case DownloadManager.STATUS_PENDING:
				case DownloadManager.STATUS_PAUSED:
				{
					result = ST_SCHEDULED;
					break;
				}
				case DownloadManager.STATUS_RUNNING:
				{
					result = ST_DOWNLOADING;
					break;
				}
				case DownloadManager.STATUS_SUCCESSFUL:
				{
					result = ST_DOWNLOADED;
					break;
				}
				case DownloadManager.STATUS_FAILED:
				{
					result = ST_FAILED;
					break;
				}
			}
			return result;
		}
	} 
	
	private States load_map;	//состояние загрузки файла с картой
	private States load_data;	//состояние загрузки файла с данными точек
	private long refid_map;		//id задачи загрузки файла карты
	private long refid_data;	//id задачи загрузки файла данных
	private int progress_map;	//процент загрузки карты
	private int progress_data;	//процент загрузки данных
	private String load_map_error;		//описание ошибки загрузки карты
	private String load_data_error;		//описание ошибки загрузки данных
	private long download_last_ts;		//время последней загрузки региона
	private long download_next_ts;		//время, через которое можно обновить загрузки региона
	/**
	 * A positive value makes isGroup true, and getJson writes it only then.
	 */
	public int child_count;				//количество дочерних регионов для регионов, представляющих группы
	private long notify_offer_ts;		//время предложения использовать оффлайн-карты
	private long notify_expired_ts;		//время предложения обновить оффлайн-карты
	private long download_start_ts;		//время запуска загрузки региона

	/**
	 * Used only by createItem; the name starts as the id until the row supplies one, and names
	 * keeps its initial empty object.
	 */
	private Region(String id, String parent_id)
	{
		this.id = id;
		this.parent_id = parent_id;
		this.name = id;
	}
	
	/**
	 * Missing keys fall back to org.json defaults: empty strings, NaN bounds and a null names
	 * object, which getNameLoc handles. Counts default to -1 to mark them unknown, and getJson
	 * omits negative counts, so the -1 survives a round trip as an absent key.
	 */
	public Region(JSONObject data)
	{
		id = data.optString("id");
		parent_id = data.optString("parent_id");
		size = data.optString("size");
		url_map = data.optString("url_map");
		url_data = data.optString("url_data");
		lat_fr = data.optDouble("lat_fr");
		lat_to = data.optDouble("lat_to");
		lon_fr = data.optDouble("lon_fr");
		lon_to = data.optDouble("lon_to");
		name = data.optString("name");
		names = data.optJSONObject("names");
		downloaded = data.optBoolean("loaded"); 
		count_point = data.optInt("count_point", -1);
		count_reviews = data.optInt("count_reviews", -1);
		count_pwd = data.optInt("count_pwd", -1);
		int n_load_state = data.optInt("load_map", States.ST_EMPTY.ordinal());
		// An ordinal at or past the end of States leaves the field null, which getUpdateState
		// reports as ST_EMPTY.
		if(n_load_state < States.values().length) load_map = States.values()[n_load_state];
		n_load_state = data.optInt("load_data", States.ST_EMPTY.ordinal());
		if(n_load_state < States.values().length) load_data = States.values()[n_load_state];
		refid_map = data.optLong("task_map", 0);
		refid_data = data.optLong("task_data", 0);
		progress_map = data.optInt("progress_map", 0);
		progress_data = data.optInt("progress_data", 0);
		load_map_error = data.optString("load_map_error");
		load_data_error = data.optString("load_data_error");
		download_last_ts = data.optLong("download_last_ts", 0);
		download_next_ts = data.optLong("download_next_ts", 0);
		child_count = data.optInt("child_count", 0);
		notify_offer_ts = data.optLong("notify_offer_ts", 0);
		notify_expired_ts = data.optLong("notify_expired_ts", 0);
		download_start_ts = data.optLong("download_start_ts", 0);
	}
	
	/**
	 * Row layout: 0 id, 1 parent id, 2 name, 3 names as JSON text. Rows longer than four also
	 * carry 4 map URL, 5 data URL, 6 size, then bounds in the order lon_fr, lat_to, lon_to,
	 * lat_fr, then point, review and password counts. A short row leaves bounds at 0.0 and counts
	 * at 0, not -1.
	 */
	public static Region createItem(String[] data)
	{
		Region region = new Region(data[0], data[1]);
		region.name = data[2];
		try {
			// If the text is not valid JSON, the exception is printed and names keeps the empty
			// object from the field initializer.
			region.names = new JSONObject(data[3]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(data.length > 4)
		{
			region.url_map = data[4];
			region.url_data = data[5];
			region.size = data[6];
			region.lon_fr = Double.parseDouble(data[7]);
			region.lat_to = Double.parseDouble(data[8]);
			region.lon_to = Double.parseDouble(data[9]);
			region.lat_fr = Double.parseDouble(data[10]);
			region.count_point = Integer.parseInt(data[11]); 
			region.count_reviews = Integer.parseInt(data[12]); 
			region.count_pwd = Integer.parseInt(data[13]); 
		}
		return region;
	}
	
	/**
	 * Optional keys are written only when they differ from their default: loaded only when true,
	 * counts only when not negative, states only when set, errors only when non-empty, child_count
	 * only when positive.
	 */
	public JSONObject getJson()
	{
		JSONObject result = new JSONObject();
		try
		{
			result.put("id", id);
			result.put("parent_id", parent_id);
			result.put("size", size);
			result.put("url_map", url_map);
			result.put("url_data", url_data);
			result.put("lat_fr", lat_fr);
			result.put("lat_to", lat_to);
			result.put("lon_fr", lon_fr);
			result.put("lon_to", lon_to);
			result.put("name", name);
			result.put("names", names);
			if(downloaded) result.put("loaded", downloaded);
			if(count_point >= 0) result.put("count_point", count_point);
			if(count_reviews >= 0) result.put("count_reviews", count_reviews);
			if(count_pwd >= 0) result.put("count_pwd", count_pwd);
			if(load_map != null) result.put("load_map", load_map.ordinal());
			if(load_data != null) result.put("load_data", load_data.ordinal());
			if(refid_map >= 0) result.put("task_map", refid_map);
			if(refid_data >= 0) result.put("task_data", refid_data);
			if(progress_map >= 0) result.put("progress_map", progress_map);
			if(progress_data >= 0) result.put("progress_data", progress_data);
			if(!TextUtils.isEmpty(load_map_error)) result.put("load_map_error", load_map_error);
			if(!TextUtils.isEmpty(load_data_error)) result.put("load_data_error", load_data_error);
			if(download_last_ts >= 0) result.put("download_last_ts", download_last_ts);
			if(download_next_ts >= 0) result.put("download_next_ts", download_next_ts);
			if(child_count > 0) result.put("child_count", child_count);
			if(notify_offer_ts >= 0) result.put("notify_offer_ts", notify_offer_ts);
			if(notify_expired_ts >= 0) result.put("notify_expired_ts", notify_expired_ts);
			if(download_start_ts >= 0) result.put("download_start_ts", download_start_ts);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return result;
	}
	
	public String getId()
	{
		return id;
	}

	public String getParentId()
	{
		return parent_id;
	}
	
	public String getName()
	{
		return name;
	}	
	
	public double getLatFr()
	{
		return lat_fr;
	}
	
	public double getLatTo()
	{
		return lat_to;
	}
	
	public double getLonFr()
	{
		return lon_fr;
	}
	
	public double getLonTo()
	{
		return lon_to;
	}
	
	public boolean isLoaded()
	{
		return downloaded;
	}
	
	public void clearLoaded()
	{
		downloaded = false;
	}
	
	public String getSize()
	{
		return size;
	}
	
	public String getUrlMap()
	{
		return url_map;
	}
	
	public String getUrlData()
	{
		return url_data;
	}
	
	public boolean isScheduledToLoad() {
		return (load_data == States.ST_SCHEDULED) || (load_map == States.ST_SCHEDULED);
	}
	
	/**
	 * DOWNLOADED and PROCESSING count as still loading because a file is finished only at
	 * ST_PROCESSED. A file already at ST_PROCESSED keeps this true only if the other file is in
	 * one of these states.
	 */
	public boolean isLoading() {
		return (load_map == States.ST_DOWNLOADING) || (load_data == States.ST_DOWNLOADING)
				|| (load_map == States.ST_DOWNLOADED) || (load_map == States.ST_PROCESSING)
				|| (load_data == States.ST_PROCESSING) || (load_data == States.ST_DOWNLOADED);
	}
	
	/**
	 * Сохраняет статус загрузки файла карты
	 * @param status статус согласно States
	 * @param progress прогресс, если статус == ST_DOWNLOADING
	 * @return TRUE, если загрузка обоих файлов завершена 
	 */
	public boolean setDownloadStatusMap(States status, int progress) {
		boolean both_ready = false;
		// Completion needs the incoming map status to be PROCESSED while data is already
		// PROCESSED. The per-file states then return to ST_EMPTY, and the finished result lives in
		// downloaded and the timestamps.
		if((status == States.ST_PROCESSED) && (load_data == States.ST_PROCESSED)) {
			load_data = States.ST_EMPTY;
			load_map = States.ST_EMPTY;
			downloaded = true;
			download_last_ts = Dates.getTimeNow();
			// 21 * 24 * 3600 * 1000 = 1,814,400,000, which is 21 days in milliseconds and still
			// fits in an int. isOutdated compares the current time against this value.
			download_next_ts = Dates.getTimeNow() + 21 * 24 * 3600 * 1000;
			progress_map = 0;
			progress_data = 0;
			both_ready = true;
		} else {
			// A PROCESSED status arriving while data is not yet PROCESSED is stored here, so that
			// a later data PROCESSED completes the pair.
			load_map = status;
			progress_map = progress;
		}
		return both_ready;
	}
	
	/**
	 * Сохраняет статус загрузки файла данных
	 * @param status статус согласно States
	 * @param progress прогресс, если статус == ST_DOWNLOADING
	 * @return TRUE, если загрузка обоих файлов завершена 
	 */
	public boolean setDownloadStatusData(States status, int progress) {

		boolean both_ready = false;
		// Mirror of the map setter. The two may finish in either order, and the call for the
		// second file triggers completion.
		if((status == States.ST_PROCESSED) && (load_map == States.ST_PROCESSED)) {
			load_data = States.ST_EMPTY;
			load_map = States.ST_EMPTY;
			downloaded = true;
			download_last_ts = Dates.getTimeNow();
			download_next_ts = Dates.getTimeNow() + 21 * 24 * 3600 * 1000;
			progress_map = 0;
			progress_data = 0;
			both_ready = true;
		} else {
			load_data = status;
			progress_data = progress;
		}
		return both_ready;
	}
	
	public long getDownloadTaskIdMap() {
		return refid_map;
	}
	
	public void setDownloadTaskIdMap(long id) {
		this.refid_map = id;
	}

	public long getDownloadTaskIdData() {
		return refid_data;
	}
	
	public void setDownloadTaskIdData(long id) {
		this.refid_data = id;
	}
	
	public BoundingBox getBoundingBox() {
		// The fr values are passed as the minimum latitude and longitude and the to values as the
		// maximums.
		return new BoundingBox(lat_fr, lon_fr, lat_to, lon_to);
	}
	
	public String toString() {
		return getJson().toString();
	}
	
	/**
	 * Keys must match those read by updateByState. A null state is sent as ST_EMPTY's name, so
	 * valueOf on the receiving side always gets a valid constant. The last and next timestamps are
	 * included only for a downloaded region.
	 */
	public Bundle getUpdateState() {
		Bundle data = new Bundle();
		data.putString("map_st", (load_map != null ? load_map : States.ST_EMPTY).name());
		data.putInt("map_st_pr", progress_map);
		data.putString("map_st_rsn", load_map_error);
		data.putString("data_st", (load_data != null ? load_data : States.ST_EMPTY).name());
		data.putInt("data_st_pr", progress_data);
		data.putString("data_st_rsn", load_data_error);
		data.putBoolean("downloaded", downloaded);
		if(downloaded) {
			data.putLong("download_last_ts", download_last_ts);
			data.putLong("download_next_ts", download_next_ts);
		}
		data.putLong("download_start_ts", download_start_ts);
		return data;
	}
	
	/**
	 * Expects a Bundle made by getUpdateState; a missing state key passes null to valueOf, which
	 * throws. The last and next timestamps are read only when downloaded is true, so otherwise the
	 * current values stay.
	 */
	public void updateByState(Bundle data) {
		load_map = States.valueOf(data.getString("map_st"));
		progress_map = data.getInt("map_st_pr");
		load_map_error = data.getString("map_st_rsn");
		load_data = States.valueOf(data.getString("data_st"));
		progress_data = data.getInt("data_st_pr");
		load_data_error = data.getString("data_st_rsn");
		downloaded = data.getBoolean("downloaded");
		if(downloaded) {
			download_last_ts = data.getLong("download_last_ts");
			download_next_ts = data.getLong("download_next_ts");
		}
		download_start_ts = data.getLong("download_start_ts");
	}
	
	public Intent getIntentToNotifyLoaded() {
		// Receivers match on this action string and read the region from the region_id extra.
		Intent intent = new Intent("com.ixmeno.regions.item_load.finish");
		intent.putExtra("region_id", id);
		return intent;
	}
		
	public Intent getIntentToNotifyFailed() {
		Intent intent = new Intent("com.ixmeno.regions.item_load.fail");
		intent.putExtra("region_id", id);
		return intent;
	}

	public void setDownloadMapError(String description) {
		load_map_error = description;
	}
	
	public void setDownloadDataError(String description) {
		load_data_error = description;
	}

	public States getStatusMap() {
		return load_map;
	}
	
	public States getStatusData() {
		return load_data;
	}

	public int getStatusMapProgress() {
		return progress_map;
	}
	
	public int getStatusDataProgress() {
		return progress_data;
	}

	public long getUpdateTS() {
		return download_last_ts;
	}
	
	public long getUpdateNextTS() {
		return download_next_ts;
	}
	
	public int getCounterPwd() {
		return count_pwd;
	}
	
	public int getCounterReviews() {
		return count_reviews;
	}
	
	public int getCounterSpots() {
		return count_point;
	}
	
	public String getNameLoc() {
		if(names != null) {
			// Uses the entry for the device language code, then the English entry. The plain name
			// is used only when names is null.
			return names.optString(Locale.getDefault().getLanguage(), names.optString("en"));
		}
		return name;
	}
	
	public boolean isGroup() {
		return child_count > 0;
	}
	
	/**
	 * Copies only download-related state. Metadata, counts, child_count and the two offer/expiry
	 * notification timestamps keep this instance's values.
	 */
	public void updateBy(Region new_item)
	{
		this.downloaded = new_item.downloaded; 
		this.load_map = new_item.load_map; 
		this.load_data = new_item.load_data;
		this.refid_map = new_item.refid_map;
		this.refid_data = new_item.refid_data;
		this.progress_map = new_item.progress_map; 
		this.progress_data = new_item.progress_data;
		this.load_map_error = new_item.load_map_error;
		this.load_data_error = new_item.load_data_error;
		this.download_last_ts = new_item.download_last_ts;
		this.download_next_ts = new_item.download_next_ts;
		this.download_start_ts = new_item.download_start_ts;
	}

	public int getChildCount() {
		return child_count;
	}
	
	/**
	 * child_count always becomes the list size. A region with no map URL of its own gets its point
	 * count replaced by the sum of its children's positive counts, which skips -1 unknowns; for
	 * example, children with 5, -1 and 3 give 8.
	 */
	public void setChildInfo(List<Region> childs)
	{
		child_count = childs.size();
		if(TextUtils.isEmpty(url_map))
		{
			count_point = 0;
			for(Region child: childs)
			{
				if(child.count_point > 0) count_point+=child.count_point;
			}
		}
	}

	public long getOfflineOfferedTS()
	{
		return notify_offer_ts;
	}

	public void setOfflineOfferedTS(long notify_offer_ts)
	{
		this.notify_offer_ts = notify_offer_ts;
	}

	public long getOfflineExpiredTS()
	{
		return notify_expired_ts;
	}

	public void setOfflineExpiredTS(long notify_expired_ts)
	{
		this.notify_expired_ts = notify_expired_ts;
	}

	public long getLoadStartTS()
	{
		return download_start_ts;
	}

	public void setLoadStartTS(long download_start_ts)
	{
		this.download_start_ts = download_start_ts;
	}

	/**
	 * Проверяет, входит ли квадрат в этот регион
	 * @param square_spec описание квадрата в формате zoom:x:y
	 * @return TRUE, если квадрат входит в регион
	 */
	public boolean containsSquare(String square_spec) {
		boolean result = false;
		// The spec must be zoom:x:y. Any other part count returns false, while non-numeric parts
		// make the parse calls throw NumberFormatException.
		String[] parts = square_spec.split(":");
		if(parts.length == 3)
		{
			int zoom = Integer.parseInt(parts[0]);
			long square_x = Long.parseLong(parts[1]);
			long square_y = Long.parseLong(parts[2]);
			// All bounds are inclusive. The x range runs from the square of lon_fr to that of
			// lon_to, and the y range from the square of lat_to to that of lat_fr.
			result = (square_x >= Buratino.getSquareX(lon_fr, zoom)) && (square_x <= Buratino.getSquareX(lon_to, zoom)) 
					&& (square_y >= Buratino.getSquareY(lat_to, zoom)) && (square_y <= Buratino.getSquareY(lat_fr, zoom)) ;
		}
		return result;
	}
	
	public boolean isOutdated() {
		return (Dates.getTimeNow() > download_next_ts);
	}
	
	public int getEstimatedGrow(long now_ts) {
		// Elapsed hours since the last download are computed in double (the + 0.0 keeps the
		// divisions fractional) and then rounded. The spot count is scaled by the fixed ratio and
		// by those hours, and the result is truncated to int. For example, 1000 spots after 10
		// hours give about 0.017, which becomes 0.
		return (int) (getCounterSpots() * 80.48156396 / 47415812 * Math.round((now_ts + 0.0 - getUpdateTS()) / 1000 / 60 / 60));
	}
}
