/*
 * Shows one Wi-Fi point in detail: a collapsing header with a map marker, name, address, access
 * type, password and last connection time, above a list of reviews that can have a speed history
 * row on top. onViewCreated binds the views and decides whether ads are shown. Each onResume reads
 * the point from the arguments once, and initData builds the adapter and ReviewManager on first
 * use, then starts initByPoint. initByPoint fetches reviews and the network record on an
 * ExchangeCommander worker while fillHeader fills the header on the UI thread, and those worker
 * results reach views through runOnUiThread. ReviewsAdapter keeps reviews unique by key, and its
 * holders report photo taps to onItemImageClick, which opens an ImageFragment.
 */
package com.ixmeno.wifimapandreviews.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.ixmeno.lib.exchange.SettingsCommon;
import com.ixmeno.lib.exchange.common.CompatUtils;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Imaginerium;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.files.Image;
import com.ixmeno.lib.exchange.gui.PausableFragment;
import com.ixmeno.lib.exchange.gui.ViewUtils;
import com.ixmeno.lib.exchange.loyalty.LoyaltyManager;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.manage.AddressManager;
import com.ixmeno.wifimapandreviews.manage.NetworkManager;
import com.ixmeno.wifimapandreviews.manage.ReviewManager;
import com.ixmeno.wifimapandreviews.model.Network;
import com.ixmeno.wifimapandreviews.model.Point;
import com.ixmeno.wifimapandreviews.model.Review;
import com.ixmeno.wifimapandreviews.ui.maps.SimpleMapHolderFragment;
import com.ixmeno.wifimapandreviews.ui.views.SpeedViewList;
import com.ixmeno.wifimapandreviews.utils.SettingsWifi;
import com.ixmeno.wifimapandreviews.utils.Utils;
import com.ixmeno.wifimapandreviews.utils.ui.MapBitmapFactory;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Фрагмент с информацией о точке: список отзывов, инфо о сети, детальная инфо о доступности и типе сети
 */
public class ReviewsFragment extends PausableFragment implements AddressManager.OnPointAddressListener, ReviewsClickListener, SpeedClickListener {

	private static final boolean DEBUG = false;

	private View framePass;
	private View frameTvPass;
	private View btnPass;

	private View oPbWait;

	private RecyclerView oReviewsList;
	private ReviewsAdapter oAdapter;

	private ReviewManager oReviewManager;
	private Point oCurrentPoint;
	private Network oNetwork;


	/**
	 * Map zoom used when placing the marker; init replaces it with the "zoom" argument, which also
	 * defaults to 15.
	 */
	private float nZoom = 15f;

	private AdView adView;
	private View frameDetailContainer;
	private SimpleMapHolderFragment mapHolder;
	/**
	 * True when no-ads or a subscription was bought, or the loyalty manager reports VIP; it
	 * decides whether adView is removed or loaded.
	 */
	private boolean isVIP = false;
	private CollapsingToolbarLayout collapsingToolbarLayout;
	private TextView tvTitle;
	private TextView tvTitleSub;
	private TextView tvTitleSSID;
	private TextView tvTitleType;
	private ImageView imTitleType;
	private ImageView imLevel;
	private TextView tvPass;
	private TextView tvLastConnect;
	private AppBarLayout oAppBarLayout;
	private ImageButton btnBack;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_reviews, container, false);

		// The exit transition is set before the view is returned, so it is ready when another
		// fragment replaces this one, such as the ImageFragment opened from a photo tap.
		prepareTransitions();
		postponeEnterTransition();

		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Computed before initView, because initView either removes the ad block or attaches its
		// listener depending on this flag.
		isVIP = SettingsCommon.bNoAdvPurchased || SettingsCommon.bSubscrPurchased
				|| LoyaltyManager.getInstance(getContext()).isVIP();
		initView(view);
		// Runs after initView has set the toolbar as the support action bar and enabled
		// home-as-up, so the toolbar's navigation ImageButton exists by now and can be found.
		initActionBar(view);
	}

	private void initActionBar(@NonNull View view) {
		ViewGroup toolbar = view.findViewById(R.id.detail_toolbar);
		// Takes the first ImageButton child of the toolbar as the back button; if none is found,
		// btnBack stays null and the offset listener in initView skips tinting.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View child = toolbar.getChildAt(i);

			if (child instanceof ImageButton) {
				btnBack = (ImageButton) child;
				break;
			}
		}
		if (btnBack != null) {
			btnBack.setColorFilter(getResources().getColor(R.color.colorPrimary));
		}
	}

	private void prepareTransitions() {
		// Transitions come from the transition library, but the resource is only inflated and
		// applied on Lollipop and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Transition transition = TransitionInflater.from(getContext())
					.inflateTransition(R.transition.grid_exit_transition);
			setExitTransition(transition);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		init();
		initData();
	}

	private void init() {
		// The point is built from arguments only while oCurrentPoint is null, so later resumes
		// keep the same point and do not add the map marker again.
		if (getArguments() != null && oCurrentPoint == null) {
			oCurrentPoint = new Point(getArguments().getBundle("point"));
			nZoom = getArguments().getFloat("zoom", 15f);

			// mapHolder was looked up in initView during onViewCreated, which runs before
			// onResume. The float zoom is truncated to int, so 15.7 becomes 15.
			mapHolder.addMarkerAndMove(oCurrentPoint, (int) nZoom);
		}
	}

	private void initView(@NonNull View view) {
		adView = view.findViewById(R.id.ad_block);
		frameDetailContainer = view.findViewById(R.id.network_detail_container);
		// For VIP users the ad view is detached and nulled, and the detail container loses its
		// bottom margin; every later ad call checks adView for null.
		if (isVIP) {
			ViewGroup parent = (ViewGroup) adView.getParent();
			parent.removeView(adView);
			adView = null;
			CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) frameDetailContainer.getLayoutParams();
			lp.bottomMargin = 0;
		}
		else {
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// When an ad arrives, the detail container gets a 100 dp bottom margin so the
					// ad does not cover it, and the ad is brought in front of other children.
					CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) frameDetailContainer.getLayoutParams();
					lp.bottomMargin = Utils.dp2px(100);
					adView.setVisibility(View.VISIBLE);
					adView.bringToFront();

				}

				@Override
				public void onAdOpened() {

				}

				@Override
				public void onAdClosed() {

				}
			});
		}

		oAppBarLayout = view.findViewById(R.id.app_bar);
		CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) oAppBarLayout.getLayoutParams();
		AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
		// Refusing drags means the app bar can no longer be pulled open or shut by touching the
		// bar itself.
		behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
			@Override
			public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
				return false;
			}
		});
		layoutParams.setBehavior(behavior);
		collapsingToolbarLayout = view.findViewById(R.id.toolbar_layout);
		collapsingToolbarLayout.setTitleEnabled(true);
		oAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			// Tracks the last applied tint so the back button colour is set only when the state
			// changes, not on every offset callback.
			int state = 1;// 0 - свернуто,1 - развернуто
			int colorCollapsed = getResources().getColor(R.color.main_bg_white), colorExpanded = getResources().getColor(R.color.colorPrimary);
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				if (btnBack != null) {
					// verticalOffset is zero or negative. With a total scroll range of 400, an
					// offset of -250 gives 200 < 250, so the bar counts as collapsed. Returning to
					// -150 gives 200 > 150, so it counts as expanded again. At exactly -200 the
					// state stays as it was.
					if (state == 1 && appBarLayout.getTotalScrollRange() / 2 < -verticalOffset) {	//если был развернут
						state = 0;
						btnBack.setColorFilter(colorCollapsed);
					} else if (state == 0 && appBarLayout.getTotalScrollRange() / 2 > -verticalOffset) {	//если был свернут
						state = 1;
						btnBack.setColorFilter(colorExpanded);
					}
				}
			}
		});

		Toolbar toolbar = view.findViewById(R.id.detail_toolbar);
		((AppCompatActivity) getLifecycleActivity()).setSupportActionBar(toolbar);

		view.findViewById(R.id.btn_addreview).setOnClickListener((v) -> openAddReviewDialog());
		view.findViewById(R.id.btn_route).setOnClickListener((v) -> openRoute());

		final ActionBar actionBar = ((AppCompatActivity) getLifecycleActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
		}

		oReviewsList = view.findViewById(R.id.list);
		oReviewsList.setLayoutManager(new LinearLayoutManager(view.getContext()));

		// In non-OSM map modes the app bar gets its full height from resources; in OSM mode it
		// starts collapsed with animation.
		if (SettingsWifi.MapMode != SettingsWifi.EMapMode.M_OSM) {
			((CoordinatorLayout.LayoutParams) oAppBarLayout.getLayoutParams()).height = (int) getResources().getDimension(R.dimen.app_bar_height);
		} else {
			oAppBarLayout.setExpanded(false, true);
		}

		tvTitle = view.findViewById(R.id.tv_rev_title);
		tvTitleSub = view.findViewById(R.id.tv_rev_title_sub);
		tvTitleSSID = view.findViewById(R.id.tv_network_ssd);
		tvTitleType = view.findViewById(R.id.tv_network_type);
		imTitleType = view.findViewById(R.id.im_network_type);
		framePass = view.findViewById(R.id.frame_pass);
		frameTvPass = view.findViewById(R.id.frame_tv_pass);
		tvPass = view.findViewById(R.id.tv_pass);
		btnPass = view.findViewById(R.id.btn_show_pass);
		imLevel = view.findViewById(R.id.im_level);
		oPbWait = view.findViewById(R.id.pb_wait);

		// The password is hidden behind a button: tapping it swaps the button for the password
		// frame, with 500 passed to both ViewUtils calls.
		btnPass.setOnClickListener((v) -> {
			ViewUtils.showView(frameTvPass, 500);
			ViewUtils.hideView(btnPass, 500);
		});
		// Tapping the shown password copies it as plain text labelled "pass". The toast appears
		// only if the clipboard service was obtained.
		frameTvPass.setOnClickListener((v) -> {
			String clipText = tvPass.getText().toString();
			ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("pass", clipText);
			if (clipboard != null) {
				clipboard.setPrimaryClip(clip);
				Toast.makeText(getContext(), R.string.pass_copied, Toast.LENGTH_SHORT).show();
			}
		});
		tvLastConnect = view.findViewById(R.id.tv_last_connect);

		mapHolder = (SimpleMapHolderFragment) getChildFragmentManager().findFragmentById(R.id.map_holder);
	}

	private void openRoute() {
		// The query puts fY first and fX second, each made with String.valueOf and with any comma
		// replaced by a dot.
		Uri gmmIntentUri = Uri.parse("google.navigation:q="+String.valueOf(oCurrentPoint.fY).replace(",", ".")+","+String.valueOf(oCurrentPoint.fX).replace(",", "."));
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		// Limiting the intent to the Google Maps package means the start fails when that app is
		// missing; the exception is ignored, so the tap then does nothing.
		mapIntent.setPackage("com.google.android.apps.maps");
		try {
			startActivity(mapIntent);
		} catch (Exception e) {
		}
	}

	private void openAddReviewDialog() {
		Intent intent = new Intent(getLifecycleActivity(), SubActivity.class);
		intent.putExtra("act", "myreview");
		// The point goes to SubActivity as its state bundle under "point", with "act" set to
		// "myreview".
		intent.putExtra("point", oCurrentPoint.getState());
		startActivity(intent);
	}

	private void initData() {
		// The adapter and ReviewManager are built only on the first resume. Later resumes keep the
		// loaded list and query again only after a review was sent.
		if (oAdapter == null) {
			oAdapter = new ReviewsAdapter(ReviewsFragment.this, this);
			oReviewsList.setAdapter(oAdapter);

			oReviewManager = new ReviewManager(getLifecycleActivity());
			oReviewManager.setOnGetReviewsListener(oGetReviewsListener);

			initByPoint();
		} else if (MyReviewFragment.IS_REVIEW_SENT) {
			// back from writing a review: show the list with it
			MyReviewFragment.IS_REVIEW_SENT = false;
			initByPoint();
		}
	}

	/**
	 * Подготовка
	 */
	private void initByPoint() {
		// Clearing first removes old reviews and any empty placeholder before the new query fills
		// the list.
		if (oAdapter != null) {
			oAdapter.clear();
			if (oCurrentPoint != null) {
				// Stored before any binding so the speed row, if it appears later, knows whether
				// this point is the current connection.
				oAdapter.setIsCurrentConnection(oCurrentPoint.isCurrent());
				showProgressBar();
				ExchangeCommander.execute(() -> {
					//запросить отзывы с сервера
					addReviews(oReviewManager.getReviews(oCurrentPoint, false), true);
					showAd();
					// The network is looked up by SSID and BSSID on the worker thread. setNetwork
					// may insert the speed history row at position 0, so it runs on the UI thread.
					oNetwork = NetworkManager.getNetwork(oCurrentPoint.oID.sSSID, oCurrentPoint.oID.sBSSID);
					if (oNetwork != null) {
						runOnUiThread(()->{
							oAdapter.setNetwork(oNetwork);
							// A stored password shows the reveal button with the text still
							// hidden; without one, the whole password frame is hidden.
							if (!TextUtils.isEmpty(oNetwork.getPassword())) {
								btnPass.setVisibility(View.VISIBLE);
								frameTvPass.setVisibility(View.GONE);
								tvPass.setText(oNetwork.getPassword());
							} else {
								framePass.setVisibility(View.GONE);
							}
						});
					}
				});
				//заполнить шапку(кроме отзывов)
				fillHeader();
			} else {
				// Without a point no reviews are requested, but an ad is still loaded for non-VIP
				// users.
				showAd();
			}
		}
	}

	private void showAd() {
		if (!isVIP && adView != null) {
			runOnUiThread(() -> adView.loadAd(new AdRequest.Builder().build()));
		}
	}

	private void fillHeader() {
			tvTitle.setText(oCurrentPoint.getName());
			collapsingToolbarLayout.setTitle(oCurrentPoint.oID.sSSID);
			// Subtitle format is "(distance) address". While the point has no address, "..." is
			// shown and AddressManager is asked for it; onGotAddress later rewrites the subtitle.
			tvTitleSub.setText(String.format("(%s) %s", oCurrentPoint.sDist, TextUtils.isEmpty(oCurrentPoint.sAddress) ? "..." : oCurrentPoint.sAddress));
			if (TextUtils.isEmpty(oCurrentPoint.sAddress)) AddressManager.getAddress(oCurrentPoint, this);
			tvTitleSSID.setText(oCurrentPoint.oID.sSSID);

			MapBitmapFactory bmpFactory = MapBitmapFactory.getInstance(getResources());
			Bitmap bmpLevel = bmpFactory.getNetworkImage(oCurrentPoint, false);
			imLevel.setImageBitmap(bmpLevel);

		String sType;
		Drawable dType;
		int colorType;
		// nType 1 is checked before the access type, so such a point is always labelled shared,
		// whatever eAccessType holds. colorType is computed but only the text and drawable are
		// applied.
		if (oCurrentPoint.nType == 1) {
			sType = getResources().getString(R.string.netsubtype_shared);
			dType = CompatUtils.getDrawable(R.drawable.ic_open_lock_12);
			colorType = CompatUtils.getColor(R.color.wifi_network_type_open_color);
		} else if (oCurrentPoint.eAccessType == Point.EPointAccessType.AT_PAY) {
			sType = getResources().getString(R.string.netsubtype_paid);
			dType = CompatUtils.getDrawable(R.drawable.access_pay);
			colorType = CompatUtils.getColor(R.color.wifi_network_type_locked_color);
		} else if (oCurrentPoint.eAccessType == Point.EPointAccessType.AT_TRIAL) {
			sType = getResources().getString(R.string.netsubtype_trial);
			dType = CompatUtils.getDrawable(R.drawable.access_trial);
			colorType = CompatUtils.getColor(R.color.wifi_network_type_open_color);
		} else if (oCurrentPoint.eAccessType == Point.EPointAccessType.AT_SHAREWARE) {
			sType = getResources().getString(R.string.netsubtype_coffee);
			dType = CompatUtils.getDrawable(R.drawable.access_shareware);
			colorType = CompatUtils.getColor(R.color.wifi_network_type_open_color);
		} else {
			sType = getResources().getString(R.string.nettype_opened);
			dType = CompatUtils.getDrawable(R.drawable.ic_open_lock_12);
			colorType = CompatUtils.getColor(R.color.wifi_network_type_open_color);
		}
		imTitleType.setImageDrawable(dType);
		tvTitleType.setText(sType);

		// For nType 1 the password text shows a wait message until initByPoint's worker replaces
		// it with a stored password. Any other type hides both the button and the password frame.
		if (oCurrentPoint.nType == 1) {
			tvPass.setText(R.string.warning_wait);
		}
		else {
			btnPass.setVisibility(View.GONE);
			frameTvPass.setVisibility(View.GONE);
		}
		long lastTimeConnected = oCurrentPoint.getLastTimeConnected();
		if (lastTimeConnected > 0) {
			// The threshold is 45 days in milliseconds, 1000*60*60*24*45 = 3,888,000,000. This is
			// above the int maximum, hence the long literal 1000l. Older connections are shown as
			// a %tD date (month/day/year), newer ones as elapsed time. Math.abs also covers
			// timestamps ahead of now.
			String sTime = (Math.abs(Dates.getTimeNow() - lastTimeConnected) > 1000l * 60 * 60 * 24 * 45) ?
					String.format(Locale.getDefault(), "%tD", lastTimeConnected) : Dates.getElapsedTime(getContext(),
					Dates.getTimeNow(), lastTimeConnected);
			tvLastConnect.setText(String.format("%s: %s", getString(R.string.recent_connect_title), sTime));
		} else {
			tvLastConnect.setVisibility(View.GONE);
		}
	}


	/**
	 * The subtitle is rebuilt from the point's own sDist and sAddress, not from the Address
	 * argument. It is posted to the UI thread so the callback may come from any thread.
	 */
	@Override
	public void onGotAddress(final Point item, Address address) {
		//заполнить адрес
		runOnUiThread(()->{
			tvTitleSub.setText(String.format("(%s) %s", item.sDist, item.sAddress));
		});

	}


	/**
	 * Hidden by addReviews once any result, empty or not, reaches the list.
	 */
	private void hideProgressBar() {
		oPbWait.setVisibility(View.GONE);
	}

	private void showProgressBar() {
		oPbWait.setVisibility(View.VISIBLE);
	}


	/**
	 * Слушатель загруженных отзывов
	 */
	private ReviewManager.OnGetReviewsListener oGetReviewsListener = new ReviewManager.OnGetReviewsListener() {

		@Override
		public void onGetReviews(Point.NetID oNetID, Review[] aReviews, boolean bOnlyLocal) {
			Log.i("got reviews from exchange: "+aReviews.length+". adding to UI.");
			addReviews(aReviews, bOnlyLocal);
		}

	};

	/**
	 * Добавление полученных отзывов к списку
	 * @param aReviews
	 * @param bOnlyLocal
	 */
	protected void addReviews(final Review[] aReviews, final boolean bOnlyLocal) {
		// Always posted to the UI thread, since callers include the initByPoint worker and the
		// ReviewManager listener. A non-empty array with bOnlyLocal set replaces the list, without
		// it the reviews are merged by key, and a null or empty array appends the "no reviews"
		// placeholder.
		runOnUiThread(() -> {
			if (aReviews != null && aReviews.length > 0) {
				if (bOnlyLocal) oAdapter.clear();

				oAdapter.addItems(aReviews);
			} else {
				oAdapter.setIsEmpty();
			}
			hideProgressBar();

			// The ad is made visible only while the list holds at most two entries, counting a
			// placeholder, and loads only if the view is actually shown on screen. Longer lists
			// hide the ad.
			if (!isVIP && adView != null && oAdapter.oListItems.size() <= 2) {
				adView.setVisibility(View.VISIBLE);
				if (adView.isShown()) {
					adView.loadAd(new AdRequest.Builder().build());
				}
			} else if (adView != null) {
				adView.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onItemImageClick(View view, int position, int photoNum) {
		// photoNum 0 means the review icon and 1 to 3 mean the extra photos. For example, photoNum
		// 2 reads getImages()[1] and matches im_photo2.
		Review review = oAdapter.getItem(position);
		String key = null;
		int viewId = 0;
		if (photoNum == 0 && review.getIcon() != null) {
			key = review.getIcon().getKey();
			viewId = R.id.im_photo;
		}
		else if (photoNum > 0) {
			key = review.getImages()[photoNum-1].getKey();
			if (photoNum == 1) {
				viewId = R.id.im_photo1;
			} else if (photoNum == 2) {
				viewId = R.id.im_photo2;
			}
			else if (photoNum == 3) {
				viewId = R.id.im_photo3;
			}
		}

		// viewId only serves as a check that a known photo slot was tapped. The image fragment
		// replaces image_container and is added to the back stack as "image", so Back returns to
		// the reviews.
		if (!TextUtils.isEmpty(key) && viewId != 0) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.setReorderingAllowed(true);
			transaction.replace(R.id.image_container, ImageFragment.newInstance(key), ImageFragment.class.getSimpleName())
					.addToBackStack("image")
					.commit();
		}
	}

	@Override
	public void onSpeedClick() {
		startActivity(new Intent(getLifecycleActivity(), SpeedTestActivity.class));
	}

	/**
	 * Отдельный холдер отзыва
	 */
	private static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		final TextView tvReviewDate;
		final TextView tvReviewComment;
		final TextView tvReviewTitle;
		final TextView tvStars;
		final ImageView imReviewImage;
		final ImageView imImage1;
		final ImageView imImage2;
		final ImageView imImage3;
		final View frameImages;

		private final ReviewsClickListener listener;

		public ViewHolder(View itemView, ReviewsClickListener listener) {
			super(itemView);
			this.listener = listener;
			tvReviewTitle = itemView.findViewById(R.id.tv_review_title);
			tvStars = itemView.findViewById(R.id.tv_reviews_rating);
			tvReviewComment = itemView.findViewById(R.id.tv_review_comment);
			tvReviewDate = itemView.findViewById(R.id.tv_review_date);
			imReviewImage = itemView.findViewById(R.id.im_photo);
			if (imReviewImage != null) {
				imReviewImage.setOnClickListener(this);
			}

			imImage1 = itemView.findViewById(R.id.im_photo1);
			imImage2 = itemView.findViewById(R.id.im_photo2);
			imImage3 = itemView.findViewById(R.id.im_photo3);
			if (imImage1 != null) imImage1.setOnClickListener(this);
			if (imImage2 != null) imImage2.setOnClickListener(this);
			if (imImage3 != null) imImage3.setOnClickListener(this);

			frameImages = itemView.findViewById(R.id.frame_photos);
		}

		@Override
		public void onClick(View v) {
			// Any clicked view other than the three small photos, which means the main im_photo,
			// gives photoNum 0.
			int photoNum = 0;
			switch (v.getId()) {
				case R.id.im_photo1:
					photoNum = 1;
					break;
				case R.id.im_photo2:
					photoNum = 2;
					break;
				case R.id.im_photo3:
					photoNum = 3;
					break;
			}
			// getAdapterPosition is the adapter position, which includes the speed row offset;
			// onItemImageClick resolves it through getItem.
			if (listener != null) listener.onItemImageClick(itemView, getAdapterPosition(), photoNum);
		}
	}

	/**
	 * Адаптер отзывов
	 */
	private static class ReviewsAdapter extends RecyclerView.Adapter<ViewHolder> {
		private static final boolean DEBUG = false;

		private ArrayList<String> oListKeys = new ArrayList<String>();
		private ArrayList<Review> oListItems = new ArrayList<Review>();

		private final ReviewsClickListener listenerReview;
		private final SpeedClickListener listenerSpeed;

		public ReviewsAdapter(ReviewsClickListener listenerReview, SpeedClickListener listenerSpeed) {
			this.listenerReview = listenerReview;
			this.listenerSpeed = listenerSpeed;
		}

		Network network;
		boolean speedCollapsed = true;
		boolean hasSpeedHistory = false;
		boolean isCurrentConnection = false;
		/**
		 * Set by setIsEmpty, after which a null item in oListItems is drawn as the "no reviews"
		 * row.
		 */
		boolean isEmpty = false;

		@Override
		public int getItemViewType(int position) {
			// Type 1 is the speed row, type 2 the empty placeholder (a null item), and type 0 a
			// review. onCreateViewHolder maps them to item_speeds, item_noreviews and item_review.
			if (hasSpeedHistory && position == 0) {
				return 1;
			} else if (isEmpty && getItem(position) == null) {
				return 2;
			}
			return 0;
		}

		@NonNull
		@Override
		public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

			int layout;
			switch (viewType) {
				case 1:
					layout = R.layout.item_speeds;
					break;
				case 2:
					layout = R.layout.item_noreviews;
					break;
				default:
					layout = R.layout.item_review;
					break;
			}
			View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
			return new ViewHolder(view, listenerReview);
		}

		@Override
		public void onBindViewHolder(@NonNull ViewHolder vh, int position) {
			if (hasSpeedHistory && position == 0) {
				SpeedViewList itemView = (SpeedViewList) vh.itemView;
				itemView.setNetwork(network, speedCollapsed);
				// Expanding only sets speedCollapsed to false and rebinds row 0, so the
				// SpeedViewList redraws expanded with the same network.
				itemView.setOnCollapseExpandListener(() -> {
					speedCollapsed = false;
					notifyItemChanged(0);
				});
				itemView.setNetIsCurrent(isCurrentConnection);
				itemView.setOnSpeedRetestListener(listenerSpeed::onSpeedClick);
			} else {
				final Review item = getItem(position);
				// The placeholder row has a null item and nothing to bind.
				if (item == null) return;
				vh.itemView.setTag(position);
				vh.tvReviewTitle.setText(item.getSpotName());
				vh.tvReviewComment.setText(item.getText());

				if (TextUtils.isEmpty(item.getSpotName()) && TextUtils.isEmpty(item.getText())) {
					vh.tvReviewTitle.setVisibility(View.GONE);
					vh.tvReviewComment.setVisibility(View.GONE);
				} else {
					vh.tvReviewTitle.setVisibility(View.VISIBLE);
					vh.tvReviewComment.setVisibility(View.VISIBLE);
				}

				vh.tvReviewDate.setText(item.getInfo());

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Using the review's hashCode gives each image view a distinct transition
					// name.
					vh.imReviewImage.setTransitionName(String.valueOf(item.hashCode()));
				}

				short rating = item.getWifiRate();
				vh.tvStars.setText(Network.getRatingString(rating));
				if (item.getIcon() != null) {
					// The icon loads at medium size, and the extra photos load small. Without an
					// icon, the tag is cleared so that a late callback from an earlier bind cannot
					// overwrite the draft image.
					loadImage(position, vh.imReviewImage, item.getIcon(), Image.EImageSize.IS_MED);
				} else {
					vh.imReviewImage.setTag(null);
					vh.imReviewImage.setImageResource(R.drawable.ic_review_draft);
				}
				// Up to three photos are shown, one per slot, and each slot is hidden when
				// getImage returns null for its index.
				if (item.getImageCount() > 0) {
					vh.frameImages.setVisibility(View.VISIBLE);
					Image image0 = item.getImage(0);
					if (image0 != null) {
						vh.imImage1.setVisibility(View.VISIBLE);
						loadImage(position, vh.imImage1, image0, Image.EImageSize.IS_SMALL);
					} else {
						vh.imImage1.setVisibility(View.GONE);
					}
					Image image1 = item.getImage(1);
					if (image1 != null) {
						vh.imImage2.setVisibility(View.VISIBLE);
						loadImage(position, vh.imImage2, image1, Image.EImageSize.IS_SMALL);
					} else {
						vh.imImage2.setVisibility(View.GONE);
					}
					Image image2 = item.getImage(2);
					if (image2 != null) {
						vh.imImage3.setVisibility(View.VISIBLE);
						loadImage(position, vh.imImage3, image2, Image.EImageSize.IS_SMALL);
					} else {
						vh.imImage3.setVisibility(View.GONE);
					}
				} else {
					vh.frameImages.setVisibility(View.GONE);
				}
			}
		}

		private void loadImage(int pos, ImageView imView, Image itemImage, Image.EImageSize imageSize) {
			// Views are recycled, so onStartLoad tags the view with this position and every later
			// callback draws only if the tag still matches. For example, a view started for
			// position 3 and rebound to 7 ignores the late result for 3. A null tag makes the int
			// cast throw, which the catch absorbs.
			Imaginerium.loadImageThroughCache(SettingsWifi.SRV_WIFI_PIC, itemImage, imageSize, new Imaginerium.ILoadCallback() {
				@Override
				public void onNoFile() {
					try {
						if ((int) imView.getTag() == pos) {
							imView.setImageResource(R.drawable.ic_review_draft);
						}
					} catch (Exception e) {
						//do nothing if already disposed
					}
				}

				@Override
				public void onStartLoad() {
					imView.setTag(pos);
					imView.setImageResource(R.drawable.ic_review_loading);
				}

				@Override
				public void onStartDownload() {
				}

				@Override
				public void onErrorLoad() {
					try {
						if ((int) imView.getTag() == pos) {
							imView.setImageResource(R.drawable.ic_review_draft);
						}
					} catch (Exception e) {
						//do nothing if already disposed
						e.printStackTrace();
					}
				}

				@Override
				public void onFinishLoad(Bitmap oBitmap) {
					try {
						if ((int) imView.getTag() == pos) {
							imView.setImageBitmap(oBitmap);
						}
					} catch (Exception e) {
						//do nothing if already disposed
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public int getItemCount() {
			// With the speed row, two reviews give a count of 3.
			return oListItems.size() + (hasSpeedHistory ? 1 : 0);
		}

		public Review getItem(int position) {
			// Removes the speed row offset: with history, adapter position 1 maps to list index 0.
			return oListItems.get(position - (hasSpeedHistory ? 1 : 0));
		}

		public void clear() {
			oListKeys.clear();
			oListItems.clear();
			notifyDataSetChanged();
		}

		public void addItems(Review[] oItems) {
			if (oItems != null)
				for (Review oItem : oItems) {
					if (oItem != null) addOrReplaceItem(oItem);
				}
		}

		private void addOrReplaceItem(Review oItem) {
			String sKey = oItem.getKey();
			// Reviews are deduplicated by key. A new key is appended and its adapter position is
			// announced: with the speed row and now three reviews, that is 3 + 1 - 1 = 3. A known
			// key is replaced in place at the same index, so the order is kept.
			if (!oListKeys.contains(sKey)) {
				oListKeys.add(sKey);
				oListItems.add(oItem);
				notifyItemInserted(oListItems.size() + (hasSpeedHistory ? 1 : 0) - 1);
			} else {
				int index = oListKeys.indexOf(sKey);
				oListItems.remove(index);
				oListItems.add(index, oItem);
				notifyItemChanged(index + (hasSpeedHistory ? 1 : 0));
			}
		}

		public void setNetwork(Network network) {
			this.network = network;
			boolean hadHistory = hasSpeedHistory;
			hasSpeedHistory = network != null && network.hasSpeedHistory();
			// Only a change from no history to history inserts row 0. Other changes just update
			// the fields, which the speed row reads at its next bind.
			if (!hadHistory && hasSpeedHistory) {
				notifyItemInserted(0);
			}
		}

		public void setIsCurrentConnection(boolean isCurrentConnection) {
			this.isCurrentConnection = isCurrentConnection;
		}

		public void setIsEmpty() {
			isEmpty = true;
			// An empty key is added with the null item so that the key list stays aligned with the
			// item list.
			oListKeys.add("");
			oListItems.add(null);
			notifyItemInserted(getItemCount() - 1);
		}
	}

}
