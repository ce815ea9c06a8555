/*
 * Shows up to ten speed-test history rows for a network, starting collapsed to three with a button
 * that reveals the rest. The ten rows and both buttons are looked up in onFinishInflate, so the
 * layout must supply them and setNetwork must follow inflation. setNetwork binds every entry that
 * has a slot and chooses which rows are visible. The more button then expands in place and
 * notifies an OnCollapseExpandListener, and the retest frame, shown for the current network,
 * notifies an OnRetestListener.
 */
package com.ixmeno.wifimapandreviews.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixmeno.lib.exchange.gui.ViewUtils;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.model.Network;

public class SpeedViewList extends FrameLayout implements View.OnClickListener {

    private static final int LINES_COLLAPSED = 3;
    /**
     * Ten fixed slots, which caps how many history entries appear; entries beyond the tenth are
     * ignored.
     */
    private SpeedViewInfo[] speedInfos = new SpeedViewInfo[10];
    private boolean collapsed = true;
    /**
     * Rows bound by the latest setNetwork, at most ten; onClick uses it as the upper bound when
     * expanding.
     */
    private int boundCount;
    private View btnMore;
    private OnCollapseExpandListener listenerExpand;
    private OnRetestListener listenerRetest;
    private View btnRetest;

    public SpeedViewList(@NonNull Context context) {
        super(context);
    }

    public SpeedViewList(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SpeedViewList(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SpeedViewList(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
        speedInfos[0] = findViewById(R.id.item_0);
        speedInfos[1] = findViewById(R.id.item_1);
        speedInfos[2] = findViewById(R.id.item_2);
        speedInfos[3] = findViewById(R.id.item_3);
        speedInfos[4] = findViewById(R.id.item_4);
        speedInfos[5] = findViewById(R.id.item_5);
        speedInfos[6] = findViewById(R.id.item_6);
        speedInfos[7] = findViewById(R.id.item_7);
        speedInfos[8] = findViewById(R.id.item_8);
        speedInfos[9] = findViewById(R.id.item_9);
        btnMore = findViewById(R.id.btn_more);
        btnMore.setOnClickListener(this);
        btnRetest = findViewById(R.id.frame_retest);
        btnRetest.setOnClickListener(this);
    }

    /**
     * Example: five entries with collapsed true show rows 0-2, hide 3-9, bind rows 0-4 and show
     * the more button; with collapsed false, rows 0-4 show and the button hides. With no history,
     * only the whole view is hidden, and rows, boundCount and collapsed keep their previous
     * values.
     */
    public void setNetwork(Network network, boolean collapsed) {
        if (network.hasSpeedHistory()) {
            setVisibility(VISIBLE);
            this.collapsed = collapsed;
            int max = network.getSpeedHistory().length;
            for (int i = 0; i < Math.min(collapsed ? LINES_COLLAPSED : 10, max); i++) {
                speedInfos[i].setVisibility(VISIBLE);
            }
            for (int i = Math.min(collapsed ? LINES_COLLAPSED : 10, max); i < 10; i++) {
                speedInfos[i].setVisibility(GONE);
            }
            // Every entry that has a slot is bound, even hidden ones, so a later expand only
            // reveals rows of this binding that are already marked filled.
            boundCount = Math.min(max, 10);
            for (int i = 0; i < Math.min(max, 10); i++) {
                speedInfos[i].setHistoryItem(network.getSpeedHistory()[i]);
            }
            if (collapsed) {
                // Shown only when there are entries beyond the three collapsed rows.
                btnMore.setVisibility(max > 3 ? VISIBLE : GONE);
            } else {
                btnMore.setVisibility(GONE);
            }
        } else {
            setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Expanding is one-way: once collapsed is false, the button does nothing until setNetwork
        // resets the flag, and the button itself stays visible here.
        if (view.getId() == R.id.btn_more) {
            if (collapsed) {
                collapsed = false;
                for (int i = LINES_COLLAPSED; i < 10; i++) {
                    if (i < boundCount && speedInfos[i].isFilled()) {
                        ViewUtils.showView(speedInfos[i], i * 100);
                    }
                }
                if (listenerExpand != null) {
                    listenerExpand.onExpand();
                }
            }
        } else if (view.getId() == R.id.frame_retest) {
            if (listenerRetest != null) {
                listenerRetest.onRetest();
            }
        }
    }

    public void setOnCollapseExpandListener(OnCollapseExpandListener listener){
        listenerExpand = listener;
    }

    /**
     * Independent of setNetwork, so the retest frame keeps its visibility when a network is
     * rebound.
     */
    public void setNetIsCurrent(boolean yes) {
        btnRetest.setVisibility(yes ? VISIBLE : GONE);
    }

    public void setOnSpeedRetestListener(OnRetestListener listener){
        listenerRetest = listener;
    }

    public interface OnCollapseExpandListener{
        void onExpand();
    }

    public interface OnRetestListener{
        void onRetest();
    }

}
