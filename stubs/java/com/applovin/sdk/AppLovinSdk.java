// Stand-in for the AppLovin SDK entry point, as wifi/ad/AdManagerWithAppLovinMediation.kt calls it.
// No ad server is reachable here: initialisation completes locally (on the main looper).
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk
{
	private static AppLovinSdk instance;
	private final Context context;
	private boolean initialized = false;

	private AppLovinSdk(Context context)
	{
		this.context = context;
	}

	public interface SdkInitializationListener
	{
		void onSdkInitialized(AppLovinSdkConfiguration config);
	}

	public static synchronized AppLovinSdk getInstance(Context context)
	{
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new AppLovinSdk(context.getApplicationContext());
		return instance;
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			initialized = true;
			if (listener != null)
				listener.onSdkInitialized(new AppLovinSdkConfiguration(AppLovinPrivacySettings.hasUserConsent()));
		});
	}
}
