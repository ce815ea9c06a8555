/*
 * Feeds a RecyclerView of offline map regions in one of three modes. In the nearest mode it stacks
 * a header, the downloaded regions, a second header and a root region list; in the other two it
 * shows a reference list or search results. The setters rebuild the backing lists and post a
 * refresh to the main thread. For non-subscribers they insert a subscribe row after the first
 * downloaded region, and for users who are neither subscribers nor VIP they insert advert rows
 * among the reference regions. getItemViewType and onBindViewHolder map each adapter position back
 * into these lists by the same offsets, so the lists and the mode must change together. As a
 * listener of the RegionsDownloader singleton, the adapter takes per-region state bundles, moves
 * regions into or out of the downloaded list and updates matching entries in every list.
 */
package com.ixmeno.wifimapandreviews.offlining;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixmeno.lib.exchange.SettingsCommon;
import com.ixmeno.lib.exchange.common.CompatUtils;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.gui.ViewUtils;
import com.ixmeno.lib.exchange.loyalty.LoyaltyManager;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.WifiApplication;
import com.ixmeno.wifimapandreviews.adv.AdvertViewHolder;
import com.ixmeno.wifimapandreviews.db.DbRegions;
import com.ixmeno.wifimapandreviews.model.Region;
import com.ixmeno.wifimapandreviews.model.RegionError;
import com.ixmeno.wifimapandreviews.model.RegionListItem;
import com.ixmeno.wifimapandreviews.ui.MapsActivity;
import com.ixmeno.wifimapandreviews.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;

/**
 * Implements WatchingListener so the downloader singleton can push per-region state changes. The
 * list contents are guarded by this instance's monitor, which the setters, getItemCount and
 * onItemUpdate all take.
 */
public class RegionsAdapter extends RecyclerView.Adapter implements RegionsDownloader.WatchingListener {
    private static final boolean DEBUG = false;

    /**
     * MODE_NEAREST is the only mode that combines two lists with header rows. MODE_REFS shows
     * listRef and MODE_SEARCH shows listSearch, one row per entry.
     */
    public enum Modes {MODE_REFS, MODE_SEARCH, MODE_NEAREST}

    private ListInteractionListener mListener;

    /**
     * Entries shown in MODE_REFS. The list may hold AdvertItem rows and, when the input was empty,
     * a single RegionError.
     */
    private final List<RegionListItem> listRef = new ArrayList<>();
    /**
     * Root reference list shown below the second header in MODE_NEAREST, built the same way as
     * listRef.
     */
    private final List<RegionListItem> listRefRoot = new ArrayList<>();
    /**
     * Search results for MODE_SEARCH, copied as given with no adverts.
     */
    private final List<RegionListItem> listSearch = new ArrayList<>();
    /**
     * Downloaded regions shown under the first header in MODE_NEAREST. For non-subscribers, index
     * 1 holds a ButtonSubscribeItem, which is what places the subscribe row at adapter position 2.
     * When there is nothing to show, the list holds one RegionError.
     */
    private ArrayList<RegionListItem> listLoaded = new ArrayList<>();

    /**
     * Starts in MODE_NEAREST, so the first layout is the two-section one.
     */
    private Modes mode = Modes.MODE_NEAREST;
    private RegionsDownloader downloader = RegionsDownloader.getInstance();

    /**
     * Set by checkToInvalidateSubscribed after it changes listLoaded, and consumed by
     * checkToInvalidate. It is volatile so a value written on one thread is seen on another.
     */
    private volatile boolean shouldInvalidateList = false;
    /**
     * True when any region handed to setLoaded is outdated. It is only computed for
     * non-subscribers, and it drives the selected state of the subscribe button.
     */
    private boolean haveOutdatedRegions = false;

    /**
     * Title colors are resolved once here: normal for regions to download or in progress,
     * downloaded for finished ones, and group for groups that are not loaded.
     */
    private final int COLOR_TEXT_NORMAL;
    private final int COLOR_TEXT_DOWNLOADED;
    private final int COLOR_TEXT_PROBLEM;
    private final int COLOR_TEXT_GROUP;

    /**
     * Read once at construction, so a later VIP change only affects adapters created afterwards.
     */
    private final boolean isVIP;

    public RegionsAdapter() {
        // Registering here means onItemUpdate can arrive as soon as the adapter exists, before any
        // list has been set.
        downloader.addListener(this);
        COLOR_TEXT_NORMAL = CompatUtils.getColor(R.color.offline_blue);
        COLOR_TEXT_DOWNLOADED = CompatUtils.getColor(R.color.offline_green_text);
        COLOR_TEXT_PROBLEM = CompatUtils.getColor(R.color.offline_gray);
        COLOR_TEXT_GROUP = CompatUtils.getColor(R.color.offline_black);

        isVIP = LoyaltyManager.getInstance(WifiApplication.getContext()).isVIP();
    }

    /**
     * Add reference on event listener
     */
    public void setListener(ListInteractionListener listener) {
        // The listener may stay null; every click path checks for it before use.
        this.mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Nearest layout, for L = listLoaded.size(): position 0 is the first header, 1..L are
        // listLoaded entries, L+1 is the second header, and L+2 onward map to listRefRoot index
        // position-2-L. Types are 1 header, 2 subscribe button, 3 region row and 4 advert.
        if (mode == Modes.MODE_NEAREST) {
            int size_loaded = listLoaded.size();
            if (position == 0) return 1;        //загруженные регионы (заголовок)
            // The subscribe row sits at position 2 because setLoaded puts the ButtonSubscribeItem
            // at listLoaded index 1. Requiring L > 1 keeps a lone placeholder from being taken for
            // it.
            if (position == 2 && size_loaded > 1 && !SettingsCommon.bSubscrPurchased) return 2;
            //кнопка "Попробуйте платную версию"
            if (position < size_loaded + 1) return 3;   //загруженные регионы (элементы)
            if (position == size_loaded + 1) return 1; //близлежащие регионы (заголовок)
            // Subscribers and VIPs never get adverts, so every remaining row is a region row
            // without looking at the list.
            if (SettingsCommon.bSubscrPurchased || isVIP) return 3;   //ближайшие регионы (элементы)
            // An index outside listRefRoot is caught and logged, and the row falls back to type 3.
            try {
                RegionListItem item = listRefRoot.get(position - 2 - size_loaded);
                if (item instanceof AdvertItem) return 4;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Outside MODE_NEAREST the position indexes listRef or listSearch directly, with no
            // header offset.
            if (SettingsCommon.bSubscrPurchased || isVIP) return 3;
            try {
                RegionListItem item = (mode == Modes.MODE_REFS) ? listRef.get(position) : listSearch.get(position);
                if (item instanceof AdvertItem) return 4;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 3;
    }

    /**
     * Posts a full refresh only if the flag was set. The flag is cleared first, so repeated calls
     * between changes refresh once.
     */
    public void checkToInvalidate() {
        if (shouldInvalidateList) {
            shouldInvalidateList = false;
            new Handler(Looper.getMainLooper()).post(this::notifyDataSetChanged);
        }
    }

    /**
     * After a purchase, this drops the first ButtonSubscribeItem from listLoaded and forces a
     * refresh. It stops at the first match, so at most one item is removed per call.
     */
    public void checkToInvalidateSubscribed() {
        if (SettingsCommon.bSubscrPurchased) {
            for (int i = 0; i < listLoaded.size(); i++) {
                if (listLoaded.get(i) instanceof ButtonSubscribeItem) {
                    listLoaded.remove(i);
                    shouldInvalidateList = true;
                    checkToInvalidate();
                    return;
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 4: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_offline_region_advert, parent, false);
                return new AdvertViewHolder(view, "ca-app-pub-0000000000000000/0000000000");
            }
            case 2: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_offline_region_subscribe, parent, false);
                return new SubscribeViewHolder(view);
            }
            case 1: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_offline_region_header, parent, false);
                return new RegionHeaderViewHolder(view);
            }
            default: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_offline_region_item, parent, false);
                return new RegionViewHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RegionViewHolder) {
            RegionViewHolder holder_item = (RegionViewHolder) holder;
            RegionListItem item = null;
            int size_loaded = listLoaded.size();
            if (mode == Modes.MODE_NEAREST) {
                if (position < size_loaded + 1) {
                    item = listLoaded.get(position - 1);
                } else if (position == size_loaded + 1) { //близлежащие регионы (заголовок)
                    holder_item.tvText1.setText(R.string.offline_load_regions);
                    holder_item.tvText2.setVisibility(View.GONE);
                    return;
                } else {
                    item = listRefRoot.get(position - 2 - size_loaded);
                }
            } else if (mode == Modes.MODE_REFS) {
                // An out-of-range position leaves item null, which setItem ignores, so the holder
                // keeps its previous content.
                if (position < listRef.size()) item = listRef.get(position);
            } else {
                if (position < listSearch.size()) item = listSearch.get(position);
            }
            holder_item.setItem(item);
        } else if (holder instanceof RegionHeaderViewHolder) {
            // Header holders occur only at positions 0 and L+1, so any position other than 0 gets
            // the second heading.
            if (position == 0) {
                ((RegionHeaderViewHolder) holder).tvText.setText(R.string.offline_loaded_regions);
            } else {
                ((RegionHeaderViewHolder) holder).tvText.setText(R.string.offline_search_regions);
            }
        } else if (holder instanceof SubscribeViewHolder) {
            ((SubscribeViewHolder) holder).setIsOutdated(haveOutdatedRegions);
        } else if (holder instanceof AdvertViewHolder) {
            ((AdvertViewHolder) holder).updateAdvert();
        }
    }

    @Override
    public synchronized int getItemCount() {
        if (mode == Modes.MODE_NEAREST) {
            return listLoaded.size() + listRefRoot.size() + 2;
        } else if (mode == Modes.MODE_REFS) {
            return listRef.size();
        } else if (mode == Modes.MODE_SEARCH) {
            return listSearch.size();
        } else return 0;
    }

    /**
     * Searches listLoaded, listRefRoot, listRef and listSearch in that order and returns the first
     * Region with this id, so a downloaded entry is found before a reference copy. It returns null
     * when no list holds the id, and it skips non-Region entries.
     */
    private Region getItem(String region_id) {
        for (RegionListItem item : listLoaded) {
            if ((item instanceof Region) && TextUtils.equals(item.getId(), region_id)) {
                return (Region) item;
            }
        }
        for (RegionListItem item : listRefRoot) {
            if ((item instanceof Region) && TextUtils.equals(item.getId(), region_id)) {
                return (Region) item;
            }
        }
        for (RegionListItem item : listRef) {
            if ((item instanceof Region) && TextUtils.equals(item.getId(), region_id)) {
                return (Region) item;
            }
        }
        for (RegionListItem item : listSearch) {
            if ((item instanceof Region) && TextUtils.equals(item.getId(), region_id)) {
                return (Region) item;
            }
        }
        return null;
    }

    /**
     * Set loaded regions list. Provide related events
     */
    public synchronized void setLoaded(List<Region> regions) {
        // Rebuilds listLoaded from scratch and recomputes the outdated flag on each call.
        listLoaded.clear();
        haveOutdatedRegions = false;
        if (regions.size() > 0) {
            // Non-subscribers get the button right after the first region: [A, B, C] becomes [A,
            // button, B, C], so the button lands at adapter position 2. The outdated state is ORed
            // across all regions.
            if (!SettingsCommon.bSubscrPurchased) {
                Region item = regions.get(0);
                haveOutdatedRegions = haveOutdatedRegions || item.isOutdated();
                listLoaded.add(item);
                listLoaded.add(new ButtonSubscribeItem());
                for (int i = 1; i < regions.size(); i++)
                {
                    item = regions.get(i);
                    listLoaded.add(item);
                    haveOutdatedRegions = haveOutdatedRegions || item.isOutdated();
                }
            } else {
                // Subscribers get a plain copy, and haveOutdatedRegions stays false.
                listLoaded.addAll(regions);
            }
        } else {
            // An empty input leaves a single RegionError, so the section shows a message row
            // instead of nothing.
            listLoaded.add(new RegionError(CompatUtils.getString(R.string.offline_loaded_regions_empty)));
        }

        // The refresh is only needed when this list is on screen. It is posted to the main looper
        // because RecyclerView notifications belong on the main thread and callers of these
        // synchronized setters may be on other threads.
        if (mode == Modes.MODE_NEAREST) {
            new Handler(Looper.getMainLooper()).post(this::notifyDataSetChanged);
        }
    }

    /**
     * Set regions list by reference (root). Provide related events
     */
    synchronized void setRefRootList(List<Region> regions) {
        listRefRoot.clear();
        // For users neither subscribed nor VIP, an AdvertItem follows the second region. After
        // that, one follows each region index i over 10 with (i - 2) divisible by 10, that is
        // after regions 12, 22, 32 and so on. With 13 regions the list is r0, r1, ad, r2 ... r12,
        // ad; a single region gets no advert.
        if (!SettingsCommon.bSubscrPurchased && !isVIP) {
            if (regions.size() > 0) {
                listRefRoot.add(regions.get(0));
                if (regions.size() > 1) {
                    listRefRoot.add(regions.get(1));
                    listRefRoot.add(new AdvertItem());
                    for (int i = 2; i < regions.size(); i++) {
                        listRefRoot.add(regions.get(i));
                        if (i > 10 && ((i - 2) % 10) == 0)
                            listRefRoot.add(new AdvertItem());
                    }
                }
            }
        } else {
            listRefRoot.addAll(regions);
        }

        // Checked on the input rather than the list, so the empty message appears only when no
        // regions were given.
        if (regions.size() == 0) {
            listRefRoot.add(new RegionError(CompatUtils.getString(R.string.offline_regions_empty)));
        }

        // Refreshes only when the root list is visible, that is in MODE_NEAREST.
        if (mode == Modes.MODE_NEAREST) {
            new Handler(Looper.getMainLooper()).post(this::notifyDataSetChanged);
        }
    }

    /**
     * Set regions list by reference provide related events. Also switch to forceMode if it is given
     */
    public synchronized void setRefsList(List<Region> regions, Modes forceMode) {
        listRef.clear();
        // Same advert placement as setRefRootList: after the second region and after regions 12,
        // 22, 32 and so on.
        if (!SettingsCommon.bSubscrPurchased && !isVIP) {
            if (regions.size() > 0) {
                listRef.add(regions.get(0));
                if (regions.size() > 1) {
                    listRef.add(regions.get(1));
                    listRef.add(new AdvertItem());
                    for (int i = 2; i < regions.size(); i++) {
                        listRef.add(regions.get(i));
                        if (i > 10 && ((i - 2) % 10) == 0)
                            listRef.add(new AdvertItem());
                    }
                }
            }
        } else {
            listRef.addAll(regions);
        }

        if (regions.size() == 0) {
            listRef.add(new RegionError(CompatUtils.getString(R.string.offline_regions_empty)));
        }

        // A non-null forceMode switches the visible list to it; null keeps the current mode.
        if (forceMode != null) {
            if (mode != forceMode)
                mode = forceMode;
        }

        // Refreshes when listRef is visible or a mode was forced. Forcing MODE_NEAREST or
        // MODE_SEARCH also refreshes, although listRef is not shown there.
        if (mode == Modes.MODE_REFS || forceMode != null) {
            new Handler(Looper.getMainLooper()).post(this::notifyDataSetChanged);
        }
    }

    /**
     * Set list of regions by search result
     */
    public synchronized void setSearchList(List<Region> regions) {
        // Results are shown as given, with no adverts or VIP handling, plus a single RegionError
        // when the search found nothing.
        listSearch.clear();
        listSearch.addAll(regions);
        if (regions.size() == 0) {
            listSearch.add(new RegionError(CompatUtils.getString(R.string.offline_regions_search_empty)));
        }
        if (mode == Modes.MODE_SEARCH) {
            new Handler(Looper.getMainLooper()).post(this::notifyDataSetChanged);
        }
    }

    public Modes getMode() {
        return mode;
    }

    /**
     * Always posts a full refresh, even when the mode is unchanged, since every position changes
     * meaning between modes.
     */
    public void setMode(Modes mode) {
        this.mode = mode;
        new Handler(Looper.getMainLooper()).post(this::notifyDataSetChanged);
    }

    //////////////////////////////////RegionsDownloader.WatchingListener//////////////////////////////////////////////////////
    @Override
    public void onGetStatus(LongSparseArray<Status> list) {
        synchronized (this) {
        }
    }

    @Override
    public synchronized void onItemUpdate(String region_id, Bundle updateState) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> onItemUpdate(region_id, updateState));
            return;
        }
        // Both "map_st" and "data_st" must name Region.States constants; an absent or unknown name
        // makes valueOf throw.
        Region.States map_state = Region.States.valueOf(updateState.getString("map_st"));
        Region.States data_state = Region.States.valueOf(updateState.getString("data_st"));
        // A region leaves the downloaded list only when the bundle says it is not downloaded and
        // neither its map nor its data state is one that shouldShowLoaded accepts.
        if (!updateState.getBoolean("downloaded")
                && !shouldShowLoaded(map_state) && !shouldShowLoaded(data_state)) {
            for (RegionListItem item : listLoaded) {
                if ((item instanceof Region) && TextUtils.equals(item.getId(), region_id)) {
                    // The break right after the remove keeps the for-each iterator from being used
                    // after the list changed.
                    listLoaded.remove(item);
                    break;
                }
            }
            // Removing the first region of [A, button, B] leaves the button at index 0, so it is
            // moved back after the new first region, giving [B, button]. From [A, button], the
            // button is dropped and the list becomes empty.
            if (listLoaded.size() > 0 && listLoaded.get(0) instanceof ButtonSubscribeItem) {
                listLoaded.remove(0);
                if (listLoaded.size() > 0)
                    listLoaded.add(1, new ButtonSubscribeItem());
            }
            // Restores the placeholder, so the downloaded section still has a row.
            if (listLoaded.size() == 0) {
                listLoaded.add(new RegionError(CompatUtils.getString(R.string.offline_loaded_regions_empty)));
            }
        } else {
            // Otherwise the region is kept or added, and an existing entry with this id takes the
            // new state.
            boolean exists = false;
            for (RegionListItem item : listLoaded) {
                if (TextUtils.equals(item.getId(), region_id)) {
                    item.updateByState(updateState);
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // The lone placeholder is removed before the first real region arrives.
                if (listLoaded.size() == 1 && listLoaded.get(0) instanceof RegionError) {
                    listLoaded.remove(0);
                }
                // A region not yet listed is read from DbRegions and appended at the end.
                listLoaded.add(DbRegions.getInstance(WifiApplication.getContext()).getItemById(region_id));
                // If it is now the only entry, a non-subscriber also gets the button after it,
                // matching the layout setLoaded builds.
                if (listLoaded.size() == 1 && !SettingsCommon.bSubscrPurchased)
                    listLoaded.add(new ButtonSubscribeItem());
            }
        }

        // Each matching entry in the other three lists takes the state too, with no break, so
        // every copy of the region is updated.
        for (RegionListItem item : listRefRoot) {
            if (TextUtils.equals(item.getId(), region_id)) {
                item.updateByState(updateState);
            }
        }

        for (RegionListItem item : listRef) {
            if (TextUtils.equals(item.getId(), region_id)) {
                item.updateByState(updateState);
            }
        }

        for (RegionListItem item : listSearch) {
            if (TextUtils.equals(item.getId(), region_id)) {
                item.updateByState(updateState);
            }
        }

        // The lists changed on the main thread, so the views are refreshed right away.
        notifyDataSetChanged();

    }

    /**
     * A region counts as present in the downloaded list while its part is scheduled, downloading,
     * downloaded, processing or processed. Any other state for both parts lets onItemUpdate remove
     * it.
     */
    private boolean shouldShowLoaded(Region.States state) {
        return (state == Region.States.ST_DOWNLOADING)
                || (state == Region.States.ST_DOWNLOADED)
                || (state == Region.States.ST_SCHEDULED)
                || (state == Region.States.ST_PROCESSING)
                || (state == Region.States.ST_PROCESSED);
    }
    //////////////////////////////////RegionsDownloader.WatchingListener//////////////////////////////////////////////////////

    public class RegionHeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * Section title, set in onBindViewHolder according to position.
         */
        final TextView tvText;

        public RegionHeaderViewHolder(View itemView) {
            super(itemView);
            tvText = itemView.findViewById(R.id.tv_name);
        }
    }

    /**
     * One region row. The shown region is remembered only as regionId, and the click handlers look
     * it up again at click time through getItem or DbRegions.
     */
    public class RegionViewHolder extends RecyclerView.ViewHolder {
        private final View mView;
        private final View frameRegion;
        private final View frameNoRegions;
        private final View markerGroup;
        private final View markerLoc;
        private final TextView tvText1;
        private final TextView tvText2;
        private final TextView tvTextPre2;
        private final TextView tvTextError;
        private final TextView tvCantUpdate1;
        private final TextView tvCantUpdate2;
        private final TextView tvCantUpdate3;
        private final TextView tvCantUpdate4;
        private final ImageView imMain;
        private final ProgressBar pbLoad;
        private final TextView tvLoad;
        private final View frameNotLoaded;
        private final View frameLoaded;
        private final View frameLoading;
        private final View frameExpanded;
        private final View btnExpand;
        private final ImageView btnRefresh;
        private final TextView tvLastUpdate;
        private final TextView tvNextUpdate;
        private final TextView tvCntrReviews;
        private final TextView tvCntrSpotsHead;
        private final TextView tvCntrSpots;
        private final TextView tvCntrPasswords;
        /**
         * Shared by the row, the main icon and the refresh button. It is kept in a field so
         * setItem can reattach it after a placeholder removed it.
         */
        private final View.OnClickListener btnListener;

        /**
         * Id of the region last bound by setItem; it keeps the previous value while the holder
         * shows a RegionError.
         */
        private String regionId;


        public RegionViewHolder(View view) {
            super(view);
            mView = view;
            frameRegion = view.findViewById(R.id.frame_region);
            frameNoRegions = view.findViewById(R.id.frame_noregion);
            markerGroup = view.findViewById(R.id.im_group);
            markerLoc = view.findViewById(R.id.im_loc);
            tvText1 = view.findViewById(R.id.tv_name);
            tvText1.setSingleLine();
            tvText2 = view.findViewById(R.id.tv_size);
            tvTextPre2 = view.findViewById(R.id.tv_size_title);
            tvTextError = view.findViewById(R.id.tv_error_title);
            tvTextError.setSingleLine();
            tvCantUpdate1 = view.findViewById(R.id.tv_cant_update1);
            tvCantUpdate2 = view.findViewById(R.id.tv_cant_update2);
            tvCantUpdate3 = view.findViewById(R.id.tv_cant_update3);
            tvCantUpdate4 = view.findViewById(R.id.tv_cant_update4);
            imMain = view.findViewById(R.id.im_main);
            pbLoad = view.findViewById(R.id.pb_load);
            tvLoad = view.findViewById(R.id.tv_progress);
            frameNotLoaded = view.findViewById(R.id.frame_non_loaded);
            frameLoaded = view.findViewById(R.id.frame_loaded);
            frameLoading = view.findViewById(R.id.frame_loading);
            frameExpanded = view.findViewById(R.id.frame_expanded);
            // The details start collapsed; setItem opens them for outdated loaded regions.
            if (frameExpanded != null) frameExpanded.setVisibility(View.GONE);
            btnExpand = view.findViewById(R.id.btn_expand);
            // Toggles the details over 500 ms, rotating the arrow to 180 degrees when opening and
            // back to 0 when closing.
            if (btnExpand != null) btnExpand.setOnClickListener(v -> {
                if (frameExpanded != null) {
                    if (frameExpanded.getVisibility() == View.VISIBLE) {
                        ViewUtils.hideView(frameExpanded, 500);
                        btnExpand.animate().rotation(0).setDuration(500).start();
                    } else {
                        ViewUtils.showView(frameExpanded, 500);
                        btnExpand.animate().rotation(180).setDuration(500).start();
                    }
                }
            });

            View btn_remove = view.findViewById(R.id.btn_remove);
            if (btn_remove != null) btn_remove.setOnClickListener(v -> {
                // The name in the confirmation comes from the database record for the current
                // regionId, not from the list entry.
                final Region item = DbRegions.getInstance(WifiApplication.getContext()).getItemById(regionId);
                new AlertDialog.Builder(v.getContext())
                        .setTitle(R.string.offline_region_remove_title)
                        .setMessage(String.format(CompatUtils.getString(R.string.offline_region_remove_message), item.getNameLoc()))
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            dialog.dismiss();
                            // Removal is handed to the downloader singleton; this holder changes
                            // no list itself.
                            downloader.removeRegion(regionId);
                        })
                        .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss())
                        .create().show();
            });

            btnRefresh = view.findViewById(R.id.btn_refresh);
            tvLastUpdate = view.findViewById(R.id.tv_last_check);
            tvNextUpdate = view.findViewById(R.id.tv_next_check);
            tvCntrReviews = view.findViewById(R.id.tv_counter_reviews);
            tvCntrSpotsHead = view.findViewById(R.id.tv_points);
            tvCntrSpots = view.findViewById(R.id.tv_counter_spots);
            tvCntrPasswords = view.findViewById(R.id.tv_counter_passwords);


            View btn_cancel = view.findViewById(R.id.btn_cancel);
            // Cancel only passes the region id to
            // MapsActivity.sendLocalNotificationAskToStopDownload; no download state changes here.
            btn_cancel.setOnClickListener(v -> MapsActivity.sendLocalNotificationAskToStopDownload(regionId));
            btnListener = v -> {
                // Does nothing without a listener. The storage permission check runs first, and a
                // false result ends the click before the region is looked up.
                if (mListener != null) {
                    Region item = getItem(regionId);
                    if (!mListener.checkIsPermissionOk("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        return;
                    }
                    if (item == null) {
                        return;
                    }
                    // The refresh button always requests a download. Other taps open groups and
                    // regions that are scheduled, loading or loaded, and request a download for
                    // anything else.
                    if (v.getId() == R.id.btn_refresh) {
                        mListener.onListItemDownloadClick(item);
                    } else {
                        if (item.isGroup() || item.isLoading() || item.isLoaded() || item.isScheduledToLoad()) {
                            mListener.onListItemClick(item);
                        } else { // загрузить
                            mListener.onListItemDownloadClick(item);
                        }
                    }
                }
            };
            view.setOnClickListener(btnListener);
            imMain.setOnClickListener(btnListener);
            btnRefresh.setOnClickListener(btnListener);
            // A long press centers the map on a loaded region through showOnMap. Returning true
            // consumes the long press, so the click listener does not also fire.
            view.setOnLongClickListener(v -> {
                Region item = getItem(regionId);
                if (item != null && item.isLoaded()) {
                    showOnMap(item);
                }
                return true;
            });
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tvText1.getText() + "'";
        }

        /**
         * Resets the row to the region layout with both markers hidden, since a recycled holder
         * may carry the previous row's markers.
         */
        public void setRegionType() {
            frameRegion.setVisibility(View.VISIBLE);
            frameNoRegions.setVisibility(View.GONE);
            markerGroup.setVisibility(View.INVISIBLE);
            markerLoc.setVisibility(View.INVISIBLE);
        }

        /**
         * Switches the row to the message-only layout used for RegionError entries.
         */
        public void setEmptyLoadedType() {
            frameRegion.setVisibility(View.GONE);
            markerGroup.setVisibility(View.GONE);
            markerLoc.setVisibility(View.GONE);
            frameNoRegions.setVisibility(View.VISIBLE);
        }

        /**
         * Binds a Region or a RegionError; any other value, including null, leaves the holder
         * unchanged.
         */
        public void setItem(RegionListItem item) {
            if (item instanceof Region) {
                setRegionType();
                // a holder recycled from the placeholder row gets its row listener back
                mView.setOnClickListener(btnListener);
                Region weather_item = (Region) item;
                regionId = weather_item.getId();
                // The title is the localized name followed by the other name in parentheses.
                String text = String.format("%s (%s)",
                        weather_item.getNameLoc(),
                        weather_item.getName());

                // In search mode, the first case-insensitive match of toSearchString gets a yellow
                // background. For example, "Berlin (Berlin)" with search "lin" gives start 3 and a
                // span over 3..6. showSearchString must have set a non-null string before search
                // rows are bound.
                if (RegionsAdapter.this.mode == Modes.MODE_SEARCH) {
                    int start_pos = text.toLowerCase().indexOf(RegionsAdapter.this.toSearchString.toLowerCase());
                    SpannableString spanString = new SpannableString(text);
                    if (start_pos >= 0) {
                        BackgroundColorSpan highlightSpan = new BackgroundColorSpan(Color.YELLOW);
                        spanString.setSpan(highlightSpan, start_pos, start_pos + RegionsAdapter.this.toSearchString.length(), 0);
                    }
                    tvText1.setText(spanString);
                } else {
                    tvText1.setText(text);
                }

                // Groups show their child count under the regions label; single regions show their
                // size under the file size label.
                if (weather_item.isGroup()) {
                    tvText2.setText(String.format("%d", weather_item.getChildCount()));
                    tvTextPre2.setText(R.string.regions);
                } else {
                    tvText2.setText(weather_item.getSize());
                    tvTextPre2.setText(R.string.filesize);
                }
                final Context context = WifiApplication.getContext();
                // Both dates are shown as numeric dates with the year, and the next-update date
                // goes into the offline_update_planned format string.
                tvLastUpdate.setText(DateUtils.formatDateTime(context, weather_item.getUpdateTS(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE));
                String scheduledTime = DateUtils.formatDateTime(context, weather_item.getUpdateNextTS(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
                tvNextUpdate.setText(String.format(CompatUtils.getString(R.string.offline_update_planned), scheduledTime));

                tvCntrPasswords.setText(Utils.getFormattedCount(weather_item.getCounterPwd()));
                tvCntrReviews.setText(Utils.getFormattedCount(weather_item.getCounterReviews()));
                tvCntrSpots.setText(Utils.getFormattedCount(weather_item.getCounterSpots()));
                tvCntrSpotsHead.setText(Utils.getFormattedCount(weather_item.getCounterSpots()));
                // Scheduled and loading regions share the progress layout.
                if (weather_item.isScheduledToLoad() || weather_item.isLoading()) { // загружаем
                    pbLoad.setVisibility(View.VISIBLE);
                    imMain.setVisibility(View.VISIBLE);
                    imMain.setImageResource(R.drawable.ic_offline_downloading);
                    tvText2.setVisibility(View.GONE);
                    // Progress is the integer mean of the data and map parts: 45 and 50 show as
                    // 47%.
                    int perc = (weather_item.getStatusDataProgress() + weather_item.getStatusMapProgress()) / 2;
                    tvLoad.setText("" + perc + "%");
                    frameLoaded.setVisibility(View.GONE);
                    frameNotLoaded.setVisibility(View.GONE);
                    frameLoading.setVisibility(View.VISIBLE);
                    tvText1.setTextColor(COLOR_TEXT_NORMAL);
                    btnExpand.setVisibility(View.GONE);
                    frameLoaded.setVisibility(View.GONE);
                    tvCantUpdate1.setVisibility(View.GONE);
                    tvCantUpdate2.setVisibility(View.GONE);
                    tvCantUpdate3.setVisibility(View.GONE);
                    tvCantUpdate4.setVisibility(View.GONE);
                } else {
                    if (weather_item.isLoaded()) {
                        pbLoad.setVisibility(View.GONE);
                        imMain.setVisibility(View.VISIBLE);
                        imMain.setImageResource(R.drawable.ic_offline_downloaded);
                        tvText1.setTextColor(COLOR_TEXT_DOWNLOADED);
                        btnExpand.setVisibility(View.VISIBLE);
                        frameNotLoaded.setVisibility(View.GONE);
                        frameLoaded.setVisibility(View.VISIBLE);
                        frameLoading.setVisibility(View.GONE);
                        // Subscribers get the plain reload icon; others see red when the region is
                        // outdated and orange otherwise.
                        if (SettingsCommon.bSubscrPurchased) {
                            btnRefresh.setImageResource(R.drawable.ic_offline_reload);
                        } else
                            btnRefresh.setImageResource(weather_item.isOutdated() ? R.drawable.ic_offline_reload_red : R.drawable.ic_offline_reload_orange);

                        // Outdated regions show the message, and their details are opened.
                        if (weather_item.isOutdated()) { //need update
                            try {
                                String text5 = CompatUtils.getString(R.string.offline_item_outdated);
                                // The message's first line goes to tvCantUpdate1. A second line is
                                // split around the %count% token into the text before it, the
                                // estimated growth number and the text after it.
                                String[] messages = text5.split("\n");
                                String text3 = messages[0];
                                String text4 = null;
                                String text6 = null;
                                tvCantUpdate1.setVisibility(View.VISIBLE);
                                tvCantUpdate1.setText(text3);
                                if (messages.length >= 2) {
                                    text4 = messages[1];
                                    if (text4.contains("%count%")) {
                                        int pos1 = text4.indexOf("%count%");
                                        // Skips the seven token characters plus one more, normally
                                        // the separating space. In "About %count% new spots", pos1
                                        // is 6 and the tail starts at 14, giving "About", the
                                        // count and "new spots".
                                        text6 = text4.substring(pos1 + 7 + 1).trim();
                                        text4 = text4.substring(0, pos1).trim();
                                        // The number is the region's estimated growth as of the
                                        // current time.
                                        int count = weather_item.getEstimatedGrow(Dates.getTimeNow());
                                        text5 = String.format("%d", count);
                                    } else {
                                        // Without the token, text5 is emptied, so no number is
                                        // filled in.
                                        text5 = "";
                                    }
                                    tvCantUpdate2.setText(text4);
                                    tvCantUpdate2.setVisibility(View.VISIBLE);
                                    if (!TextUtils.isEmpty(text5)) {
                                        tvCantUpdate3.setText(text5);
                                        tvCantUpdate3.setVisibility(View.VISIBLE);
                                    }
                                    if (!TextUtils.isEmpty(text6)) {
                                        tvCantUpdate4.setText(text6);
                                        tvCantUpdate4.setVisibility(View.VISIBLE);
                                    }
                                }
                            } catch (Exception e) {
                                // A malformed message is logged and reported to Crashlytics, and
                                // binding still continues and opens the details.
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            frameExpanded.setVisibility(View.VISIBLE);
                        } else { // up to date
                            tvCantUpdate1.setVisibility(View.GONE);
                            tvCantUpdate2.setVisibility(View.GONE);
                            tvCantUpdate3.setVisibility(View.GONE);
                            tvCantUpdate4.setVisibility(View.GONE);
                            frameExpanded.setVisibility(View.GONE);
                        }
                    }
                    else { // not loaded
                        // Groups that are not loaded use the group color, marker and icon; single
                        // regions use the normal color and the download icon.
                        if (weather_item.isGroup()) {
                            tvText1.setTextColor(COLOR_TEXT_GROUP);
                            markerGroup.setVisibility(View.VISIBLE);
                            imMain.setImageResource(R.drawable.ic_offline_group);
                        } else {
                            tvText1.setTextColor(COLOR_TEXT_NORMAL);
                            markerGroup.setVisibility(View.GONE);
                            imMain.setImageResource(R.drawable.ic_offline_download);
                        }
                        pbLoad.setVisibility(View.GONE);
                        btnExpand.setVisibility(View.GONE);
                        frameExpanded.setVisibility(View.GONE);
                        frameLoaded.setVisibility(View.GONE);
                        frameLoading.setVisibility(View.GONE);
                        frameNotLoaded.setVisibility(View.VISIBLE);
                        frameLoaded.setVisibility(View.GONE);
                        tvCantUpdate1.setVisibility(View.GONE);
                        tvCantUpdate2.setVisibility(View.GONE);
                        tvCantUpdate3.setVisibility(View.GONE);
                        tvCantUpdate4.setVisibility(View.GONE);
                    }
                }
            } else if (item instanceof RegionError) {
                // The placeholder row drops the row click listener, so tapping the message does
                // nothing; the Region branch restores it.
                setEmptyLoadedType();
                RegionError error_item = (RegionError) item;
                tvTextError.setText(error_item.text);
                mView.setOnClickListener(null);
            }
        }
    }

    /**
     * Marker entry for the subscribe row inside listLoaded. Its null id never equals a non-null
     * region id, and state updates are ignored.
     */
    public class ButtonSubscribeItem extends com.ixmeno.wifimapandreviews.model.RegionListItem {
        @Override
        public String getId() {
            return null;
        }

        @Override
        public void updateByState(Bundle state) {

        }
    }

    /**
     * Marker entry for an advert row in listRef and listRefRoot, detected by type in
     * getItemViewType. Like ButtonSubscribeItem, it has a null id and ignores state.
     */
    public class AdvertItem extends com.ixmeno.wifimapandreviews.model.RegionListItem {
        @Override
        public String getId() {
            return null;
        }

        @Override
        public void updateByState(Bundle state) {

        }
    }

    /**
     * Holder for the subscribe row; its button opens the subscription dialog through the listener,
     * if one is set.
     */
    public class SubscribeViewHolder extends RecyclerView.ViewHolder {
        private final Button btnSubscribe;

        public SubscribeViewHolder(View itemView) {
            super(itemView);
            btnSubscribe = itemView.findViewById(R.id.btn_subscribe);
            btnSubscribe.setOnClickListener(view -> {
                if (mListener != null) {
                    mListener.showSubscriptionDialog();
                }
            });
        }

        /**
         * Marks the button selected when any downloaded region is outdated; onBindViewHolder feeds
         * it haveOutdatedRegions.
         */
        public void setIsOutdated(boolean isOutdated) {
            this.btnSubscribe.setSelected(isOutdated);
        }
    }

    /**
     * Text highlighted in search-mode rows.
     */
    private String toSearchString;

    /**
     * Only stores the string; rows pick it up the next time they are bound, for example after
     * setSearchList or setMode posts a refresh.
     */
    public void showSearchString(String constraint) {
        toSearchString = constraint;
    }

    /**
     * Region list interaction callbacks
     */
    public interface ListInteractionListener {
        /**
         * Asked before every region click; returning false cancels the click.
         */
        boolean checkIsPermissionOk(String perm);

        /**
         * Receives taps on groups and on regions that are scheduled, loading or loaded.
         */
        void onListItemClick(Region item);

        /**
         * Receives refresh-button taps and taps on regions not yet downloaded.
         */
        void onListItemDownloadClick(Region item);

        /**
         * Called by the subscribe row's button.
         */
        void showSubscriptionDialog();

    }

    /** Asks the map to show a loaded region: its box's center as lat/lon and the box as bbox. */
    static void showOnMap(Region item) {
        Intent intent = new Intent("com.ixmeno.offline.goto_map_region");
        // Reached from a long press only for loaded regions, and the region must supply a bounding
        // box for its center to be taken.
        BoundingBox box = item.getBoundingBox();
        LatLong point = box.getCenterPoint();
        intent.putExtra("lat", point.latitude);
        intent.putExtra("lon", point.longitude);
        intent.putExtra("bbox", box);
        WifiApplication.sendLocalBroadcast(intent);
    }
}
