package com.ixmeno.wifimapandreviews.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.utils.RateUtils;
import com.ixmeno.wifimapandreviews.utils.SimpleDataWifi;

/**
 * The rate dialog (joined from the old materialdialogs.CreateRateDialog as a Dialog):
 * 4-5 stars open the store page, 1-3 stars a feedback mail, both keep the rating given.
 */
public class CreateRateDialog extends Dialog {

	private RateDialogListener mCallbacks;

	public interface RateDialogListener {
		public void onRateClick();
		public void onCancelClick();
	}

	public CreateRateDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setContentView(R.layout.create_rate_dialog);

		TextView title = (TextView) findViewById(R.id.rate_dialog_title);
		title.setText(R.string.rate_dialog_text_title);

		RatingBar ratingBar = (RatingBar) findViewById(R.id.rate_dialog_ratingbar);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				if(rating >= 4) {
					EventCollector.createGAEvent("helpers", "ratings_request", "rate_4_5", (long) rating);
					RateUtils.rateUs(getContext());
				}
				else {
					EventCollector.createGAEvent("helpers", "ratings_request", "rate_1_3", (long) rating);
					RateUtils.mailFeedback(getContext());
				}
				SimpleDataWifi.getInstance(getContext().getApplicationContext()).setRated((int) rating, Dates.getTimeNow());
				if (mCallbacks != null)
					mCallbacks.onRateClick();
				dismiss();
			}
		});

		Button btnCancel = (Button) findViewById(R.id.rate_dialog_btn_cancel);
		btnCancel.setOnClickListener(v -> {
			EventCollector.createGAEvent("helpers", "ratings_request", "rate_cancel", 0L);
			if (mCallbacks != null)
				mCallbacks.onCancelClick();
			dismiss();
		});
	}

	public CreateRateDialog setClickListener(RateDialogListener mCallbacks) {
		this.mCallbacks = mCallbacks;
		return this;
	}
}
