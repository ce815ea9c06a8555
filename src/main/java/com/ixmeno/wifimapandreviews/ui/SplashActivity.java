package com.ixmeno.wifimapandreviews.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher and portal class: every notification names it. It opens the map screen with the
 * action and extras it was started with, and finishes, so Back from the map screen leaves the app.
 */
public class SplashActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent oIntent = new Intent(this, MapsActivity.class);
		Intent oSource = getIntent();
		if (oSource != null)
		{
			oIntent.setAction(oSource.getAction());
			if (oSource.getExtras() != null)
				oIntent.putExtras(oSource.getExtras());
		}
		startActivity(oIntent);
		finish();
	}
}
