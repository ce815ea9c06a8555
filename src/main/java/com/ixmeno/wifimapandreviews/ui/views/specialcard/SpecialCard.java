/*
 * Shows a swipeable strip of prompt cards (rating, offline-region offers, expired regions and
 * download progress) that other components add and remove through local broadcasts. The receiver
 * registered on attach turns each SHOW_ or HIDE_ action into addSubView or removeSubView. Those
 * two methods edit the view list in CardPagerAdapter, where a card is identified by its class plus
 * a tag string, and slide the whole view in when the first card arrives or out when the last one
 * goes. A self-rescheduling Runnable runs while the view is attached: it advances to the next card
 * every few seconds and fades the view out while the network is down, announcing each change with
 * SPECIALCARD_SHOWN or SPECIALCARD_HIDDEN.
 */
package com.ixmeno.wifimapandreviews.ui.views.specialcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.gui.ViewUtils;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.WifiApplication;
import com.ixmeno.wifimapandreviews.model.Region;
import com.ixmeno.wifimapandreviews.utils.Intents;
import com.rd.PageIndicatorView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecialCard extends FrameLayout
{
	private static final boolean DEBUG = false;

	private CardPagerAdapter	adapter;
	/**
	 * While false, every scroll movement refreshes lastTouchTS; it is cleared again once the pager
	 * goes idle.
	 */
	private boolean				startedScroll	= false;
	/**
	 * Time of the last page scroll from Dates.getTimeNow(); the timer advances a card only once
	 * this is more than 4000 behind the current time.
	 */
	private long				lastTouchTS		= 0;
	private PageIndicatorView	pageIndicator;
	private ViewPager			pager;
	private BroadcastReceiver	receiver;

	/**
	 * Set by the timer when it hid the view for lack of network, so a later tick knows to show it
	 * again once the network returns.
	 */
	private volatile Boolean	hidden			= false;

	public SpecialCard(Context context)
	{
		super(context);
	}

	public SpecialCard(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SpecialCard(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public SpecialCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	private void initView(Context context)
	{
		inflate(context, R.layout.fragment_special_card, this);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// Inflating here, after the XML children are finished, puts the layout's pager and
		// indicator in place before the findViewById lookups below.
		initView(getContext());
		
		pageIndicator = findViewById(R.id.page_indicator);
		pageIndicator.setRadius(2);
		pager = findViewById(R.id.pager);
		adapter = new CardPagerAdapter();
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				if(!startedScroll)
				{
					// Any scroll, by the user or by moveToNextCard itself, resets the idle clock,
					// so the timer waits at least 4000 after movement before advancing again.
					lastTouchTS = Dates.getTimeNow();
				}
			}

			@Override
			public void onPageSelected(int position)
			{
				// Keeps the dot indicator on the same page as the pager.
				pageIndicator.setSelection(position);
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
				if(startedScroll && state == ViewPager.SCROLL_STATE_IDLE)
				{
					startedScroll = false;
				}
			}
		});
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		IntentFilter oFilter = new IntentFilter();
		oFilter.addAction(Intents.SHOW_RATE);
		oFilter.addAction(Intents.SHOW_OFFLINE_OFFER);
		oFilter.addAction(Intents.SHOW_OFFLINE_EXPIRED);
		oFilter.addAction(Intents.SHOW_OFFLINE_DOWNLOADING);

		oFilter.addAction(Intents.HIDE_RATE);
		oFilter.addAction(Intents.HIDE_OFFLINE_OFFER);
		oFilter.addAction(Intents.HIDE_OFFLINE_EXPIRED);
		oFilter.addAction(Intents.HIDE_OFFLINE_DOWNLOADING);

		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Offline cards are tagged with the show action plus "_" plus the region_id extra,
				// e.g. SHOW_OFFLINE_OFFER + "_" + 42, so each action and region pair holds at most
				// one card.
				switch(intent.getAction())
				{
					case Intents.SHOW_RATE:
						addSubView(new RateOfferer(getContext()), "rate");
						break;
					case Intents.HIDE_RATE:
						removeSubView(RateOfferer.class, "rate");
						break;

					case Intents.SHOW_OFFLINE_OFFER:
					case Intents.SHOW_OFFLINE_EXPIRED:
						Region region = null;
						try
						{
							// Malformed region JSON is printed and leaves region null, so the
							// intent adds no card.
							region = new Region(new JSONObject(intent.getStringExtra("region")));
						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}
						if(region != null)
						{
							OfflineOfferer of = new OfflineOfferer(getContext());
							if(intent.getAction().equals(Intents.SHOW_OFFLINE_OFFER))
							{
								of.setOfferRegionInfo(region);
							}
							else
							{
								of.setExpiredRegionInfo(region);
							}
							addSubView(of, intent.getAction() + "_" + intent.getStringExtra("region_id"));
						}
						break;
					case Intents.HIDE_OFFLINE_OFFER:
					case Intents.HIDE_OFFLINE_EXPIRED:
						// Each hide action looks up the key its show action was added with.
						removeSubView(OfflineOfferer.class, (Intents.HIDE_OFFLINE_EXPIRED.equals(intent.getAction()) ? Intents.SHOW_OFFLINE_EXPIRED : Intents.SHOW_OFFLINE_OFFER) + "_" + intent.getStringExtra("region_id"));
						break;

					case Intents.SHOW_OFFLINE_DOWNLOADING:
						region = null;
						try
						{
							region = new Region(new JSONObject(intent.getStringExtra("region")));
						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}
						if(region != null)
						{
							final RegionLoading rl = new RegionLoading(getContext());
							rl.setRegionInfo(region);
							// The two posts run in order on the UI thread, so the region's offer
							// card is removed before its download card is added at position 0.
							post(() -> removeSubView(OfflineOfferer.class, Intents.SHOW_OFFLINE_OFFER + "_" + intent.getStringExtra("region_id")));
							post(() -> addSubView(rl, intent.getAction() + "_" + intent.getStringExtra("region_id")));
						}
						break;
					case Intents.HIDE_OFFLINE_DOWNLOADING:
						final boolean delayed = intent.getBooleanExtra("delayed", false);
						// The delayed extra keeps a finished download card on screen for 3000 ms
						// instead of 200 ms before it is removed.
						postDelayed(() -> removeSubView(RegionLoading.class, Intents.SHOW_OFFLINE_DOWNLOADING + "_" + intent.getStringExtra("region_id")), delayed ? 3000L : 200L);
						break;
				}
			}
		};

		LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, oFilter);

		// Rotation starts only when there is another card to move to; addSubView starts the timer
		// later once a second card arrives.
		if(adapter.getCount() > 1)
			startTimer();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Stopping the timer before super runs, while getHandler() still returns the attached
		// handler, lets the pending tick be cancelled.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
		stopTimer();
		super.onDetachedFromWindow();
	}

	// Rotates the cards and hides the view while there is no network
	private Runnable timer = () -> 
	{
		// Each tick does one of three things: it advances a card (network up, view shown, over
		// 4000 since the last scroll), it hides the view once the network drops, or it shows the
		// view again when the network returns. It then reschedules itself.
		if(!hidden)
		{
			if(ConnectionUnit.isNetworkConnected())
			{
				if(!startedScroll && lastTouchTS < Dates.getTimeNow() - 4000L)
				{
					moveToNextCard();
				}
			}
			else
			{
				hidden = true;
				ViewUtils.hideView(SpecialCard.this, 2000L);
				WifiApplication.sendLocalBroadcast(Intents.SPECIALCARD_HIDDEN);
			}
		}
		else if(ConnectionUnit.isNetworkConnected())
		{
			hidden = false;
			// With no cards left, the view stays hidden even after the network returns; the next
			// addSubView brings it back.
			if(adapter.getCount()>0)
			{
				ViewUtils.showView(SpecialCard.this, 2000L);
				WifiApplication.sendLocalBroadcast(Intents.SPECIALCARD_SHOWN);
			}
		}
		startTimer();
	};

	private void startTimer()
	{
		// Removing any pending tick first leaves at most one timer callback queued, so repeated
		// calls do not speed up the rotation.
		stopTimer();
		// getHandler() returns a handler only while the view is attached, so this relies on being
		// called from an attached view.
		getHandler().postDelayed(timer, 3000L);
	}

	private void stopTimer()
	{
		getHandler().removeCallbacks(timer);
	}

	private void moveToNextCard()
	{
		int nToSet = pager.getCurrentItem() + 1;
		// Wraps around: on the last of three pages the index becomes 3, which is reset to 0.
		if(nToSet >= adapter.getCount())
		{
			nToSet =  0;
		}
		pager.setCurrentItem(nToSet, true);
	}

	private void addSubView(View view, String sId)
	{
		final Class oClass = view.getClass();
		// A card of the same class and tag already in the list makes this a no-op, so repeated
		// SHOW broadcasts add nothing.
		for(int i = 0; i < adapter.views.size(); i++)
		{
			View oThisView = adapter.views.get(i);

			if(oClass.isInstance(oThisView) && TextUtils.equals(sId, (String) oThisView.getTag()))
			{
				return;
			}
		}
		// RateOfferer goes last, RegionLoading first, and other cards just after any leading
		// loading cards; for example, [Loading, Offer, Rate] puts a new offer at index 1, while a
		// list of only loading cards leaves nPos at 0.
		int nPos = 0;
		if(view instanceof RateOfferer)
		{
			nPos = adapter.getCount();
		}
		else if(!(view instanceof RegionLoading))
		{
			// place before the first card that is not a loading one
			for(int i = 0; i < adapter.getCount(); i++)
			{
				if(!(adapter.views.get(i) instanceof RegionLoading))
				{
					nPos = i;
					break;
				}
			}
		}
		adapter.views.add(nPos, view);
		// The tag is the key that later addSubView and removeSubView calls compare against.
		view.setTag(sId);
		adapter.notifyDataSetChanged();

		// The first card bounces the view in from alpha 0; the -30 shift here and the +30 in
		// removeSubView cancel out across a show and hide pair.
		if(adapter.getCount() == 1 && ConnectionUnit.isNetworkConnected())
		{
			float fStep = -30;

			animate().setDuration(1000).alpha(1).setInterpolator(new BounceInterpolator()).translationYBy(fStep).withStartAction(() -> 
			{
				setAlpha(0);
				setVisibility(VISIBLE);
				setEnabled(true);
			}).start();
			WifiApplication.sendLocalBroadcast(Intents.SPECIALCARD_SHOWN);
		}
		else if(view instanceof RegionLoading)
		{
			// The loading card was inserted at index 0, so the pager jumps there and rotation is
			// stopped so it stays visible.
			postDelayed(() -> pager.setCurrentItem(0, true), 300);
			stopTimer();
		}
		else if(adapter.getCount() > 1 && !(this.adapter.views.get(0) instanceof RegionLoading))
		{
			// Rotation resumes only with two or more cards and no loading card at the front.
			startTimer();
		}
	}

	private void removeSubView(Class oClass, String sId)
	{
		// Only the first card matching both class and tag is removed.
		for(int i = 0; i < adapter.views.size(); i++)
		{
			View oThisView = adapter.views.get(i);

			if(oClass.isInstance(oThisView) && TextUtils.equals(sId, (String) oThisView.getTag()))
			{
				adapter.views.remove(oThisView);
				// Together with getItemPosition returning POSITION_NONE, this makes ViewPager
				// rebuild every page, so the removed view leaves the pager.
				adapter.refreshForced();
				break;
			}
		}

		if(adapter.getCount() == 0 && ConnectionUnit.isNetworkConnected())
		{
			// The view fades and slides down 30, then becomes GONE with alpha restored to 1.
			animate().setDuration(1000).alpha(0).translationYBy(30).withStartAction(() ->
			{
				setEnabled(false);
			}).withEndAction(() ->
			{
				setAlpha(1);
				setVisibility(GONE);
			}).start();
			WifiApplication.sendLocalBroadcast(Intents.SPECIALCARD_HIDDEN);
		}
		else if(adapter.getCount() > 1 && !(adapter.views.get(0) instanceof RegionLoading) && getHandler() != null)
		{
			// getHandler() is null once the view is detached, which is why this path checks it
			// before restarting the timer.
			startTimer();
		}
	}

	/**
	 * Pages are the card views themselves: each item object returned to ViewPager is the view,
	 * matched by identity.
	 */
	private static class CardPagerAdapter extends PagerAdapter
	{
		ArrayList<View> views = new ArrayList<>();
		private boolean refresh = false;
		
		@Override
		public int getCount()
		{
			return views.size();
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position)
		{
			View view = views.get(position);
			// Card views are reused objects that may already sit in the pager, and adding a view
			// that already has a parent throws, so the view is added only when it has none.
			if(view.getParent() == null){
				collection.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
		    collection.removeView((View) view);
		}

		public void refreshForced()
		{
			refresh  = true;
			notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(final Object object)
		{
			// Returning POSITION_NONE for every item makes each notifyDataSetChanged rebuild all
			// pages, because inserting cards at the front shifts every position.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
