/*
 * Displays download progress for one region as a card. setRegionInfo binds the region id and
 * views. While the view is attached, it listens to the shared RegionsDownloader for per-item
 * updates and to a local completion broadcast. Updates for other ids are ignored, while matching
 * ones average the map and data percentages into the label and drive both halves of a double
 * progress bar. A successful completion broadcast fades the loading frame out and the loaded frame
 * in.
 */
package com.ixmeno.wifimapandreviews.ui.views.specialcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmeno.lib.exchange.gui.ViewUtils;
import com.ixmeno.lib.ui.DoubleProgressBar;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.model.Region;
import com.ixmeno.wifimapandreviews.offlining.RegionsDownloader;
import com.ixmeno.wifimapandreviews.offlining.Status;
import com.ixmeno.wifimapandreviews.ui.MapsActivity;

public class RegionLoading extends FrameLayout implements RegionsDownloader.WatchingListener {

    /**
     * Set in setRegionInfo and read in onItemUpdate, whose UI work is posted back to the view, and
     * volatile makes the latest id visible across threads.
     */
    private volatile String regionId;
    private BroadcastReceiver receiver;
    private TextView tvProgress;
    private DoubleProgressBar pbLoad;
    private RegionsDownloader downloader;

    public RegionLoading(Context context) {
        super(context);
        initView(context);
    }

    public RegionLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RegionLoading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public RegionLoading(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.fragment_region_loading, this);
        findViewById(R.id.frame_loaded).setVisibility(View.GONE);

        // Created once but registered only while attached, it acts only when notify_success is
        // true, and it relies on setRegionInfo having set tvProgress.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                boolean success = intent.getBooleanExtra("notify_success", false);
                if(success) {
                    tvProgress.setText("100%");
                    ViewUtils.invisibleView(findViewById(R.id.frame_non_loaded), 300L);
                    ViewUtils.showView(findViewById(R.id.frame_loaded), 300L);
                }
            }
        };
    }

    /**
     * Must run before updates arrive, since it assigns tvProgress and pbLoad, and it resets the
     * card to the indeterminate, not-loaded state.
     */
    public void setRegionInfo(Region region) {
        regionId = region.getId();

        TextView tv = findViewById(R.id.tv_name);
        tv.setText(region.getNameLoc());
        tvProgress = findViewById(R.id.tv_progress);
        tvProgress.setText("...");

        pbLoad = findViewById(R.id.pb_load);
        pbLoad.setIndeterminate1(true);
        pbLoad.setIndeterminate2(true);

        findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            // Cancel only asks MapsActivity to stop the download for the current regionId.
            MapsActivity.sendLocalNotificationAskToStopDownload(regionId);
        });

        findViewById(R.id.frame_non_loaded).setVisibility(View.VISIBLE);
        findViewById(R.id.frame_loaded).setVisibility(View.GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        // The listener and receiver are added on attach and removed on detach, so a detached card
        // gets no updates.
        super.onAttachedToWindow();
        downloader = RegionsDownloader.getInstance();
        downloader.addListener(this);
        registerReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        downloader.removeListener(this);
        unregisterReceiver();
        super.onDetachedFromWindow();
    }

    private void registerReceiver() {
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("com.ixmeno.cards.offline.hide_dwnlg"));
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onGetStatus(LongSparseArray<Status> datas) {
    }

    @Override
    public void onItemUpdate(String id, Bundle datas) {
        if (TextUtils.equals(regionId, id)) {
            // States arrive as enum names, and valueOf throws if a name is missing or unknown.
            // Every value is copied out of the bundle before posting.
            Region.States map_st = Region.States.valueOf(datas.getString("map_st"));
            Region.States data_st = Region.States.valueOf(datas.getString("data_st"));
            int map_st_pr = datas.getInt("map_st_pr");
            String map_st_rsn = datas.getString("map_st_rsn");
            int data_st_pr = datas.getInt("data_st_pr");
            String data_st_rsn = datas.getString("data_st_rsn");
            boolean wasDownloaded = datas.getBoolean("downloaded");

            post(() -> {
                // Overall percent is the mean of both stage percentages, floored at 1. For
                // example, map 40 and data 20 give 30%, and both at 0 give 1%.
                float curProgress = Math.max(1.f * (map_st_pr + data_st_pr) / 2.f, 1.f);

                tvProgress.setText(String.format("%.0f%%", curProgress));

                // Each bar half is indeterminate while scheduled, fixed at 50 once its stage is
                // downloaded, and otherwise shows that stage's own percentage.
                if (map_st == Region.States.ST_SCHEDULED) {
                    pbLoad.setIndeterminate1(true);
                } else if (map_st == Region.States.ST_DOWNLOADED) {
                    pbLoad.setProgress1(50, true);
                } else {
                    pbLoad.setProgress1(map_st_pr, true);
                }

                if (data_st == Region.States.ST_SCHEDULED) {
                    pbLoad.setIndeterminate2(true);
                } else if (data_st == Region.States.ST_DOWNLOADED) {
                    pbLoad.setProgress2(50, true);
                } else {
                    pbLoad.setProgress2(data_st_pr, true);
                }

            });

        }
    }
}
