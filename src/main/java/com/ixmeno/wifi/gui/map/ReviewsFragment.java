/*
 * Shows the reviews for one point: a header with the point's details and a static map, a scrolling
 * review list whose header collapses as it scrolls, and a floating button that opens the review
 * editor. The point comes in as a JSON string through the arguments, through setCurrentPoint, or
 * is already held when the view is rebuilt. Each of these paths ends in initByPoint, which clears
 * the list, loads cached reviews on the host activity's executor and posts them back to the UI
 * thread. Server reviews arrive separately through the ReviewManager listener. A rate dialog may
 * be offered on resume once a review has been sent.
 */
package com.ixmeno.wifi.gui.map;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.files.Image;
import com.ixmeno.lib.gui.IxmenoPointImageView;
import com.ixmeno.lib.gui.IxmenoRatingBarView;
import com.ixmeno.lib.gui.common.GrandGoogleAnalyticsFragment;
import com.ixmeno.lib.gui.common.IExecutorActivity;
import com.ixmeno.lib.gui.utils.MapBitmapFactory;
import com.ixmeno.lib.gui.utils.ReviewsListAdapter;
import com.ixmeno.lib.utils.DelayedStarter;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.items.NetworkVisUtils;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.items.Review;
import com.ixmeno.lib.wifi.utils.ReviewManager;
import com.ixmeno.wifi.gui.material.AlphaForegroundColorSpan;
import com.ixmeno.wifi.gui.material.ProgressWheel;
import com.ixmeno.wifi.gui.material.fab.FloatingActionButton;
import com.ixmeno.wifi.gui.material.materialdialogs.CreateRateDialog;
import com.ixmeno.wifi_new.R;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewsFragment extends GrandGoogleAnalyticsFragment {
	/**
	 * Argument key under which newInstance stores the point's JSON text, read back in
	 * onViewCreated.
	 */
	private static final String KEY_CURRENT_POINT = "current_pooint";
	private ProgressWheel oProgressWheel;
	private TextView headerSSIDTextView;
	private TextView headerAddressTextView;
	private IxmenoRatingBarView headerRatingBar;
	private ImageView headerPoint;
	private ReviewsListAdapter oAdapter;

	private View.OnClickListener onCreateNewClickListener;
	private View.OnLongClickListener onLongClickListener;

	private Point oCurrentPoint;

	private ListView oReviewsListView;

	private ImageView oBackButton;

	private ImageLoader oImageLoader;

	private ReviewManager oReviewManager;
	private TextView headerTypeTextView;
	private IxmenoPointImageView headerImageView;
	private ImageView staticMapImageView;
	private RelativeLayout mFakeActionBarView;
	private TextView mFakeActionBarTextView;
	private LinearLayout mHeader;
	/**
	 * Header sizes in pixels, computed in onCreateView and used by the scroll listener to move the
	 * header and the button.
	 */
	private int mHeaderHeight;
	private int mMinHeaderTranslation;
	private int staticMapWidth;
	private int staticMapHeight;

	private AlphaForegroundColorSpan mAlphaForegroundColorSpan;
	private SpannableString mSpannableString;
	private int mActionBarTitleColor;
	private TypedValue mTypedValue = new TypedValue();
	private int mActionBarHeight;
	private FloatingActionButton oFabWrite;
	private int mFloatingActionButtonTranslation;
	private DelayedStarter dStarter;
	private View mFakeHeader;
	/**
	 * Counts initByPoint calls, so a cache load can tell whether a newer reload has started since
	 * it began.
	 */
	private int nReloadCount;

	private ReviewManager.OnGetReviewsListener oGetReviewsListener = new ReviewManager.OnGetReviewsListener() {

		@Override
		public void onGetReviews(Point.NetID oNetId, Review[] aReviews) {

			// Results are applied only when their network id equals the current point's id, so a
			// reply for a previously shown point is ignored.
			if ((oNetId != null) && (oCurrentPoint != null) && oNetId.equals(oCurrentPoint.oID)) {
				Log.i("got reviews from server: "+aReviews.length+". adding to UI.");

				addReviews(aReviews);
			}
		}
	};

	private View.OnClickListener onPictureClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The clicked view's tag must hold the image string; it is opened at the big size in
			// an ImageFragment dialog.
			ImageFragment oImFrag = ImageFragment.newInstance(new Image((String) v.getTag(), Image.EImageSize.IS_BIG));

			oImFrag.show(getFragmentManager(), "image");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		oImageLoader = ImageLoader.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("ST: creating view for reviews fragment. savedInstanceState="+savedInstanceState);

		dStarter = new DelayedStarter(getActivity(), "time_to_rate");

		View v = inflater.inflate(R.layout.fragment_reviews, container, false);

		mHeader = (LinearLayout)v.findViewById(R.id.header);
		headerImageView = (IxmenoPointImageView)v.findViewById(R.id.im_photo);
		headerSSIDTextView = (TextView)v.findViewById(R.id.tv_reviews_ssid);
		headerAddressTextView = (TextView)v.findViewById(R.id.tv_reviews_address);
		headerRatingBar = (IxmenoRatingBarView)v.findViewById(R.id.rb_reviews_level);
		headerPoint = (ImageView)v.findViewById(R.id.im_level_point);
		headerTypeTextView = (TextView)v.findViewById(R.id.tv_reviews_type);

		oFabWrite = (FloatingActionButton) v.findViewById(R.id.fab_write);
		oFabWrite.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	Intent intent = new Intent(getActivity(), MyReviewActivity.class);
				// The point is passed as its toString text under the "current_point" extra.
				intent.putExtra("current_point", oCurrentPoint.toString());
	        	startActivity(intent);
	        }
	    });

		mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.reviews_header_size);
		// Integer division runs first, so a 360 px header gives 360/9*4 = 160 and a limit of -160.
		// The header can rise by at most 4/9 of its height.
		mMinHeaderTranslation = - mHeaderHeight / 9 * 4;
		// The button starts just below the collapsible part of the header plus its shadow, for
		// example 160 plus the shadow size.
		mFloatingActionButtonTranslation = getResources().getDimensionPixelSize(R.dimen.reviews_header_size) / 9 * 4 + getResources().getDimensionPixelSize(R.dimen.fab_shadow_size);

		mFakeActionBarTextView =  (TextView) v.findViewById(R.id.tv_fakeactionbar_title);
		mFakeActionBarView = (RelativeLayout) v.findViewById(R.id.rl_fakeactionbar_myreview);
		// Both fake action bar views start invisible; the scroll listener fades them in.
		ViewHelper.setAlpha(mFakeActionBarTextView, 0);
		ViewHelper.setAlpha(mFakeActionBarView, 0);
	
		mActionBarTitleColor = getActivity().getResources().getColor(R.color.color_accent);
		mAlphaForegroundColorSpan = new AlphaForegroundColorSpan(mActionBarTitleColor);
		mSpannableString = new SpannableString("");

		staticMapImageView = (ImageView)v.findViewById(R.id.iv_staticmap_reviews);
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Display.getSize exists from API level 13, so older devices fall back to the deprecated
		// getWidth.
		if (Build.VERSION.SDK_INT >= 13)	
		{
			 android.graphics.Point size = new android.graphics.Point();
			 display.getSize(size);
			 staticMapWidth = size.x;
		}
		else
		{
			 staticMapWidth = display.getWidth();
		}
		
		// The map takes the remaining 5/9 of the header, so 360 px gives 200.
		staticMapHeight =  getResources().getDimensionPixelSize(R.dimen.reviews_header_size) / 9 * 5;
		// Width is capped at 640 and the height is scaled to keep the aspect ratio. For example,
		// 1080 by 200 becomes 640 by 200*640/1080 = 118.
		if (staticMapWidth > 640)
		{
			staticMapHeight = staticMapHeight * 640 / staticMapWidth;
			staticMapWidth = 640;			
		}

		return v;
	}

	@Override
	public void onViewCreated(View oView, Bundle oState) {
        Log.d("ST: view created. initiating reviews fragment. savedInstanceState="+oState);
		super.onViewCreated(oView, oState);

		// A new ReviewManager is created for each view and linked to the listener, so server
		// results reach addReviews.
		oReviewManager = new ReviewManager(getActivity());
		oReviewManager.setOnGetReviewsListener(oGetReviewsListener);

		final View oFragView = getView();

		// The progress wheel is looked up in the activity's layout, not in this fragment's view.
		oProgressWheel = (ProgressWheel)getActivity().findViewById(R.id.progress_wheel_reviews);

		oBackButton = (ImageView)oFragView.findViewById(R.id.iv_back_reviews);
		oBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				getActivity().onBackPressed();
			}
		});

		oReviewsListView = (ListView)oFragView.findViewById(R.id.reviews_list);

		oReviewsListView.setEmptyView(oFragView.findViewById(R.id.reviews_list_empty));

		oReviewsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				int scrollY = getScrollY();
				//sticky actionbar
				ViewHelper.setTranslationY(mHeader, Math.max(-scrollY, mMinHeaderTranslation));

				// The button moves up with the scroll but stops at the action bar height plus a
				// small padding.
				ViewHelper.setTranslationY(oFabWrite, Math.max(-scrollY + mFloatingActionButtonTranslation, getActionBarHeight() + getResources().getDimensionPixelSize(R.dimen.padding_small)));
				// Ratio is 0 with the header at rest and 1 when it is fully collapsed, for example
				// -80/-160 = 0.5.
				final float ratio = clamp(ViewHelper.getTranslationY(mHeader) / mMinHeaderTranslation, 0.0f, 1.0f);
				// 5*ratio-4 keeps the alpha at 0 until the ratio reaches 0.8, then raises it to 1
				// at a ratio of 1. A ratio of 0.9 gives 0.5.
				ViewHelper.setAlpha(mFakeActionBarTextView, clamp(5.0F * ratio - 4.0F, 0.0F, 1.0F));
				ViewHelper.setAlpha(mFakeActionBarView, clamp(5.0F * ratio - 4.0F, 0.0F, 1.0F));
				setTitleAlpha(clamp(5.0F * ratio - 4.0F, 0.0F, 1.0F));
			}
		});

		// The view is inflated with the list as parent but not attached, then added as a list
		// header. getScrollY counts its height once it has scrolled past.
		mFakeHeader = getLayoutInflater(oState).inflate(R.layout.fake_header_reviews, oReviewsListView, false);

		oReviewsListView.addHeaderView(mFakeHeader);

		// Restoring first means the adapter rebuilt from saved state is kept by the null check
		// below.
		if (oState != null)
		{
			setState(oState);
		}

		if (oAdapter==null)
		{
			oAdapter = new ReviewsListAdapter(getActivity(), onPictureClickListener, onLongClickListener);
		}

		oReviewsListView.setAdapter(oAdapter);
		
		oFragView.findViewById(R.id.tv_create_review).setOnClickListener(onCreateNewClickListener);
		
        // initByPoint clears the adapter, so items restored above are replaced by a fresh load
        // whenever a point is already held.
        if (oCurrentPoint != null)
        {
			initByPoint();
        }

		ViewHelper.setTranslationY(oFabWrite, mFloatingActionButtonTranslation);		

		// Malformed JSON in the arguments is only printed, and the previously held point stays. A
		// second initByPoint here bumps the reload counter, so only its cache result is applied.
		try {
			if ((getArguments() != null)) {
				String point = getArguments().getString(KEY_CURRENT_POINT);
				if ((point != null) && !TextUtils.isEmpty(point)) {
					oCurrentPoint = new Point(new JSONObject(point));
					initByPoint();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

        // Reviews are reloaded on every resume.
        if (oCurrentPoint != null)
        {
            initByPoint();
        }

		// The dialog is offered only after a review was sent, while neither shown flag is set, and
		// once the DelayedStarter reports the action time. bRateShown is set before showing, so
		// later resumes skip it.
		if (MyReviewFragment.IS_REVIEW_SENT && !SettingsCommon.bRateShown && !SettingsCommon.bTempRateShown)
		{
			if (dStarter.isActionTime(new Date().getTime()))
			{
				SettingsCommon.bRateShown = true;
				showRateDialog();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

    private void setState(Bundle oState) {
		if (oState.containsKey("revs_adapter")) {
			// The adapter is rebuilt from the saved "revs_adapter" bundle, and the list returns to
			// the saved first position and top offset.
			oAdapter = new ReviewsListAdapter(getActivity().getApplicationContext(), onPictureClickListener, onLongClickListener, oState.getBundle("revs_adapter"));
			oReviewsListView.setAdapter(oAdapter);
			oReviewsListView.setSelectionFromTop(oState.getInt("revs_list.position"), oState.getInt("revs_list.top"));

			oAdapter.notifyDataSetChanged();
		}
	}

    @Override
	public void onSaveInstanceState(Bundle oState) {
		// These keys are the ones setState reads. The top offset is 0 when the list has no
		// children.
		oState.putBundle("revs_adapter", oAdapter.getState());
		oState.putInt("revs_list.position", oReviewsListView.getFirstVisiblePosition());
		
		View firstVisibleView = oReviewsListView.getChildAt(0);
		oState.putInt("revs_list.top", (firstVisibleView != null ? firstVisibleView.getTop() : 0));
		
		super.onSaveInstanceState(oState);
	}

	/**
	 * Sets a point to show reviews for.
	 * @param oPoint
	 */
	public void setCurrentPoint(Point oPoint)
	{
		oCurrentPoint=oPoint;

		// When the fragment is not visible, loading waits for show() or onResume, which both call
		// initByPoint.
		if (isVisible())
		{
			initByPoint();
		}
	}

	/** Initiates the fragment by a point */
	private void initByPoint()
	{
		Log.d("initiating by point "+oCurrentPoint);

		// The list is cleared even when no point is set.
		oAdapter.clear();
		final int nReload = ++nReloadCount;

		if (oCurrentPoint != null)
		{
			// The wheel is hidden only when the latest cache result is applied or when server
			// reviews are added.
			showProgressBar();

			//reload from cache
			((IExecutorActivity)getActivity()).execute(new Runnable() {

				@Override
				public void run() {
					// This runs off the UI thread; the result is posted through the list view
					// because the adapter is changed on the UI thread.
					final Review[] aReviews = oReviewManager.getReviews(oCurrentPoint, false, (IExecutorActivity)getActivity());
					Log.i("got reviews from cache: "+aReviews.length+". adding to UI.");

					oReviewsListView.post(new Runnable() {

						@Override
						public void run() {
							// Results of an earlier reload are dropped once a newer one has cleared the list.
							if (nReload == nReloadCount) {
								oAdapter.addItems(aReviews);
								oAdapter.notifyDataSetChanged();
								hideProgressBar();
							}
						}
					});
				}
			});

			//show point info
			fillHeader(oCurrentPoint);

			Log.d("DRAWMAP LOADER " + staticMapHeight + " " + staticMapWidth);

			// The map is requested only after the image loader is initialized. The URL centres on
			// the point with one red marker, at zoom 18 and at the size computed in onCreateView.
			if (oImageLoader.isInited())
			{
				String url = "http://maps.google.com/maps/api/staticmap?center="+oCurrentPoint.getPosition().latitude
						+ ","+oCurrentPoint.getPosition().longitude+"&zoom=18&size=" + staticMapWidth + "x" + staticMapHeight
						+ "&sensor=false&markers=color:red|" +oCurrentPoint.getPosition().latitude+","+oCurrentPoint.getPosition().longitude;

				oImageLoader.displayImage(url, staticMapImageView);
			}
		}
	}

	private void fillHeader(Point oCurrentPoint)
	{
		headerImageView.initByPoint(oCurrentPoint);
		headerSSIDTextView.setText(oCurrentPoint.getName());
		headerAddressTextView.setText(oCurrentPoint.sAddress);
		headerRatingBar.setRate(oCurrentPoint.oProfile.nWifiRate);
		headerPoint.setImageBitmap(MapBitmapFactory.getInstance(getResources()).getNetworkImage(oCurrentPoint.oProfile.eSpotType, oCurrentPoint.nType, false));
		headerTypeTextView.setText(NetworkVisUtils.getDescriptionRes(oCurrentPoint));

		// This title text is what setTitleAlpha recolours while scrolling.
		mSpannableString = new SpannableString(oCurrentPoint.getName());

		// point type decides the colour of the type label
		switch (oCurrentPoint.nType) {
		case 2:
			headerTypeTextView.setTextColor(getResources().getColor(R.color.color_point_green));
			break;
		case 3:
			headerTypeTextView.setTextColor(getResources().getColor(R.color.color_point_orange));
			break;
		// Any type other than 2 or 3 gets the gray label.
		default:
			headerTypeTextView.setTextColor(getResources().getColor(R.color.color_point_gray));
			break;
		}
	}

	private void hideProgressBar() {
		oProgressWheel.setVisibility(View.GONE);
	}

	private void showProgressBar() {
		oProgressWheel.setVisibility(View.VISIBLE);
	}

	/** Determines if a list already contains an element  */
	@SuppressWarnings("unused")
	private boolean contains(Review review, List<Review> list) {
		// Linear scan comparing getInfo values with equals; an empty list gives false.
		boolean result = false;

		for (Review rev : list) {
			if (review.getInfo().equals(rev.getInfo())) {
				result = true;
				break;
			}
		}

		return result;
	}

	/** Shows the fragment. */
	public void show() {
		getFragmentManager().beginTransaction().show(this).commit();
		initByPoint();
	}

	/** Hides the fragment. */
	public void hide() {
		getFragmentManager().beginTransaction().hide(this).commit();
	}

	/**
	 * Add reviews to list.
	 * @param aReviews is array of Reviews.
	 */
	protected void addReviews(final Review[] aReviews) {

		// Posting to the list view keeps adapter changes on the UI thread; this is also called
		// from the server reviews listener.
		oReviewsListView.post(new Runnable() {

			@Override
			public void run() {
				oAdapter.addItems(aReviews);
				oAdapter.notifyDataSetChanged();

				// runOnUiThread runs the Runnable at once when called on the UI thread, as it is
				// inside this posted Runnable.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						hideProgressBar();
					}
				});
			}
		});
	}

	public int getScrollY() {
		// The offset is estimated from the first visible child alone: its hidden top part, plus
		// its height times its position, plus the fake header height once position is 1 or more.
		View c = oReviewsListView.getChildAt(0);
		if (c == null) {
			return 0;
		}

		int firstVisiblePosition = oReviewsListView.getFirstVisiblePosition();
		int top = c.getTop();

		int headerHeight = 0;
		if (firstVisiblePosition >= 1) {
			headerHeight = mFakeHeader.getHeight();
		}

		// Position 0 with top -50 gives 50. Position 3, top -20, row height 100 and a 400 px
		// header give 20+300+400 = 720.
		return -top + firstVisiblePosition * c.getHeight() + headerHeight;
	}

	public static float clamp(float value, float max, float min) {
		// Limits value to the range from the second argument to the third; clamp(1.3, 0, 1) gives
		// min(1.3, 1) = 1, then max(1, 0) = 1.
		return Math.max(Math.min(value, min), max);
	}

	private void setTitleAlpha(float alpha) {
		mAlphaForegroundColorSpan.setAlpha(alpha);
		// The same span object is reused, and only its alpha changes between calls.
		mSpannableString.setSpan(mAlphaForegroundColorSpan, 0, mSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mFakeActionBarTextView.setText(mSpannableString);
	}

	public int getActionBarHeight() {
		// Zero means not yet resolved; the theme's actionBarSize is converted to pixels once and
		// cached.
		if (mActionBarHeight != 0) {
			return mActionBarHeight;
		}
		getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, mTypedValue, true);
		mActionBarHeight = TypedValue.complexToDimensionPixelSize(mTypedValue.data, getResources().getDisplayMetrics());
		return mActionBarHeight;
	}

	public static ReviewsFragment newInstance(Point oCurrentPoint) {
		ReviewsFragment fragment = new ReviewsFragment();

		Bundle args = new Bundle();
		// onViewCreated parses this text with JSONObject, so the point's toString must yield JSON.
		args.putString(KEY_CURRENT_POINT, oCurrentPoint.toString());
		fragment.setArguments(args);
		return fragment;

	}

	private void showRateDialog()
	{
		CreateRateDialog dialog = new CreateRateDialog();
		dialog.setClickListener(new CreateRateDialog.RateDialogListener() {

			@Override
			public void onRateClick() {

				// The flag is stored in the "rate_pref" preferences under "time_to_rate", the same
				// name given to the DelayedStarter.
				SettingsCommon.bRateShown = true;

				SharedPreferences sPref = getActivity().getSharedPreferences("rate_pref", Context.MODE_PRIVATE);
				SharedPreferences.Editor sPrefEdt = sPref.edit();
				sPrefEdt.putBoolean("time_to_rate", SettingsCommon.bRateShown);
				sPrefEdt.commit();
			}

			@Override
			public void onCancelClick() {
				// Cancelling only sets the in-memory flag, which blocks the onResume check while
				// it stays true.
				SettingsCommon.bTempRateShown = true;
			}
		});
		dialog.show(getActivity().getSupportFragmentManager(), "rate_me");
	}
}
