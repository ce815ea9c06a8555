/*
 * Shows a rating dialog with no title bar over a transparent background. A star rating of 4 or
 * more opens the app's store page, a lower rating opens an email chooser for feedback, and the
 * cancel button only closes the dialog. Each of these paths logs an analytics event when
 * SettingsCommon.bUseGoogleAnalytics is set, notifies the optional listener, and then dismisses.
 * The static SettingsCommon.bTempRateShown flag can be read and written through two accessors.
 */
package com.ixmeno.wifi.gui.material.materialdialogs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.wifi_new.R;

public class CreateRateDialog extends DialogFragment {
	
	/**
	 * Stays null until setClickListener is called, so each callback site checks for null before
	 * calling it.
	 */
	private RateDialogListener mCallbacks;
	
	public interface RateDialogListener {
		public void onRateClick();
		public void onCancelClick();
	}
	
	public CreateRateDialog() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Window features must be requested before the dialog's content is set, and DialogFragment
		// sets it only after onCreateView returns.
		Window window = getDialog().getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.create_rate_dialog, container);
        
        TextView title = (TextView) v.findViewById(R.id.rate_dialog_title);
        title.setText(R.string.rate_dialog_text_title);
		
		RatingBar ratingBar = (RatingBar) v.findViewById(R.id.rate_dialog_ratingbar);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// The threshold splits on the raw float, so 4.0 or 4.5 goes to the store page and
				// 3.5 goes to email; the (long) cast logs 4.5 as 4.
				if(rating >= 4) {
					if (SettingsCommon.bUseGoogleAnalytics) {
						EventCollector.createGAEvent("helpers", "ratings_request", "rate_4_5", (long) rating);
					}
					rateUs();
					// Both rating branches report onRateClick, so the listener cannot tell store
					// from feedback.
					if (mCallbacks != null) mCallbacks.onRateClick();
					dismiss();
				}
				else if(rating < 4) {
					if (SettingsCommon.bUseGoogleAnalytics) {
						EventCollector.createGAEvent("helpers", "ratings_request", "rate_1_3", (long) rating);
					}
					mailFeedback();
					if (mCallbacks != null) mCallbacks.onRateClick();
					dismiss();
				}
			}
		});
		
		Button btnCancel = (Button) v.findViewById(R.id.rate_dialog_btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SettingsCommon.bUseGoogleAnalytics) {
					EventCollector.createGAEvent("helpers", "ratings_request", "rate_cancel", 0L);
				}
				if (mCallbacks != null) mCallbacks.onCancelClick();
				dismiss();
			}
		});
		
		return v;
	}
	
	private void rateUs(){
		// The store URI is built from the running package's own name.
		Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			// When no app handles the market scheme, the exception is swallowed so the listener
			// call and dismiss still run.
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) { }
	}
	
	private void mailFeedback() {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@company.example", null));

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.rate_dialog_report_problem));
		// A chooser is used so the user picks which mail app receives the mailto intent.
		startActivity(Intent.createChooser(emailIntent, "Email"));
	}
	
	/**
	 * Устанавливает флаг того, что в открытом портале уже был изначальный показ диалога с оценкой приложения
	 */
	public void setTempShownflag(boolean flag)
	{
		// The flag lives in a static setting, so every instance of this dialog shares it.
		SettingsCommon.bTempRateShown = flag;
	}
	
	/**
	 * Возвращает флаг того, что в открытом портале уже был изначальный показ диалога с оценкой приложения
	 */
	public boolean isTempRateShown()
	{
		return SettingsCommon.bTempRateShown;
	}
	
	/**
	 * Returns this so the listener can be set in the same expression that creates the dialog.
	 */
	public CreateRateDialog setClickListener(RateDialogListener mCallbacks) {
        this.mCallbacks = mCallbacks;
        return this;
    }
}
