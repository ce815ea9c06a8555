/*
 * A popup screen that offers shortcut rows leading to the map or speed test screens, set up from
 * intent extras. The "activity" extra picks the layout: for "networks" only the third row is
 * shown, as a map entry, and the radio group and the popup_fake_adv_btn view are hidden; otherwise
 * all three rows get their own launchers and radio buttons choose which row is visible. Each
 * launcher starts its target, logs a "hint_click" event when SettingsExchange.hasGA() is true,
 * then finishes with a slide animation. The cancel image and a touch on the popup background both
 * close it.
 */
package com.ixmeno.wifi.gui.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.ui.MapsActivity;
import com.ixmeno.wifimapandreviews.ui.SpeedTestActivity;

public class PopupHelpActivity  extends FragmentActivity  implements OnTouchListener{
	
	/**
	 * Name of the calling screen, read from the "activity" extra; it picks the layout and is the
	 * label of every logged click.
	 */
	private String sACTIVITY;
	/**
	 * The three menu rows; set in initLines and shown or hidden by the radio buttons.
	 */
	private LinearLayout line1;
	private LinearLayout line2;
	private LinearLayout line3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog_popuphelp);
		
		sACTIVITY = getIntent().getStringExtra("activity");
		
		LinearLayout mainlayout = (LinearLayout) findViewById(R.id.rl_popup_activity);
		mainlayout.setOnTouchListener(this);
		
		// Must run before initRadiogroup, whose listeners read line1 to line3.
		initLines();
		
		if (sACTIVITY.equals("networks"))
		{
			RadioGroup r_group = ((RadioGroup)findViewById(R.id.radioGroup1));
			
			r_group.setVisibility(View.GONE);
		}
		else 
			initRadiogroup();
		
		// Hidden when the "adblock" extra is 8 or the caller is "networks"; a missing extra reads
		// as -1, which leaves it visible.
		View fakeAdv_btn = findViewById(R.id.popup_fake_adv_btn);
		if (getIntent().getIntExtra("adblock", -1) == 8 || sACTIVITY.equals("networks"))
			fakeAdv_btn.setVisibility(View.GONE);
		
		ImageView btn_cancel = (ImageView) findViewById(R.id.im_popup_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() 
		{	
			public void onClick(View v) {
				finish();
			}
		});
		
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	/**
	 * Starts the next screen before finish(), so that screen replaces this popup;
	 * overridePendingTransition right after finish() sets the exit animation.
	 */
	private void startMapActivity()
	{
		Intent intent = new Intent(PopupHelpActivity.this, MapsActivity.class);
		startActivity(intent);
		
		if (SettingsExchange.hasGA())
			EventCollector.createGAEvent("hint_click", "map", sACTIVITY, 0l);
		
		finish();
		overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_left);
	}
	
	private void startSpeedtestActivity()
	{
		Intent intent = new Intent(PopupHelpActivity.this, SpeedTestActivity.class);
		startActivity(intent);
		
		if (SettingsExchange.hasGA())
			EventCollector.createGAEvent("hint_click", "speedtest", sACTIVITY, 0l);
		
		finish();
		overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_left);
	}
	
	/**
	 * Wired to the second row; it opens MapsActivity as startMapActivity does, but logs the click
	 * with the "networks" action.
	 */
	private void startNetworksActivity()
	{
		Intent intent = new Intent(PopupHelpActivity.this, MapsActivity.class);
		startActivity(intent);
		
		if (SettingsExchange.hasGA())
			EventCollector.createGAEvent("hint_click", "networks", sACTIVITY, 0l);
		
		finish();	
		overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_left);
	}
	
	private void initLines()
	{
		// Row height comes from the "btn_height" extra, or 0 if the extra is absent; all three
		// rows share it so they match.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,getIntent().getIntExtra("btn_height", 0) );	
		if (getIntent().getStringExtra("activity").equals("networks"))
		{
			// From the networks screen only the map entry is offered, in the third line
			line1 = (LinearLayout) findViewById(R.id.popup_first_line);
			line1.setLayoutParams(params);
			// INVISIBLE keeps the row's space, so the map entry still sits in the third position.
			line1.setVisibility(View.INVISIBLE);
			
			line2 = (LinearLayout) findViewById(R.id.popup_second_line);
			line2.setLayoutParams(params);
			line2.setVisibility(View.INVISIBLE);
			
			line3 = (LinearLayout) findViewById(R.id.popup_third_line);
			line3.setLayoutParams(params);			
			// The third row is restyled with map image, title, text and colors, since its layout
			// content is reused for the map entry here.
			line3.setBackground(getResources().getDrawable(R.drawable.bg_portalmenu_list));
			
			ImageView im = (ImageView) findViewById(R.id.img_popup03);

			im.setImageDrawable(getResources().getDrawable(R.drawable.portalmenu_img_map));
			TextView title = (TextView)findViewById(R.id.tv_popup_title03);
			title.setText(R.string.map_header);
			title.setTextColor(getResources().getColor(R.color.portalmenu_colors_map));
			
			TextView desc = (TextView)findViewById(R.id.tv_item_popup_text03);
			desc.setText(R.string.button_map);
			desc.setTextColor (getResources().getColor(R.color.portalmenu_description));
			
			line3.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startMapActivity();					
				}
			});
			
			line3.setVisibility(View.VISIBLE);
		}
		else
		{
			// Each row gets its own launcher, and visibility is left as the layout sets it until a
			// radio button is tapped.
			line1 = (LinearLayout) findViewById(R.id.popup_first_line);
			line1.setLayoutParams(params);
			line1.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					startMapActivity();
				}
			});
			
			line2 = (LinearLayout) findViewById(R.id.popup_second_line);
			line2.setLayoutParams(params);
			line2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startNetworksActivity();
				}
			});
			
			line3 = (LinearLayout) findViewById(R.id.popup_third_line);
			line3.setLayoutParams(params);
			line3.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startSpeedtestActivity();					
				}
			});
		}
	}
	
	/**
	 * Each button shows its own row and makes the other two INVISIBLE, so exactly one row shows
	 * and the layout keeps its size.
	 */
	private void initRadiogroup()
	{
		RadioButton btn_1 = ((RadioButton)findViewById(R.id.radio_map));
		btn_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				line1.setVisibility(View.VISIBLE);
				line2.setVisibility(View.INVISIBLE);
				line3.setVisibility(View.INVISIBLE);
			}
		});
		
		RadioButton btn_2 = ((RadioButton)findViewById(R.id.radio_manager));
		btn_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				line1.setVisibility(View.INVISIBLE);
				line2.setVisibility(View.VISIBLE);
				line3.setVisibility(View.INVISIBLE);
			}
		});
		
		RadioButton btn_3 = ((RadioButton)findViewById(R.id.radio_speed));
		btn_3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				line1.setVisibility(View.INVISIBLE);
				line2.setVisibility(View.INVISIBLE);
				line3.setVisibility(View.VISIBLE);
			}
		});
	}

	// Touching the popup's background closes it
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean bRet = false;
		// Only ACTION_DOWN on the root layout is consumed, returning true; other views or actions
		// return false so normal handling goes on.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			switch (v.getId()) {    
				case R.id.rl_popup_activity:
					finish();
					bRet = true;
				break;           
			}        
		}
		return bRet;
	}
}
