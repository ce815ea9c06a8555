/*
 * Shows one speed-test history entry as a formatted speed and a timestamp. The row layout is
 * inflated by every constructor, but the text views are looked up in onFinishInflate, so
 * setHistoryItem needs an instance that was inflated from XML.
 */
package com.ixmeno.wifimapandreviews.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.model.Network;
import com.ixmeno.wifimapandreviews.ui.speedtest.SpeedUtils;

public class SpeedViewInfo extends LinearLayout {
    private TextView tvSpeed;
    private TextView tvTime;
    private boolean isFilled = false;

    public SpeedViewInfo(Context context) {
        super(context);
        init(context);
    }

    public SpeedViewInfo(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SpeedViewInfo(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SpeedViewInfo(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.item_speed_item, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tvSpeed = findViewById(R.id.tv_speed);
        tvTime = findViewById(R.id.tv_time);
    }

    /**
     * speed is widened to long by the 1000L factor before formatting; the time pattern prints
     * year-month-day then 24-hour time, with %< reusing item.ts.
     */
    public void setHistoryItem(Network.SpeedHistoryItem item) {
        tvSpeed.setText(SpeedUtils.humanReadableByteCount(item.speed * 1000L, true));
        tvTime.setText(String.format("%tF %<tT", item.ts));
        isFilled = true;
    }

    /**
     * True once setHistoryItem has run; it is never reset, so it reports past binding, not current
     * contents.
     */
    public boolean isFilled() {
        return isFilled;
    }
}
