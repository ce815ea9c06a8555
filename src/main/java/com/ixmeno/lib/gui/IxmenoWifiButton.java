/*
 * A compound FrameLayout inflates a Wi-Fi button layout and redraws it for three Wi-Fi states:
 * searching, connected and off. setState, setEcoMode and setArrowMode store new values and post
 * refresh to the UI thread, and refresh switches on the current state to set visibilities,
 * animations and an optional rotation matrix on the button image. While searching, a background
 * thread sleeps for a timeout, sets a not-found flag and posts two runnables that show the
 * not-found look. A click toggles Wi-Fi through WifiStateManager only after the state has changed
 * since the last toggle. saveState and restoreState copy the fields to and from a Bundle.
 */
package com.ixmeno.lib.gui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.lib.service.ServiceConstants.EWifiState;
import com.ixmeno.lib.wifi.service.WifiStateManager;
import com.ixmeno.wifi_new.R;

public class IxmenoWifiButton extends FrameLayout
{
	private ImageButton oBtn;
	private IxmenoWifiNearFrame oWifiNearFrame;

	private AnimationDrawable mStatusAnim;

	private boolean bEcoMode = false;

	private int nBatteryLevel = 100;
	/**
	 * eCurrentState is the state being drawn; eLastState is set only by the click handler, so a
	 * toggle happens once per state change; both start null, so clicks do nothing until setState
	 * is first called.
	 */
	private EWifiState eCurrentState, eLastState;
	private LinearLayout llConnectedStatus;
	private View oEcoStatus;
	/**
	 * bArrowMode is the requested mode, while bShownArrowMode tracks whether oRotMatrix is
	 * actually applied to the button image.
	 */
	private boolean bShownArrowMode = false;
	private boolean bArrowMode = false;
	private float nArrowAngle = 0;
	private Matrix oRotMatrix = new Matrix();
	/**
	 * Rotation pivot, set lazily to half the measured width; while the button is unmeasured it
	 * stays 0 and is recomputed on the next setArrowAngle.
	 */
	private int nX, nY;
	/**
	 * Written by the search thread and read on the UI thread.
	 */
	private boolean bWiFiNotFound = false;
	private TextView oTvStatus;
	private TextView oTvBattery;
	private ImageView oBtnImgStatus;
	private ImageView oBtnImgStatusOff;
	private Animation oAnimation;
	private Animation oBtnAnimation;
	private FrameLayout wifi_btn_green;
	private FrameLayout wifi_btn_bg;
	private FrameLayout im_status_container;
	
	/**
	 * One minute in milliseconds: 1000 * 60 = 60000 ms of searching before Wi-Fi is declared not
	 * found.
	 */
	private static final int SEARCH_TIME = 1000*60;
	private Runnable oRefreshRunnable = new Runnable()
	{
		
		@Override
		public void run()
		{
			refresh();
		}
	};

	private Runnable oArrowRefreshRunnable = new Runnable()
	{
		public void run()
		{
			refreshArrow();
		}
	};
	private Context oContext;

	/**
	 * init runs before oContext is assigned, so init relies on getContext(); oContext is used
	 * later by startButtonAnimation, which only runs from posted refreshes.
	 */
	public IxmenoWifiButton(Context context)
	{
		super(context);
		init();
		oContext = context;
	}

	public IxmenoWifiButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
		oContext = context;
	}

	public IxmenoWifiButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
		oContext = context;
	}

	private void init()
	{
		inflate(getContext(), R.layout.view_wifi_button, this);
		oBtn = (ImageButton) findViewById(R.id.btn_wifi_main);
		oBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Example: after a click in WS_OFF, eLastState becomes WS_OFF, so further clicks
				// are ignored until setState delivers, say, WS_SEARCH.
				if(eLastState != eCurrentState)
				{
					Log.d("last state = " + String.valueOf(eLastState) + " current state = " + String.valueOf(eCurrentState)+ " wifi not found = " + bWiFiNotFound);
					if(!bWiFiNotFound)
					{
						Log.d("marten turn wifi");
						WifiStateManager.toogleWifiEnabled(getContext());
						eLastState = eCurrentState;
					}else{
						bWiFiNotFound = false;
						postRefresh();
					}
				}
			}
		});
		oBtnImgStatus = (ImageView) findViewById(R.id.im_wifi_status);
		oBtnImgStatus.setBackgroundResource(R.drawable.ic_wifi_anim);
		oBtnImgStatusOff = (ImageView) findViewById(R.id.im_wifi_status_off);
		// The layout must give btn_wifi_main an AnimationDrawable, or this cast throws.
		mStatusAnim = (AnimationDrawable) oBtn.getDrawable();
		llConnectedStatus = (LinearLayout) findViewById(R.id.ll_info_network);
		oTvStatus = (TextView) findViewById(R.id.tv_wifi_status);
		oTvBattery = (TextView) findViewById(R.id.tv_battery);
		oEcoStatus = findViewById(R.id.l_eco);
		wifi_btn_bg = (FrameLayout) findViewById(R.id.wifibutton_bg);
		wifi_btn_green = (FrameLayout) findViewById(R.id.wifibutton_white);
		im_status_container = (FrameLayout) findViewById(R.id.im_status_container);

	}

	/**
	 * Any exception from post is swallowed, so the refresh is simply dropped.
	 */
	private void postRefresh()
	{
		try
		{
			post(oRefreshRunnable);
		}catch(Exception e)
		{
		}
	}

	/**
	 * Runs on the UI thread through oRefreshRunnable; nothing happens while no state has been set.
	 */
	public synchronized void refresh()
	{
		Log.d("refresh button: " + eCurrentState+ " wifi not found = " + bWiFiNotFound);
		if(eCurrentState != null)
		{
			try
			{
				switch(eCurrentState)
				{
					case WS_SEARCH:
						// Starts the 60 s then 5 s not-found timer; startNotFoundCheck ignores the
						// call while a previous timer thread is alive, so repeated refreshes do
						// not restart the countdown.
						startNotFoundCheck(SEARCH_TIME,1000*5);
						startButtonAnimation(false);
						// Three branches: eco mode shows the eco label, normal search hides the
						// network info and applies the arrow matrix the first time arrow mode is
						// requested, and the not-found case resets the arrow.
						if(bEcoMode && !bWiFiNotFound)
						{
							if (oEcoStatus.getVisibility() != View.VISIBLE)
							{
								oEcoStatus.setVisibility(View.VISIBLE);
								oTvStatus.setVisibility(View.VISIBLE);
			
							}
							oTvStatus.setText(R.string.wifi_eco);
							startWiFiAnim();
						} else
						{
							if(!bEcoMode && !bWiFiNotFound)
							{
								if (!bShownArrowMode && bArrowMode)
								{
									llConnectedStatus.setVisibility(GONE);
		
									oBtn.setImageMatrix(oRotMatrix);
									bShownArrowMode = true;
									startWiFiAnim();
			
								}
								llConnectedStatus.setVisibility(GONE);
								if (oEcoStatus.getVisibility() != View.GONE)
								{
									oEcoStatus.setVisibility(View.GONE);
									oTvStatus.setVisibility(View.GONE);
								}
								startWiFiAnim();
							}else{
								Log.d("refresh button: wifi not found");
								stopWiFiAnim();
								// Angle 1 gives a rotation of (360 - 1) % 360 = 359 degrees.
								setArrowAngle(1);
								oBtn.setImageMatrix(null);
								bShownArrowMode = false;
								// Short 1 s / 1 s check so the not-found runnables fire again soon
								// after this refresh.
								startNotFoundCheck(1000,1000);
							}
						}
						
			
						break;
					case WS_CONNECTED:
						// startButtonAnimation sets the connected icon and text first; the lines
						// below then hide oTvStatus, so the order matters.
						startButtonAnimation(false);
						// Interrupting the timer thread keeps a pending not-found result from
						// reaching a connected button.
						stopNotFoundCheck();
						stopWiFiAnim();
						oBtn.setEnabled(true);
						bWiFiNotFound = false;
						oBtn.setBackgroundResource(R.drawable.wifi_button_main_shape_green);
						if(bShownArrowMode)
						{
							stopWiFiAnim();
							setArrowAngle(1);
							oBtn.setImageMatrix(null);
							bShownArrowMode = false;
							llConnectedStatus.setVisibility(View.VISIBLE);
						}
						if(oEcoStatus.getVisibility() != View.GONE)
						{
							oEcoStatus.setVisibility(View.GONE);
							oTvStatus.setVisibility(View.GONE);
						}
						oTvStatus.setVisibility(View.GONE);
						llConnectedStatus.setVisibility(View.VISIBLE);
						wifi_btn_green.clearAnimation();
						wifi_btn_bg.clearAnimation();
						break;
					case WS_OFF:
						startButtonAnimation(false);
						oBtn.setEnabled(true);
						stopNotFoundCheck();
						stopWiFiAnim();
						bWiFiNotFound = false;
						if(bShownArrowMode)
						{
							setArrowAngle(1);
							oBtn.setImageMatrix(null);
							bShownArrowMode = false;
							llConnectedStatus.setVisibility(GONE);
							oTvStatus.setVisibility(View.GONE);
						}
						llConnectedStatus.setVisibility(GONE);
						if(oEcoStatus.getVisibility() != View.GONE)
						{
							oEcoStatus.setVisibility(View.GONE);
							oTvStatus.setVisibility(View.GONE);
						}
						oTvStatus.setVisibility(View.GONE);
						break;
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	public boolean isWiFiNotFound()
	{
		return bWiFiNotFound;
	}
	private void postArrowRefresh()
	{
		post(oArrowRefreshRunnable);
	}

	private void refreshArrow()
	{
		oBtn.setImageMatrix(oRotMatrix);
		oBtn.invalidate();
	}

	/**
	 * Repeated equal states are ignored; the button is re-enabled because updateNotFoundFirst
	 * disables it.
	 */
	public void setState(EWifiState eState)
	{
		if(eCurrentState != eState)
		{
			oBtn.setEnabled(true);
			eCurrentState = eState;
			Log.d("set new button state "+eCurrentState);
			postRefresh();
		}
	}

	/**
	 * The battery level is always stored but only saved to the Bundle; only a change of the eco
	 * flag triggers a refresh.
	 */
	public void setEcoMode(boolean bNewState, int nLevel)
	{
		if(nBatteryLevel != nLevel)
		{
			nBatteryLevel = nLevel;
		}
		if(bEcoMode != bNewState)
		{
			bEcoMode = bNewState;
			postRefresh();
		}
	}

	public void setArrowMode(boolean bNewState)
	{
		if (bArrowMode != bNewState)
		{
			bArrowMode = bNewState;
			// Both runnables run in posting order on the UI thread, so the refresh sees
			// bShownArrowMode already updated.
			post(new Runnable()
			{
				@Override
				public void run()
				{
					oBtn.setImageMatrix(bArrowMode ? oRotMatrix : null);
					oBtn.invalidate();
					bShownArrowMode = bArrowMode;
				}
			});
			postRefresh();
		}
	}

	public boolean isArrowMode()
	{
		return bArrowMode;
	}

	/**
	 * Converts the angle to a counter-rotation about (nX, nY): 90 gives 270 degrees and 0 gives
	 * 360 % 360 = 0; the pivot uses the width for both axes.
	 */
	public void setArrowAngle(float nAngle)
	{
		nArrowAngle = nAngle;
		if (nX == 0)
		{
			nX = nY = oBtn.getMeasuredWidth() / 2;
		}
		oRotMatrix.setRotate((360 - nArrowAngle) % 360f, nX, nY);
		if(bShownArrowMode)
		{
			postArrowRefresh();
		}
	}

	public float getArrowAngle()
	{
		return nArrowAngle;
	}
	/**
	 * Returns the pivot, which is half the button width, or 0 before the first setArrowAngle on a
	 * measured button.
	 */
	public int getSize()
	{
		return nX;
	}

	/**
	 * зашиваем состояние
	 */
	public void saveState(Bundle outState)
	{
		try
		{
			if(eCurrentState != null)
			{
				// The state is stored by enum ordinal, so the enum's declaration order must stay
				// the same between save and restore; a null state is left out.
				outState.putInt("wifi_btn_state", eCurrentState.ordinal());
			}
			outState.putBoolean("wifi_btn_eco_mode", bEcoMode);
			outState.putInt("wifi_btn_battery_level", nBatteryLevel);
			outState.putBoolean("wifi_btn_arrow_mode", bArrowMode);
			outState.putFloat("wifi_btn_arrow_angle", nArrowAngle);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * читаем состояние
	 */
	public void restoreState(Bundle inState)
	{
		Log.d("marten state restored");
		try
		{
			Log.d("marten state restored");
			bEcoMode = inState.getBoolean("wifi_btn_eco_mode");
			nBatteryLevel = inState.getInt("wifi_btn_battery_level");
			if(inState.containsKey("wifi_btn_state"))
			{
				// An out-of-range ordinal throws, the catch prints it, and the fields assigned
				// before that point keep their restored values.
				eCurrentState = EWifiState.values()[inState.getInt("wifi_btn_state")];
			}else{
				// A missing state key falls back to WS_OFF.
				eCurrentState = EWifiState.WS_OFF;
			}
			bArrowMode = inState.getBoolean("wifi_btn_arrow_mode");
			nArrowAngle = inState.getFloat("wifi_btn_arrow_angle");
			postRefresh();

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Only toggles the visibility of the status image that was given the animated background in
	 * init.
	 */
	private void startWiFiAnim()
	{
		oBtnImgStatus.setVisibility(VISIBLE);
	}
	private void stopWiFiAnim()
	{
		oBtnImgStatus.setVisibility(GONE);
	}
	/**
	 * At most one timer thread is started at a time, because startNotFoundCheck checks isAlive
	 * first.
	 */
	private Thread searchThread;
	/**
	 * Second stage, posted secondInt ms after the first; it re-enables the button and starts the
	 * off animation only if the button is still searching and still flagged as not found.
	 */
	private Runnable updateNotFoundStatus = new Runnable()
	{
		@Override
		public void run()
		{
			oBtn.setEnabled(true);
			if(eCurrentState == EWifiState.WS_SEARCH && bWiFiNotFound)
			{
				//получено оповещение об отсутствии wifi
				oTvStatus.setVisibility(GONE);
				startButtonAnimation(true);
			}
		}
	};

	/**
	 * First stage: it disables the button, removes the arrow and info, shows the not-found text,
	 * then posts a refresh, which takes the not-found branch of WS_SEARCH.
	 */
	private Runnable updateNotFoundFirst = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				Log.d("marten wifi not found");
				oBtn.setEnabled(false);
				stopWiFiAnim();
				if(bShownArrowMode)
				{
					setArrowAngle(1);
					oBtn.setImageMatrix(null);
					bShownArrowMode = false;
					llConnectedStatus.setVisibility(GONE);
					oTvStatus.setVisibility(View.VISIBLE);
				}
				llConnectedStatus.setVisibility(GONE);
				if(oEcoStatus.getVisibility() != View.GONE)
				{
					oEcoStatus.setVisibility(View.GONE);
					oTvStatus.setVisibility(View.VISIBLE);
				}
				oTvStatus.setText(R.string.wifi_not_found);
				oTvStatus.setVisibility(View.VISIBLE);
				post(oRefreshRunnable);
			}catch(Exception e) {e.printStackTrace();}
		}
	};
	/**
	 * The thread sleeps firstInt ms, sets the flag, posts the first stage, sleeps secondInt ms,
	 * then posts the second stage. An interrupt during either sleep ends the thread through the
	 * catch, so later steps are skipped.
	 */
	private void startNotFoundCheck(final int firstInt,final int secondInt)
	{
		if(searchThread == null || !searchThread.isAlive())
		{
			searchThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(firstInt);
						bWiFiNotFound = true;
						post(updateNotFoundFirst);
						Thread.sleep(secondInt);
						post(updateNotFoundStatus);
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			searchThread.start();
		}
	}

	/**
	 * The flag is cleared only when a live thread was interrupted; the refresh cases clear it
	 * themselves as well.
	 */
	private void stopNotFoundCheck()
	{
		if(searchThread != null && searchThread.isAlive())
		{
			searchThread.interrupt();
			bWiFiNotFound = false;
		}
	}
	/**
	 * Fresh animations are loaded on every call, and the listener of oBtnAnimation restarts all
	 * four while searching, giving a pulsing loop until the not-found flag turns it gray.
	 */
	private void startButtonAnimation(boolean animToOff) {
		oBtnAnimation = AnimationUtils.loadAnimation(oContext, R.anim.wifi_button_anim);
		final Animation btn_anim = AnimationUtils.loadAnimation(oContext,R.anim.wifi_button_bg_anim);
		final Animation btn_anim_white = AnimationUtils.loadAnimation(oContext,R.anim.wifi_button_anim_white);
		final Animation im_stat_anim = AnimationUtils.loadAnimation(oContext,R.anim.wifi_button_ic_anim);
		final Animation btn_anim_off = AnimationUtils.loadAnimation(oContext,R.anim.wifi_button_anim_off);
		// onAnimationEnd switches on eCurrentState, so a state must already be set when the
		// animation ends.
		oBtnAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				switch (eCurrentState)
				{
					case WS_SEARCH:
						if (!bWiFiNotFound)
						{
							oBtn.startAnimation(oBtnAnimation);
							wifi_btn_green.startAnimation(btn_anim_white);
							wifi_btn_bg.startAnimation(btn_anim);
							im_status_container.startAnimation(im_stat_anim);
							oTvStatus.setText("");
							oTvStatus.setVisibility(GONE);
						} else
						{
							oBtn.setBackgroundResource(R.drawable.wifi_button_main_shape_gray);
							oBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_bigbutton_wifi_off));
							wifi_btn_green.startAnimation(btn_anim_off);
							oTvStatus.setText(R.string.wifi_not_found);
							oTvStatus.setVisibility(VISIBLE);
							EventCollector.createGAEvent("srvs", "start_button", "not found", 0L);
						}
						break;
					default:break;
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		// animToOff only comes from updateNotFoundStatus; it switches to the off look when the
		// flag is still set.
		if (animToOff)
		{
			if(bWiFiNotFound)
			{
				oBtn.setBackgroundResource(R.drawable.wifi_button_main);
				oBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_bigbutton_wifi1));
				wifi_btn_green.setBackground(getResources().getDrawable(R.drawable.wifi_button_main_shape_gray));
				wifi_btn_green.startAnimation(btn_anim_off);
			}
		} else {
			// The pulse starts unless the last click toggled from the connected state; eLastState
			// changes only on click.
			if (eLastState != EWifiState.WS_CONNECTED)
			{
				oBtn.setBackgroundResource(R.drawable.wifi_button_main);
				oBtn.setImageDrawable(null);
				wifi_btn_green.setBackground(getResources().getDrawable(R.drawable.wifi_button_main_green));
				oBtn.startAnimation(oBtnAnimation);
				im_status_container.startAnimation(im_stat_anim);
				wifi_btn_green.startAnimation(btn_anim_white);
				wifi_btn_bg.startAnimation(btn_anim);
			}
			// For WS_OFF and WS_CONNECTED the final look is set at once, after any pulse started
			// above.
			if (eCurrentState == EWifiState.WS_OFF )
			{

				oBtn.setBackgroundResource(R.drawable.wifi_button_main);
				oBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_bigbutton_wifi1));
				llConnectedStatus.setVisibility(GONE);
				oTvStatus.setText("");
				oTvStatus.setVisibility(GONE);
				wifi_btn_green.startAnimation(btn_anim_off);
			}
			if (eCurrentState == EWifiState.WS_CONNECTED )
			{
				oBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_bigbutton_wifi4));
				oBtn.setBackgroundResource(R.drawable.wifi_button_main_shape_green);
				oTvStatus.setText(R.string.wifi_not_found);
				oTvStatus.setVisibility(VISIBLE);
				EventCollector.createGAEvent("srvs", "start_button", "found", 0L);
			}
		}
	}
}
