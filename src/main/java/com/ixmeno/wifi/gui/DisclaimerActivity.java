/*
 * Runs a twelve-page swipeable tutorial whose last page is the disclaimer, with pictures loaded
 * over the network by the shared Universal Image Loader and per-page placeholder drawables. The Ok
 * button advances one page at a time; on the last page it records agreement in SimpleDataCommon,
 * starts the background service and a Wi-Fi scan when agreement was not yet stored, and finishes
 * with a result chosen from the extra_tag intent extra. Each page change keeps nCurItem, the
 * progress bar, the title, the button text and the menu in step. While resumed, it also listens
 * for a local broadcast that switches off advertising.
 */
package com.ixmeno.wifi.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.ixmeno.lib.exchange.SettingsCommon;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.GoogleAnalyticsActivity;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.Servers;
import com.ixmeno.wifi.gui.material.materialdialogs.CustomViewPager;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.utils.SimpleDataCommon;

import java.util.Arrays;
import java.util.Locale;

public class DisclaimerActivity extends GoogleAnalyticsActivity
{
	private static final String BASE_URL_PIC = "http://tutorial.example/guide/getpic.php?";
	/**
	 * Static so the static nested PlaceholderFragment can reach the loader configured in onCreate.
	 */
	protected static ImageLoader oImageLoader;
	private SectionsPagerAdapter mSectionsPagerAdapter;
	
	private ProgressBar oPb;
	private CustomViewPager mViewPager;
	private View.OnClickListener mNextClickListener;
	private View.OnClickListener mAgreementClickListener;
	/**
	 * Index of the shown page, set only in onPageSelected; 0 until the first page change.
	 */
	private int nCurItem;
	private Button oBtnOk;
	/**
	 * Null when the activity is started without an extra_tag; null and "first" get the same
	 * handling on the last page.
	 */
	private String EXTRA_TAG = null; 

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclaimer);
		
		EXTRA_TAG = getIntent().getStringExtra("extra_tag");
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// One loader thread and weak memory caching keep memory use low; the fragment options also
		// skip the memory cache and use the disk cache.
		ImageLoaderConfiguration oUILConfig = new ImageLoaderConfiguration.Builder(this).denyCacheImageMultipleSizesInMemory()
				.memoryCache(new WeakMemoryCache()).threadPoolSize(1).build();

		ImageLoader.getInstance().init(oUILConfig);
		oImageLoader = ImageLoader.getInstance();

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (CustomViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		
		oPb = (ProgressBar) findViewById(R.id.pb);
		oBtnOk = (Button) findViewById(R.id.btn_ok);

		mNextClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.d("kestrel tag " + EXTRA_TAG);
				// On the last page (index 11) the button finishes the activity instead of
				// advancing.
				if(nCurItem == mSectionsPagerAdapter.getCount() - 1)
				{
					// Agreement is written only when not yet agreed or the stored disclaimer value
					// is below 1, so the service start and scan run once per agreement.
					if(!SimpleDataCommon.getInstance(getApplicationContext()).getDisclaimerAgreed()
							|| SimpleDataCommon.getInstance(getApplicationContext()).getDisclaimer() < 1L)
					{
						SimpleDataCommon.getInstance(getApplicationContext()).setDisclaimer(1L);
						SimpleDataCommon.getInstance(getApplicationContext()).setDisclaimerAgreed(true);
						// the old service class is set by no application of this program
						if (com.ixmeno.lib.utils.SettingsCommon.cServiceClass != null) startService(new Intent(getApplicationContext(), com.ixmeno.lib.utils.SettingsCommon.cServiceClass));
						((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).startScan();
					}
					// A tag other than null or "first" ends with result 777 for the caller; null
					// or "first" ends with -1, the value of Activity.RESULT_OK.
					if(EXTRA_TAG != null && !EXTRA_TAG.equals("first")) 
					{
						setResult(777);
						closeDisclaimer();
					}
					else
					{
						setResult(-1);
						closeDisclaimer();
					}
					
				}
				else
				{
					// Scrolls to the next page; the page listener then updates nCurItem and the
					// rest of the screen.
					mViewPager.setCurrentItem(nCurItem + 1, true);
				}
			}
		};
		oBtnOk.setOnClickListener(mNextClickListener);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int nNum)
			{
				// The menu is rebuilt so onPrepareOptionsMenu can hide the skip action on the last
				// page.
				supportInvalidateOptionsMenu();
				
				nCurItem = nNum;
				// When the tag is null or "first", reaching the disclaimer locks swiping, so it
				// can be left only by the Ok button or Back; with other tags swiping back stays
				// possible.
				if(nCurItem == mSectionsPagerAdapter.getCount() - 1 && EXTRA_TAG == null|| nCurItem == mSectionsPagerAdapter.getCount() - 1 && EXTRA_TAG.equals("first"))
				{
					mViewPager.setPagingEnabled(false);
				}
				// Progress runs from 0 to count - 1, so the disclaimer page at index 11 fills the
				// bar whose maximum is 11.
				oPb.setProgress(nCurItem);
				// Titles are one-based: page index 0 shows step 1.
				setStepTitle(nCurItem + 1);
				handleOkButton();
			}

			@Override
			public void onPageScrolled(int nPosition, float fOffset, int nOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int nState)
			{
			}
		});
		
		oPb.setMax(mSectionsPagerAdapter.getCount() - 1);
		setStepTitle(1);
		
		// Until the user has agreed, the tutorial opens on the disclaimer; the index 12 is one
		// past the last page and ViewPager clamps it to 11.
		if(!SimpleDataCommon.getInstance(getApplicationContext()).getDisclaimerAgreed()) mViewPager.setCurrentItem(mSectionsPagerAdapter.getCount());
	}

	private void handleOkButton()
	{
		// The button shows the agreement text on the disclaimer page and "next" on every other
		// page.
		if(nCurItem == mSectionsPagerAdapter.getCount() - 1) oBtnOk.setText(R.string.disclaimer_ok_shot);
		else oBtnOk.setText(getString(R.string.tutorial_next));
	}

	private void closeDisclaimer()
	{
		finish();
	}

	/**
	 * закрывает экран с результатом "отменено"
	 */
	@Override
	public void onBackPressed()
	{
		setResult(Activity.RESULT_CANCELED);
		closeDisclaimer();
	}

	@SuppressLint("NewApi")
	private void setStepTitle(int step)
	{
		String text;
		// The last step shows the disclaimer title; every other step shows the tutorial title
		// followed by e.g. 3/12, both wrapped in HTML font tags with the dark text colour.
		if(step == mSectionsPagerAdapter.getCount())
		{
			text = getString(R.string.map_menu_disclaimer);
		}
		else
		{
			text = String.format(Locale.getDefault(), "<font color=%d>%s</font> <font color=%d>%d/%d</font>", getResources().getColor(
					R.color.dark_text), getString(R.string.tutorial_title), getResources().getColor(R.color.dark_text), step,
					mSectionsPagerAdapter.getCount());
		}
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setTitle(Html.fromHtml(text));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The skip action is hidden on the disclaimer page, since that is where skipping leads.
		if(nCurItem == mSectionsPagerAdapter.getCount() - 1)
		{
			menu.findItem(R.id.action_pass_tutorial).setVisible(false);
		}
		else
		{
			menu.findItem(R.id.action_pass_tutorial).setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu oMenu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.disclaimer_menu, oMenu);
		return super.onCreateOptionsMenu(oMenu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.action_pass_tutorial)
		{
			// Jumps straight to the disclaimer page; onPageSelected then runs the last-page
			// handling.
			mViewPager.setCurrentItem(mSectionsPagerAdapter.getCount() - 1);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds one picture URL per page with platform, vendor, a page number counted from 1 and the
	 * lowercased device language, e.g. index 0 on a German device gets n=1 and l=de; each URL is
	 * then passed through Servers.local.
	 */
	private static String[] localizedStringsArray()
	{
		String[] aLinks = new String[12];

		for (int i = 0; i < aLinks.length; i++)
		{
			StringBuilder builder = new StringBuilder();
			builder.append(BASE_URL_PIC);
			builder.append("pl=").append(SettingsExchange.IDENT_PLATFORM);
			builder.append("&").append("v=").append(SettingsExchange.VENDOR);
			builder.append("&").append("n=").append(i + 1);
			builder.append("&").append("l=")
					.append(Locale.getDefault().getLanguage().toLowerCase());

			aLinks[i] = Servers.local(builder.toString());
		}
		Log.d(Arrays.toString(aLinks));
		return aLinks;
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * Built once per adapter, so the language is fixed by the locale in effect when the
		 * adapter is created.
		 */
		String[] aLinks = localizedStringsArray();

		public SectionsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			return PlaceholderFragment.newInstance(position, aLinks[position]);
		}

		@Override
		public int getCount()
		{
			// Fixed at 12, matching the length of aLinks and of both resource tables in
			// PlaceholderFragment; all of them, and the pos == 11 check, must change together.
			return 12;
		}	
	}

	@Override
	protected void onPause()
	{
		// The receiver is registered only between onResume and onPause, so broadcasts sent while
		// paused are not received.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("cchcker-chekr"));
	}

	public static class PlaceholderFragment extends Fragment
	{
		/**
		 * Entry i holds the text of page i; the last entry is the disclaimer body.
		 */
		private static final int[] aTexts = new int[] { R.string.tutorial_section_1, R.string.tutorial_section_2,
				R.string.tutorial_section_3, R.string.tutorial_section_4, R.string.tutorial_section_5,
				R.string.tutorial_section_6, R.string.tutorial_section_7, R.string.tutorial_section_8,
				R.string.tutorial_section_9, R.string.tutorial_section_10, R.string.tutorial_section_11, R.string.disclaimer };

		// у последней страницы (дисклеймер) заглушки нет
		private static final int[] aPlaceholderPics = new int[] { R.drawable.tutorial_1default, R.drawable.tutorial_2default,
				R.drawable.tutorial_3default, R.drawable.tutorial_4default, R.drawable.tutorial_5default,
				R.drawable.tutorial_6default, R.drawable.tutorial_7default, R.drawable.tutorial_8default,
				R.drawable.tutorial_9default, R.drawable.tutorial_10default, R.drawable.tutorial_11default, 0 };

		/**
		 * nNum must be in 0..11, or the table lookups throw ArrayIndexOutOfBoundsException.
		 */
		public static PlaceholderFragment newInstance(int nNum, String imgLink)
		{
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt("pos", nNum);
			args.putInt("text", aTexts[nNum]);
			args.putInt("placeholder", aPlaceholderPics[nNum]);
			args.putString("pic", imgLink);

			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View rootView = inflater.inflate(R.layout.fragment_disclaimer, container, false);

			int nPlaceholder = getArguments().getInt("placeholder");
			// The same placeholder is shown while loading, for an empty URI and on failure.
			DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(nPlaceholder)
					.showImageForEmptyUri(nPlaceholder).showImageOnFail(nPlaceholder).bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(false).cacheOnDisk(true).build();

			int pos = getArguments().getInt("pos");

			// An empty link hides the picture instead of loading it.
			if (!getArguments().getString("pic").equals(""))
			{
				ImageView imageView = (ImageView) rootView.findViewById(R.id.im_tutor);
				try
				{
					oImageLoader.displayImage(getArguments().getString("pic"), imageView, options);
				}
				catch (OutOfMemoryError e)
				{
					Log.e("displayImage OutOfMemoryError: " + e.getMessage());
					e.printStackTrace();
				}
			}
			else
			{
				rootView.findViewById(R.id.im_tutor).setVisibility(View.GONE);
			}
			TextView text = (TextView) rootView.findViewById(R.id.tv_tutor);
			// Position 11 is the disclaimer page: its text is prefixed with a header and
			// left-aligned, and the picture is hidden even when a link was given.
			if(pos == 11)
			{
				text.setText(getString(R.string.disclaimer_header) + "\n\n" + getString(getArguments().getInt("text")));
				text.setTextColor(getResources().getColor(R.color.dark_text));
				text.setGravity(Gravity.LEFT);
				rootView.findViewById(R.id.im_tutor).setVisibility(View.GONE);
			}
			else
			{
				text.setText(getArguments().getInt("text"));
				text.setTextColor(getResources().getColor(R.color.dark_text));
				text.setGravity(Gravity.CENTER);
			}
			return rootView;
		}

	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String tag = intent.getStringExtra("result");
			intent.getStringExtra("message");
			// Only a result of "win" triggers the purchase handling.
			if(tag.equals("win"))
			{
				buyCandy();
			}
		}
	};

	/**
	 * Shows the already-purchased notice, stores a marker in the default shared preferences with a
	 * synchronous commit, and sets the process-wide no-ads flag.
	 */
	private void buyCandy()
	{
		Toast.makeText(this, getString(R.string.purchase_no_adv_already), Toast.LENGTH_LONG).show();
		
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
		.putString("valer", "T42cGV9hNtOLomr").commit();
		SettingsCommon.bNoAdvPurchased = true;
	}
	
	
}
