/*
 * Activity base class that reports every start and stop of a subclass to EventCollector, each
 * after the superclass handler has run.
 */
package com.ixmeno.lib.exchange.common;

import androidx.appcompat.app.AppCompatActivity;

import com.ixmeno.lib.exchange.nezabudka.EventCollector;

public class GoogleAnalyticsActivity extends AppCompatActivity
{

	@Override
	public void onStart()
    {
		super.onStart();
		EventCollector.createGAEventActivityStart(this);
	}

	@Override
	public void onStop()
    {
		super.onStop();
		EventCollector.createGAEventActivityStop(this);
	}
	
}
