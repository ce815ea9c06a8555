package com.ixmeno.wifimapandreviews.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixmeno.wifimapandreviews.R;

/**
 * The rate and feedback actions of the old rate dialog (CreateRateDialog), for any context.
 */
public class RateUtils {

	public static void rateUs(Context oContext){
		Uri uri = Uri.parse("market://details?id=" + oContext.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			oContext.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) { }
	}

	public static void mailFeedback(Context oContext) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@company.example", null));

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, oContext.getResources().getString(R.string.rate_dialog_report_problem));
		oContext.startActivity(Intent.createChooser(emailIntent, "Email"));
	}
}
