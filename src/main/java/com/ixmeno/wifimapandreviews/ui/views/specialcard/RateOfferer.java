/*
 * Shows a rating card whose star bar routes by score: 4 or 5 go to the rate-us flow, and 1 to 3 go
 * to a feedback mail, each logged as an analytics event. A rating or the close button broadcasts
 * the same hide intent and stores the current time in SimpleDataWifi, with the rating too if one
 * was given.
 */
package com.ixmeno.wifimapandreviews.ui.views.specialcard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.WifiApplication;
import com.ixmeno.wifimapandreviews.utils.RateUtils;
import com.ixmeno.wifimapandreviews.utils.SimpleDataWifi;
import com.ixmeno.wifimapandreviews.utils.ui.IxmenoRatingBarView;

public class RateOfferer extends FrameLayout {
    public RateOfferer(Context context) {
        super(context);
        initView(context);
    }

    public RateOfferer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RateOfferer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public RateOfferer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.fragment_rate_offer, this);
        IxmenoRatingBarView rate = findViewById(R.id.rating);
        rate.setOnRateChange(new IxmenoRatingBarView.OnRateChange() {

            @Override
            public boolean onChange(int proposedRate) {
                // The cut-off is 4, and the chosen rate is also sent as the event's value.
                if(proposedRate >= 4) {
                    EventCollector.createGAEvent("helpers", "card_ratings_request", "rate_4_5", (long) proposedRate);
                    RateUtils.rateUs(getContext());
                }
                else {
                    EventCollector.createGAEvent("helpers", "card_ratings_request", "rate_1_3", (long) proposedRate);
                    RateUtils.mailFeedback(getContext());
                }

                // After either branch the card asks to be hidden and saves the rating with the
                // current time, then returns true to the rating bar.
                WifiApplication.sendLocalBroadcast("com.ixmeno.cards.hide_rate");
                SimpleDataWifi.getInstance(WifiApplication.getContext()).setRated(proposedRate, Dates.getTimeNow());
                return true;
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(v -> {
            // Closing without rating stores only the time the card was dismissed.
            SimpleDataWifi.getInstance(WifiApplication.getContext()).setRateShownTS(Dates.getTimeNow());
            WifiApplication.sendLocalBroadcast("com.ixmeno.cards.hide_rate");
        });
    }
}
