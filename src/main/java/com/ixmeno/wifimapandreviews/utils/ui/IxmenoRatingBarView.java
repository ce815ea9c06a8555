/*
 * Shows a five-star rating as five image buttons whose selected state marks the value. setRate
 * stores the value and refreshes the stars on the main thread. Clicks work only after
 * setOnRateChange attaches this view to the stars, and the callback may reject a clicked value.
 */
package com.ixmeno.wifimapandreviews.utils.ui;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.wifimapandreviews.R;

/**
 * Визуальное изображение Rating Bar'а
 */

public class IxmenoRatingBarView extends FrameLayout implements View.OnClickListener {

	private OnRateChange onRateChange;
	private ImageButton[] oImStars;
	private int nRate;

	public IxmenoRatingBarView(Context context) {
		super(context);
		init(context);
	}

	public IxmenoRatingBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public IxmenoRatingBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.view_rating_bar, this);
		// setStates indexes these five slots directly, so the layout must contain all five star
		// ids.
		oImStars = new ImageButton[5];
		oImStars[0] = (ImageButton) findViewById(R.id.im_star_1);
		oImStars[1] = (ImageButton) findViewById(R.id.im_star_2);
		oImStars[2] = (ImageButton) findViewById(R.id.im_star_3);
		oImStars[3] = (ImageButton) findViewById(R.id.im_star_4);
		oImStars[4] = (ImageButton) findViewById(R.id.im_star_5);
	}

	public void setRate(final int nNewRate) {
		// Calls from other threads are re-posted to the view's queue so the stars change only on
		// the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			post(() -> setRate(nNewRate));
			return;
		}
		Log.d("New rate is " + nNewRate);
		this.nRate = nNewRate;
		setStates();
	}

	private void setStates() {
		// Rate 3 selects stars 0..2 and clears 3 and 4; rate 0 clears all.
		for (int i = 0; i < nRate; i++) {
			oImStars[i].setSelected(true);
		}
		for (int i = nRate; i < 5; i++) {
			oImStars[i].setSelected(false);
		}
	}

	@Override
	public void onClick(View v) {
		// Each star's tag must be a String holding its rate; re-clicking the current rate does
		// nothing.
		int newRate = Integer.parseInt((String) v.getTag());
		if (newRate == nRate)
			return;
		// A null callback accepts every click; otherwise only a true return applies it.
		if (onRateChange == null || onRateChange.onChange(newRate))
			setRate(newRate);
	}

	public static abstract class OnRateChange {
		public abstract boolean onChange(int nRate);
	}

	public void setOnRateChange(OnRateChange onRateChange) {
		this.onRateChange = onRateChange;

		oImStars[0].setOnClickListener(this);
		oImStars[1].setOnClickListener(this);
		oImStars[2].setOnClickListener(this);
		oImStars[3].setOnClickListener(this);
		oImStars[4].setOnClickListener(this);
	}
}
