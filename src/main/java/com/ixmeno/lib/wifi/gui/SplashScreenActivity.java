/*
 * Shows a splash layout, then finishes with RESULT_OK five seconds after each resume, and ignores
 * the back key meanwhile. A static reference to the current instance lets other code reach it
 * through getSplash and close it early with finishActivity.
 */
package com.ixmeno.lib.wifi.gui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ixmeno.wifimapandreviews.R;

public class SplashScreenActivity extends Activity 
{
	private static SplashScreenActivity oAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Static reference to the latest instance. It stays set until onDestroy(), so getSplash() may
    	// return a finishing activity.
    	oAdapter = this;
    	// Runs before super.onCreate, so orientation is requested before the layout is set.
    	lockScreenOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
    }

    @Override
    protected void onResume() {
    	super.onResume();    	
      	new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run() {
				setResult(RESULT_OK);
				finish();
			}
		}, 5000);     	
    }
    
    @Override
    protected void onDestroy() {
    	// Compares with this so that a newer splash that already replaced the reference stays
    	// reachable.
    	if (oAdapter == this)
    		oAdapter = null;
    	super.onDestroy();
    }

    public void onBackPressed() 
	{
		// Skipping super keeps back presses from closing the splash.
		return;
	}

    public final boolean isTablet() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int density = dm.densityDpi;
        // Converts pixels to dp. For 1080×1920 at 480 dpi this gives 1080*160/480 = 360 by 640,
        // and 360 + 48 = 408 < 600, so the method returns false.
        final int x = dm.widthPixels * DisplayMetrics.DENSITY_DEFAULT / density;
        final int y = dm.heightPixels * DisplayMetrics.DENSITY_DEFAULT / density;
        Log.d("splash", "display size: w=" + x + " h=" + y);
        // smallest screen side in dp plus a 48dp allowance, compared to 600dp
        return Math.min(x, y) + 48 >= 600;
    }

    public static void lockScreenOrientation(Activity activity) {


        // Reads the R.bool.isTablet resource rather than calling isTablet(). True gives landscape,
        // and false gives portrait.
        boolean bool = activity.getResources().getBoolean(R.bool.isTablet);
        if (bool)
      	  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      else
      	  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    public static SplashScreenActivity getSplash()
    {
    	// Returns null before any onCreate or after the owning instance is destroyed.
    	return oAdapter;
    }
    
    public void finishActivity()
	{
		Log.d("splash", "marten loaded ad splash");
		setResult(RESULT_OK);
		finish();
	}
}
