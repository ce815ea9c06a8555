// Stand-in for the GDPR consent dialog library (com.utils.internal.GDPR*), as GDPRIniter.kt and
// AdManagerWithAppLovinMediation.kt call it. It keeps the consent in preferences, judges the
// region from the device locale and time zone (the INTERNET check would ask an outside host, so
// it gives no answer here) and asks for consent with the library layout gdpr_dialogus.
package com.utils.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.utils.internal.helper.GDPRPreperationData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class GDPR
{
	private static final Set<String> EEA = new HashSet<>(Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE",
			"FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES",
			"SE", "IS", "LI", "NO", "GB", "CH"));

	private static GDPR instance;

	private SharedPreferences prefs;
	private GDPRConsentState state = new GDPRConsentState(GDPRConsent.UNKNOWN, GDPRLocation.UNDEFINED);
	private IGDPRCallback callback;

	public interface IGDPRCallback
	{
		void onConsentNeedsToBeRequested(GDPRPreperationData data);
		void onConsentInfoUpdate(GDPRConsentState consentState, boolean isNewState);
	}

	public static synchronized GDPR getInstance()
	{
		if (instance == null)
			instance = new GDPR();
		return instance;
	}

	public void init(Context context)
	{
		prefs = context.getApplicationContext().getSharedPreferences("gdpr_consent", Context.MODE_PRIVATE);
		state = new GDPRConsentState(GDPRConsent.valueOf(prefs.getString("consent", GDPRConsent.UNKNOWN.name())),
				GDPRLocation.valueOf(prefs.getString("location", GDPRLocation.UNDEFINED.name())));
	}

	public GDPRConsentState getConsentState()
	{
		return state;
	}

	public void checkIfNeedsToBeShown(Activity activity, IGDPRCallback callback, GDPRSetup setup)
	{
		this.callback = callback;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (state.getConsent() != GDPRConsent.UNKNOWN)
			{
				callback.onConsentInfoUpdate(state, false);
				return;
			}
			GDPRLocation location = checkLocation(setup);
			if (location == GDPRLocation.NOT_IN_EAA)
				setConsent(GDPRConsent.AUTOMATIC_PERSONAL_CONSENT, location);
			else
				callback.onConsentNeedsToBeRequested(new GDPRPreperationData(location));
		});
	}

	public void showDialog(Activity activity, GDPRSetup setup, GDPRLocation location)
	{
		if (activity == null || activity.isFinishing())
			return;
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.gdpr_dialogus);
		dialog.setCancelable(!setup.isForceSelection());
		((TextView) dialog.findViewById(R.id.tvText1)).setText(activity.getString(R.string.gdpr_dialog_text1_part1)
				+ " " + TextUtils.join(", ", setup.getNetworks()));
		dialog.findViewById(R.id.btAgree).setOnClickListener(v -> choose(dialog, GDPRConsent.PERSONAL_CONSENT, location));
		dialog.findViewById(R.id.btDisagree).setOnClickListener(v -> choose(dialog, GDPRConsent.NON_PERSONAL_CONSENT_ONLY, location));
		View noConsent = dialog.findViewById(R.id.btNoConsentAtAll);
		noConsent.setVisibility(setup.isAllowNoConsent() ? View.VISIBLE : View.GONE);
		noConsent.setOnClickListener(v -> choose(dialog, GDPRConsent.NO_CONSENT, location));
		dialog.show();
	}

	private void choose(Dialog dialog, GDPRConsent consent, GDPRLocation location)
	{
		dialog.dismiss();
		setConsent(consent, location);
	}

	private void setConsent(GDPRConsent consent, GDPRLocation location)
	{
		state = new GDPRConsentState(consent, location);
		if (prefs != null)
			prefs.edit().putString("consent", consent.name()).putString("location", location.name()).apply();
		if (callback != null)
			callback.onConsentInfoUpdate(state, true);
	}

	/** The first check that gives an answer decides; with no answer the user counts as in the EEA. */
	private static GDPRLocation checkLocation(GDPRSetup setup)
	{
		for (GDPRLocationCheck check : setup.getLocationChecks())
		{
			GDPRLocation location = GDPRLocation.UNDEFINED;
			if (check == GDPRLocationCheck.LOCALE && !Locale.getDefault().getCountry().isEmpty())
				location = EEA.contains(Locale.getDefault().getCountry()) ? GDPRLocation.IN_EAA_OR_UNKNOWN : GDPRLocation.NOT_IN_EAA;
			else if (check == GDPRLocationCheck.TIMEZONE && TimeZone.getDefault().getID().contains("/")
					&& !TimeZone.getDefault().getID().startsWith("Etc/"))
				location = TimeZone.getDefault().getID().startsWith("Europe/") ? GDPRLocation.IN_EAA_OR_UNKNOWN : GDPRLocation.NOT_IN_EAA;
			if (location != GDPRLocation.UNDEFINED)
				return location;
		}
		return GDPRLocation.IN_EAA_OR_UNKNOWN;
	}
}
