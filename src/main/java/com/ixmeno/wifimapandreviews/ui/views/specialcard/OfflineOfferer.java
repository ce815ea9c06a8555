/*
 * Renders a card about an offline region in one of two modes. setOfferRegionInfo fills it as a
 * download offer, and setExpiredRegionInfo fills it as a notice that saved data is out of date.
 * Both fill the same inflated layout with the region's localized name, size and a compact spot
 * count, then toggle which frames show, so calling one after the other on the same view switches
 * modes. In each mode, closing stamps a timestamp on the stored region and broadcasts a hide
 * intent, while tapping the card broadcasts a show intent with the region id.
 */
package com.ixmeno.wifimapandreviews.ui.views.specialcard;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixmeno.lib.exchange.common.CompatUtils;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.UICommander;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.WifiApplication;
import com.ixmeno.wifimapandreviews.db.DbRegions;
import com.ixmeno.wifimapandreviews.model.Region;

public class OfflineOfferer extends FrameLayout {

    public OfflineOfferer(Context context) {
        super(context);
        initView(context);
    }

    public OfflineOfferer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public OfflineOfferer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public OfflineOfferer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Inflates the layout into this frame, so the view is its own root, and sizes it to the
     * parent's width with content height.
     */
    private void initView(Context context) {

        inflate(context, R.layout.fragment_offline_offer, this);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOfferRegionInfo(Region region) {
        findViewById(R.id.frame_offline_offer_title).setVisibility(View.VISIBLE);
        TextView tv = findViewById(R.id.tv_name);
        tv.setText(region.getNameLoc());
        // A TextView must be selected for marquee scrolling to run, if its layout uses marquee
        // ellipsizing.
        tv.setSelected(true);

        tv = findViewById(R.id.tv_size);
        tv.setText(region.getSize());

        String nums;
        // Above 100,000 spots the count is shown in millions with one decimal, above 1,000 in
        // thousands with none, and otherwise as is: 1,500,000 gives 1.5M, 500,000 gives 0.5M,
        // 45,300 gives 45k and 800 stays 800.
        int nDots = region.getCounterSpots();
        if(nDots > 100000) {
            nums = String.format("%.1fM", 1.f * nDots / 1e+6f);
        }
        else if(nDots > 1000) {
            nums = String.format("%.0fk", 1.f * nDots / 1e+3f);
        }
        else {
            nums = String.format("%d", nDots);
        }
        tv = findViewById(R.id.tv_points);
        tv.setText(nums);



        // The info frame shows only for names of at most 20 characters, and the expired-mode views
        // are hidden in offer mode.
        findViewById(R.id.frame_offline_offer_info).setVisibility(region.getNameLoc().length() > 20 ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_refresh_expired_title).setVisibility(View.GONE);
        findViewById(R.id.tv_refresh_expired_summary).setVisibility(View.GONE);
        findViewById(R.id.frame_cant_update_info).setVisibility(View.GONE);

        // The listeners capture only the id. On close, the stored region is reloaded by id,
        // stamped with the offer time and saved before the hide broadcast.
        String id = region.getId();
        findViewById(R.id.btn_close).setOnClickListener(v -> UICommander.execute(() -> {
            DbRegions db = DbRegions.getInstance(WifiApplication.getContext());
            Region regionLoc = db.getItemById(id);
            regionLoc.setOfflineOfferedTS(Dates.getTimeNow());
            db.saveItem(regionLoc);
            Intent intent = new Intent("com.ixmeno.cards.offline.hide_offer");
            intent.putExtra("region_id", id);
            WifiApplication.sendLocalBroadcast(intent);
        }));

        setOnClickListener(v -> {
            UICommander.execute(() -> {
                Intent intent = new Intent("com.ixmeno.offline.show_offer");
                intent.putExtra("region_id", id);
                WifiApplication.sendLocalBroadcast(intent);
            });
        });

    }

    /**
     * Same fill as offer mode, but this hides the offer title and shows the expired-refresh texts
     * and the cannot-update frame.
     */
    public void setExpiredRegionInfo(Region region){
        findViewById(R.id.frame_offline_offer_title).setVisibility(View.GONE);
        TextView tv = findViewById(R.id.tv_name);
        tv.setText(region.getNameLoc());
        tv.setSelected(true);

        tv = findViewById(R.id.tv_size);
        tv.setText(region.getSize());

        String nums;
        int nDots = region.getCounterSpots();
        if(nDots > 100000) {
            nums = String.format("%.1fM", 1.f * nDots / 1e+6f);
        }
        else if(nDots > 1000) {
            nums = String.format("%.0fk", 1.f * nDots / 1e+3f);
        }
        else {
            nums = String.format("%d", nDots);
        }
        tv = findViewById(R.id.tv_points);
        tv.setText(nums);

        findViewById(R.id.frame_offline_offer_info).setVisibility(region.getNameLoc().length() > 20 ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_refresh_expired_title).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_refresh_expired_summary).setVisibility(View.VISIBLE);
        findViewById(R.id.frame_cant_update_info).setVisibility(View.VISIBLE);

        String id = region.getId();
        // Dismissal here stamps the expired timestamp rather than the offer one and broadcasts a
        // different hide action.
        findViewById(R.id.btn_close).setOnClickListener(v -> UICommander.execute(() -> {
            DbRegions db = DbRegions.getInstance(WifiApplication.getContext());
            Region regionLoc = db.getItemById(id);
            regionLoc.setOfflineExpiredTS(Dates.getTimeNow());
            db.saveItem(regionLoc);
            Intent intent = new Intent("com.ixmeno.cards.offline.hide_expired");
            intent.putExtra("region_id", id);
            WifiApplication.sendLocalBroadcast(intent);
        }));

        setOnClickListener(v -> {
            UICommander.execute(() -> {
                Intent intent = new Intent("com.ixmeno.offline.show");
                intent.putExtra("region_id", id);
                WifiApplication.sendLocalBroadcast(intent);
            });
        });


        TextView tvCantUpdate2 = findViewById(R.id.tv_cant_update2);
        TextView tvCantUpdate3 = findViewById(R.id.tv_cant_update3);
        TextView tvCantUpdate4 = findViewById(R.id.tv_cant_update4);
        try {
            // Only the second line of the localized text is used, and with fewer than two lines
            // the three views keep their current content.
            String[] offline_item_outdated = CompatUtils.getString(R.string.offline_item_outdated).split("\n");
            if (offline_item_outdated.length >= 2) {
                String v2 = offline_item_outdated[1];
                String v3 = "";
                String v4 = "";

                // The line is split around the placeholder: text before it goes to the second
                // view, the estimated growth now goes to the third, and text after it goes to the
                // fourth. For example, "Since then %count% new spots" gives "Since then", the
                // number, and "new spots".
                if (v2.contains("%count%")) {
                    int indexOfCount = v2.indexOf("%count%");
                    // skips the placeholder and the character following it
                    v4 = v2.substring(indexOfCount + "%count%".length() + 1).trim();
                    v2 = v2.substring(0, indexOfCount).trim();
                    v3 = String.format("%d", region.getEstimatedGrow(Dates.getTimeNow()));
                }

                tvCantUpdate2.setText(v2);
                tvCantUpdate2.setVisibility(TextUtils.isEmpty(v2) ? View.GONE : View.VISIBLE);

                // The third and fourth views are only made visible here, never hidden, so without
                // the placeholder they keep their existing visibility.
                if (!TextUtils.isEmpty(v3) ) {
                    tvCantUpdate3.setText(v3);
                    tvCantUpdate3.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(v4) ) {
                    tvCantUpdate4.setText(v4);
                    tvCantUpdate4.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception ex) {
            // A failure while splitting or formatting is printed and reported to Crashlytics, and
            // the rest of the card stays filled.
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }
}
