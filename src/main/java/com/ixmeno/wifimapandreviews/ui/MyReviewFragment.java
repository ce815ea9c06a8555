/*
 * A screen for writing or editing the user's own review of one Wi-Fi network, opened with either a
 * Point bundle or a Network bundle in its arguments. onCreateView reads those arguments, binds the
 * views and attaches listeners. onActivityCreated restores any saved state and then hands
 * initAsyncOperations to UICommander, which loads or creates the review, fills the views and
 * resolves the address, posting its view updates through runOnUiThread. The rating, focus,
 * spot-type and image listeners all write into the shared oMyReview. The send button runs the
 * upload on ExchangeCommander and reports through showAlert, which finishes the activity on
 * success.
 */
package com.ixmeno.wifimapandreviews.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.GoogleAnalyticsFragment;
import com.ixmeno.lib.exchange.common.Imaginerium;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.UICommander;
import com.ixmeno.lib.exchange.files.Image;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.manage.AddressManager;
import com.ixmeno.wifimapandreviews.manage.ImageCache;
import com.ixmeno.wifimapandreviews.manage.ImageManager;
import com.ixmeno.wifimapandreviews.manage.NetworkManager;
import com.ixmeno.wifimapandreviews.manage.ReviewManager;
import com.ixmeno.wifimapandreviews.model.Network;
import com.ixmeno.wifimapandreviews.model.Point;
import com.ixmeno.wifimapandreviews.model.Review;
import com.ixmeno.wifimapandreviews.utils.ui.IxmenoRatingBarView;

/**
 * Implements SpotTypeFragment.IGetSpotTypeResult so that setSpotType can take the choice from the
 * spot-type dialog, which oSpotClickListener opens with the child fragment manager.
 */
public class MyReviewFragment extends GoogleAnalyticsFragment implements SpotTypeFragment.IGetSpotTypeResult {

	/**
	 * Set to true only in onReviewSent; ReviewsFragment resets it when it shows the list again.
	 */
	public static boolean	IS_REVIEW_SENT		= false;	//отправлен обзор или нет

	private static final boolean	DEBUG			= false;

	/**
	 * Request code for the image chooser; onActivityResult sends results to gotImage only when
	 * they carry this code.
	 */
	private static final int	ACT_PICTURES		= 301;			// выбор локальной (или сетевой картинки)

	/**
	 * These keys are used both in the arguments bundle and in the saved-state bundle.
	 * KEY_CURRENT_REVIEW is written as a JSON string into the arguments but read back as a Bundle
	 * from saved state.
	 */
	private static final String KEY_CURRENT_POINT		= "point";
	private static final String KEY_CURRENT_NETWORK		= "network";
	private static final String KEY_CURRENT_SSID		= "ssid";
	private static final String KEY_CURRENT_BSSID		= "bssid";
	private static final String KEY_CURRENT_REVIEW		= "current_review";

    /**
     * Assigned and read by the UI thread and by the tasks run through UICommander and
     * ExchangeCommander, so volatile makes a new reference visible across those threads.
     */
    private volatile Review					oMyReview;
    private Point							oPoint;
    private Network							oNet;
    /**
     * Snapshot of toString() taken when the review is loaded; null marks a review with no prior
     * copy, which is always transmitted on send.
     */
    private String							oReviewJson;	// для проверки изменений

    /**
     * Identity of the reviewed network, taken from Point.oID or built from the Network's SSID and
     * BSSID; the review is looked up and created by this key.
     */
    Point.NetID								oNetID;

    private	Location						oLoc;

    private IxmenoRatingBarView				oRbRate;
	private Button							oBtnSpotType;
	private EditText						oEdTitle;
	private EditText						oEdSummary;
	private EditText						oEdSign;
    private ImageView						oImSignAdd;
    private View							oImSignDel;
    private ImageView						oImSignPic;
    private ImageView[]						oImagesAdd;
    private View[]							oImagesDel;
    private ImageView[]						oImagesPic;
    private View							oBtnSend;
	TextView mTvNetworkName;
	private EditText edPassword;

    private ReviewManager					oReviewManager;

	private View.OnClickListener			oBtnSendClickListener;
	private IxmenoRatingBarView.OnRateChange	oRatingChangeListener;
	private View.OnClickListener			oSpotClickListener;
	private View.OnFocusChangeListener		oEditFocusChangeListener;
    private View.OnClickListener			oBtnAddImageClickListener;
    private View.OnClickListener			oBtnDelImageClickListener;

	private Bitmap oAva;

	/**
	 * View id of the last add or delete button tapped; gotImage reads it after the picker returns
	 * to choose between the avatar and the gallery slots.
	 */
	private int	nPressedBtn;
	TextView mTvAddress;
	/**
	 * Stays null until resolved; initAsyncOperations starts a lookup only while it is null.
	 */
	String				mAddress;

	public MyReviewFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle oState) {
		// Inflate the layout for this fragment

		View view = inflater.inflate(R.layout.fragment_my_review, container, false);

		// A Point is checked first, so if both keys are present the Network is ignored and oNet
		// stays null, which skips the network upload and the password check on send.
		Bundle oBundle = getArguments();

		if (oBundle != null) {
			if (oBundle.containsKey(KEY_CURRENT_POINT)) {
				oPoint = new Point(oBundle.getBundle(KEY_CURRENT_POINT));
				oNetID = oPoint.oID;
				oLoc = oPoint.getLocation();
			} else if (oBundle.containsKey(KEY_CURRENT_NETWORK)) {
				oNet = new Network(oBundle.getBundle(KEY_CURRENT_NETWORK));
				oNetID = new Point.NetID(oNet.getSSID(), oNet.getBSSID());
				oLoc = oNet.getLocation();
			}
		}

		// The order matters: initView binds the views, initListeners builds the listener fields,
		// and setupListeners attaches them, so swapping the last two would attach null listeners.
		initView(view);
		initListeners();

	    setupListeners();

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Typed text is copied into the review before its state is saved, so edits that have not
		// yet triggered a focus change are kept.
		if (oMyReview != null) {
			oMyReview.update(oEdTitle.getText().toString(), oEdSummary.getText().toString(), oEdSign.getText().toString());

			outState.putBundle(KEY_CURRENT_REVIEW, oMyReview.getState());
			if (oPoint != null) {
				outState.putBundle(KEY_CURRENT_POINT, oPoint.getState());
			}
			if (oNet != null) {
				outState.putBundle(KEY_CURRENT_NETWORK, oNet.getState());
			}
			
			// Image saving is queued through UICommander instead of running inline in the save
			// callback.
			UICommander.execute(new Runnable() {
				
				@Override
				public void run() {
					ImageManager.saveImages(getLifecycleActivity(), oMyReview.getFilesToTransmit());
				}
			});
		}
	}

	@Override
	public void onPause() {
		
		// On API 19 and above, pausing writes the current text, saves the images and stores the
		// review JSON in the arguments, as the add-image listener does before it opens the picker.
		if (Build.VERSION.SDK_INT >= 19) {
			if (oMyReview != null) {
				oMyReview.update(oEdTitle.getText().toString(), oEdSummary.getText().toString(), oEdSign.getText().toString());
				ImageManager.saveImages(getLifecycleActivity(), oMyReview.getFilesToTransmit());
				getArguments().putString(KEY_CURRENT_REVIEW, oMyReview.getJson().toString());
			}
		}
		
		super.onPause();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle oBundle = savedInstanceState;

		// Values restored from saved state replace those read from the arguments in onCreateView.
		// The review is rebuilt only when its bundle is present and non-null.
		if (oBundle != null) {
			if (oBundle.containsKey(KEY_CURRENT_POINT))
			{
				oPoint = new Point(oBundle.getBundle(KEY_CURRENT_POINT));
				oNetID = oPoint.oID;
				oLoc = oPoint.getLocation();
			}
			else if (oBundle.containsKey(KEY_CURRENT_NETWORK))
			{
				oNet = new Network(oBundle.getBundle(KEY_CURRENT_NETWORK));
				oNetID = new Point.NetID(oNet.getSSID(), oNet.getBSSID());
				oLoc = oNet.getLocation();
			}
			
			if (oBundle.containsKey(KEY_CURRENT_REVIEW) && oBundle.getBundle(KEY_CURRENT_REVIEW) != null)
			{
				oMyReview = new Review(oBundle.getBundle(KEY_CURRENT_REVIEW));
			}				
		}

		// This runs after the restore above, so a restored review whose oNetID matches is kept
		// rather than reloaded.
		UICommander.execute(
			() -> initAsyncOperations());
	}

	private void initView(View view) {

		oRbRate 		= view.findViewById(R.id.rb_rev);
		oBtnSpotType	= view.findViewById(R.id.btn_rev_spottype);

		oImSignPic 		= view.findViewById(R.id.im_pic_sign);
		oImSignAdd 		= view.findViewById(R.id.im_add_sign);
		oImSignDel		= view.findViewById(R.id.im_del_sign);

		// There are three fixed image slots, and index i in the pic, add and delete arrays refers
		// to the same image.
		oImagesPic 		= new ImageView[3];
		oImagesPic[0] 	= view.findViewById(R.id.im_pic_0);
		oImagesPic[1] 	= view.findViewById(R.id.im_pic_1);
		oImagesPic[2] 	= view.findViewById(R.id.im_pic_2);

		oImagesAdd 		= new ImageView[3];
		oImagesAdd[0]	= view.findViewById(R.id.im_add_0);
		oImagesAdd[1]	= view.findViewById(R.id.im_add_1);
		oImagesAdd[2]	= view.findViewById(R.id.im_add_2);

		oImagesDel 		= new View[3];
		oImagesDel[0] 	= view.findViewById(R.id.im_del_0);
		oImagesDel[1] 	= view.findViewById(R.id.im_del_1);
		oImagesDel[2] 	= view.findViewById(R.id.im_del_2);

		oEdTitle		= view.findViewById(R.id.ed_title);
		oEdSummary		= view.findViewById(R.id.ed_summary);
		oEdSign			= view.findViewById(R.id.ed_sign);
		mTvNetworkName	= view.findViewById(R.id.tv_ssid);
		mTvAddress		= view.findViewById(R.id.tv_address);
		oBtnSend		= view.findViewById(R.id.btn_send);

		edPassword	= view.findViewById(R.id.ed_password);
	}

	private void setupListeners() {

		oRbRate.setOnRateChange(oRatingChangeListener);

		oEdTitle.setOnFocusChangeListener(oEditFocusChangeListener);
		oEdSummary.setOnFocusChangeListener(oEditFocusChangeListener);
		oEdSign.setOnFocusChangeListener(oEditFocusChangeListener);

		// One add listener and one delete listener serve all four buttons of each kind; the
		// handlers tell the buttons apart by view id.
		oImSignAdd.setOnClickListener(oBtnAddImageClickListener);
		oImSignDel.setOnClickListener(oBtnDelImageClickListener);
		oImagesAdd[0].setOnClickListener(oBtnAddImageClickListener);
		oImagesAdd[1].setOnClickListener(oBtnAddImageClickListener);
		oImagesAdd[2].setOnClickListener(oBtnAddImageClickListener);
		oImagesDel[0].setOnClickListener(oBtnDelImageClickListener);
		oImagesDel[1].setOnClickListener(oBtnDelImageClickListener);
		oImagesDel[2].setOnClickListener(oBtnDelImageClickListener);

		oBtnSpotType.setOnClickListener(oSpotClickListener);
		oBtnSend.setOnClickListener(oBtnSendClickListener);
	}

	@Override
    public void onDestroyView() 
    {
		// Both are recreated lazily: the avatar by checkSetAvatar and the manager by
		// initAsyncOperations or by the send handler.
		oAva = null;
		oReviewManager = null;
        super.onDestroyView();
    }

	private void initAsyncOperations() {
		// Runs through UICommander. It decides which review to edit, fills the form, draws the
		// images and resolves the address shown under the SSID.
		Log.d("marten init by " + oNetID);
		if (oReviewManager == null) {
			oReviewManager = new ReviewManager(getLifecycleActivity());
		}

		oReviewJson = null;

		// Example: a review restored for network A while oNetID is now B is replaced by the stored
		// review for B, and a matching restored review is kept.
		if (oMyReview == null || !oMyReview.oNetID.equals(oNetID)) {
			oMyReview = oReviewManager.getMyReview(oNetID);
		}

		if (oMyReview != null) {
			// The snapshot is taken from whatever review exists before the new-review fallback
			// below, so a brand-new review leaves oReviewJson null.
			oReviewJson = oMyReview.toString();
		}

		if (oMyReview == null) {
			oMyReview = new Review(oNetID);
		}

		// Files listed by the review are requested and injected before checkSetImage draws the
		// thumbnails.
		oMyReview.injectImages(ImageManager.requestImages(oMyReview.getFilesToRequest()));

        runOnUiThread(() -> {
			try {
				// onDestroyView may have cleared the manager between the start of this task and
				// the moment this runnable runs, so it is recreated here before use.
				if (oReviewManager == null) {
					oReviewManager = new ReviewManager(getLifecycleActivity());
				}

				mTvNetworkName.setText(oNetID.sSSID);
				mTvAddress.setText(mAddress);
				oRbRate.setRate(oMyReview.oProfile.nWifiRate);
				oBtnSpotType.setText(oReviewManager.getSpotTypeNameWithComment(oMyReview.getSpotType()));
				oEdTitle.setText(oMyReview.getSpotName());
				// Type 2 colours the title green and type 3 orange; any other value uses black.
				switch (oMyReview.getType()) {
					case 2:
						oEdTitle.setTextColor(getResources().getColor(R.color.color_point_green));
						break;
					case 3:
						oEdTitle.setTextColor(getResources().getColor(R.color.color_point_orange));
						break;
					default:
						oEdTitle.setTextColor(getResources().getColor(android.R.color.black));
						break;
				}
				oEdSummary.setText(oMyReview.getText());
				oEdSign.setText(oMyReview.getSign());
				edPassword.setText(oMyReview.getPassword());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});

		checkSetImage(0);
		checkSetImage(1);
		checkSetImage(2);
		checkSetAvatar();

        	Log.d("marten CHESMSKS address = " + mAddress + " loc = " + oLoc);
            // There are three cases. With a known address nothing runs. With neither an address
            // nor a location, a fallback string is shown. With only a location, an asynchronous
            // lookup runs, and an empty result also falls back to that string.
            if (mAddress == null && oLoc == null) {

				mAddress = getString(R.string.address_not_found);

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							mTvNetworkName.setText(oNetID.sSSID);
							mTvAddress.setText(mAddress);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}});
				
            } else if (mAddress == null) {

                AddressManager.getAddress(oLoc, null, (oLoc1, oKey, oAddress, sAddress) -> {
					mAddress = sAddress;

					if (TextUtils.isEmpty(sAddress)) {
						mAddress = getString(R.string.address_not_found);
					}

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								mTvNetworkName.setText(oNetID.sSSID);
								mTvAddress.setText(mAddress);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}});
				});
            }
	}

	private void initListeners() {

		// Send handler. It copies the form into the review, applies the password rule, and posts
		// the upload only when the review has something to post.
		oBtnSendClickListener		= v -> {

			Log.d("marten My Review: "+oMyReview);

			if (oMyReview == null) {
				oMyReview = new Review(oNetID);
			}

			if (oEdSummary != null && oEdSign != null && oEdTitle !=null) {
				oMyReview.update(oEdTitle.getText().toString(), oEdSummary.getText().toString(), oEdSign.getText().toString());
			}

			String s = edPassword.getText().toString();
			// A typed password is stored on the review. An empty password for a private network
			// stops the send with an alert, so nothing is saved or sent; when only a Point was
			// given, oNet is null and this check is skipped.
			if(!s.isEmpty()) {
				oMyReview.setPassword(s);
			}
			else if (oNet != null && oNet.isPrivate())
			{
				showAlert(getString(R.string.nettype_opened_pass), getString(R.string.nettype_opened_pass_should_be), false);
				return;
			}

			oMyReview .trimText();
			// The emptiness check runs after trimText, so a review that holds only whitespace
			// counts as empty.
			if (!(oMyReview.isEmptyToPost())) { // переделать заполненность обзора
				final ReviewManager oManager = oReviewManager != null ? oReviewManager : new ReviewManager(getLifecycleActivity());
				ExchangeCommander.execute(() -> {
					Context context = ProtoBaseApplication.getContext();
					// The steps below run on ExchangeCommander: timestamp, image cache setup if no
					// path is set, image saving and sign saving, followed by the upload or a
					// local-only store.
					oMyReview.setTimestamp(Dates.getTimeNow());

					if (ImageCache.getPath() == null) {
						ImageCache.init(context);
					}
					ImageManager.saveImages(context, oMyReview.getFilesToTransmit());
					oMyReview.saveMySign(context);

					//отправить сначала сеть, потом обзор
					if (ConnectionUnit.isNetworkConnected()) {
						if (oNet != null) {
							// The captured password s also marks the network with type 1 before it
							// is saved and sent. The network goes up before the review.
							if(!s.isEmpty()) {
								oNet.setPassword(s);
								oNet.setType(1);
							}
							
							NetworkManager.saveAndSendNetwork(oNet);
						}

						// Если меняли обзор или он был новый, то надо его записать
						if (oReviewJson == null || !oReviewJson.equals(oMyReview.toString())) {
							oManager.sendMyReview(context, oMyReview);
							oManager.updateMyReview(oMyReview);
							oManager.injectReview(oMyReview);
						}

						showAlert(getLifecycleActivity().getString(R.string.reviews_my_sent_title), getLifecycleActivity().getString(R.string.reviews_my_sent_text), true);
					} else {
						// With no connection the review is only stored through the manager, and
						// the alert warns that it was not sent while still finishing the screen.
						oManager.updateMyReview(oMyReview);
						oManager.injectReview(oMyReview);
						showAlert(getLifecycleActivity().getString(R.string.reviews_my_sent_title), getLifecycleActivity().getString(R.string.warning_no_connection_to_send_review), true);
					}
				});
			}
			else
			{
				showAlert(getLifecycleActivity().getString(R.string.reviews_my_sent_title), getLifecycleActivity().getString(R.string.reviews_my_empty_text), false);
			}
		};
		
		// Stores the rating as a short with a second value of 0. If oMyReview is still null, the
		// exception is caught and printed and the tap is lost.
		oRatingChangeListener		= new IxmenoRatingBarView.OnRateChange() {
			
			@Override
			public boolean onChange(int nRate)
			{
				try
				{
					oMyReview.update(Short.valueOf((short) nRate), Short.valueOf((short) 0));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return true;
			}
		};
		
		oSpotClickListener			= v -> {
			SpotTypeFragment oDialog = new SpotTypeFragment();

			if (oMyReview == null) {
				// The dialog preselects the review's current spot type by ordinal, or PST_UNKNOWN
				// when no review is loaded yet.
				oDialog.setCurrentItem(Point.EPointSpotType.PST_UNKNOWN.ordinal());
			} else {
				oDialog.setCurrentItem(oMyReview.getSpotType().ordinal());
			}

			oDialog.show(getChildFragmentManager(), "spottypes");
		};
		
		// On loss of focus from any of the three fields, all three texts are copied into the
		// review, which keeps the review current without a text watcher.
		oEditFocusChangeListener	= (v, hasFocus) -> {
			try {
				if (!hasFocus && oEdSummary != null && oEdSign != null && oEdTitle !=null) {
					oMyReview.update(oEdTitle.getText().toString(), oEdSummary.getText().toString(), oEdSign.getText().toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
		
		oBtnDelImageClickListener	= v -> {
			nPressedBtn = v.getId();
			// Deleting the avatar sets both the image and the icon to an empty Image of size
			// IS_NO, and checkSetAvatar then shows the add button again.
			if (nPressedBtn == R.id.im_del_sign) {
				oMyReview.setImage(new Image("", Image.EImageSize.IS_NO));
				oMyReview.setIcon(new Image("", Image.EImageSize.IS_NO));
				checkSetAvatar();
			} else {
				if (nPressedBtn == R.id.im_del_0) {
					oMyReview.deleteImage(0);
				} else if (nPressedBtn == R.id.im_del_1) {
					oMyReview.deleteImage(1);
				} else if (nPressedBtn == R.id.im_del_2) {
					oMyReview.deleteImage(2);
				}
				// All three slots are redrawn, not only the tapped one, so any change deleteImage
				// makes to the other indices is shown.
				for (int i = 0; i < 3; i++) {
					checkSetImage(i);
				}
			}
		};
		
		oBtnAddImageClickListener	= v -> {
			try {
				// The form and the images are saved, and the review JSON is written to the
				// arguments, before control leaves for the picker.
				if (oMyReview != null) {
					oMyReview.update(oEdTitle.getText().toString(), oEdSummary.getText().toString(), oEdSign.getText().toString());
					ImageManager.saveImages(getLifecycleActivity(), oMyReview.getFilesToTransmit());
					getArguments().putString(KEY_CURRENT_REVIEW, oMyReview.getJson().toString());
				}
				
				nPressedBtn = v.getId();
				Intent		oIntent			= new Intent();
				oIntent.setType("image/*");
				oIntent.setAction(Intent.ACTION_GET_CONTENT);

				// The chooser offers content selection of any image type, with camera capture
				// added as an extra initial option; the result comes back under ACT_PICTURES.
				Intent		photoPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				Intent oCreareImageIntent = Intent.createChooser(oIntent, getLifecycleActivity().getString(R.string.dialog_select_image));
				oCreareImageIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { photoPickerIntent });
				startActivityForResult(oCreareImageIntent, ACT_PICTURES);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		};


	}


	@Override
	public void onActivityResult(int nRequest, int nResult, Intent oIntent) {
		super.onActivityResult(nRequest, nResult, oIntent);
		// Cancelled or failed picks fall through silently; only RESULT_OK reaches gotImage.
		if (nRequest == ACT_PICTURES) {
			if (nResult == Activity.RESULT_OK) {
				gotImage(oIntent);
			}
		}
	}

	/**
	 * Called from ExchangeCommander tasks, so the dialog is built on the UI thread. Only when
	 * sendSuccess is true does OK lead on to onReviewSent.
	 */
	private void showAlert(final String sTitle, final String sMessage, final boolean sendSuccess) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					new AlertDialog.Builder(getLifecycleActivity()).setTitle(sTitle).setMessage(sMessage).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (sendSuccess) {
								onReviewSent();
							}
						}
					}).create().show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Обзор успешно отправлен
	 */
	private void onReviewSent() {
		// Sets IS_REVIEW_SENT before it finishes the hosting activity.
		Toast.makeText(getLifecycleActivity(), R.string.reviews_my_sent_text, Toast.LENGTH_SHORT).show();
		IS_REVIEW_SENT = true;
		getLifecycleActivity().finish();
	}

	// установка иконки соответствующих картинок
	private void checkSetImage(final int nNum)
	{
		Log.d("marten set image #"+nNum);
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A null thumbnail for slot nNum hides the picture and the delete button and shows
				// the add button; a non-null one does the reverse.
				final Bitmap bmp = oMyReview.getThumbsBitmap(nNum);

				View view = getView();

				// If an array is shorter than nNum + 1, it is rebuilt from the current view before
				// indexing.
				if (oImagesPic.length <= nNum) {
					oImagesPic = new ImageView[3];
					oImagesPic[0] = view.findViewById(R.id.im_pic_0);
					oImagesPic[1] = view.findViewById(R.id.im_pic_1);
					oImagesPic[2] = view.findViewById(R.id.im_pic_2);
				}
				if (oImagesAdd.length <= nNum) {
					oImagesAdd = new ImageView[3];
					oImagesAdd[0] = view.findViewById(R.id.im_add_0);
					oImagesAdd[1] = view.findViewById(R.id.im_add_1);
					oImagesAdd[2] = view.findViewById(R.id.im_add_2);
				}
				if (oImagesDel.length <= nNum) {
					oImagesDel = new View[3];
					oImagesDel[0] = view.findViewById(R.id.im_del_0);
					oImagesDel[1] = view.findViewById(R.id.im_del_1);
					oImagesDel[2] = view.findViewById(R.id.im_del_2);
				}

				oImagesPic[nNum].setImageBitmap(bmp);
				oImagesPic[nNum].setVisibility(bmp == null ? View.GONE : View.VISIBLE);
				oImagesDel[nNum].setVisibility(bmp == null ? View.GONE : View.VISIBLE);
				oImagesAdd[nNum].setVisibility(bmp == null ? View.VISIBLE : View.GONE);
			}
		});
	}

	// установка иконки аватарки
	private void checkSetAvatar() {
		Log.d("marten set avatar #");
		// Whether to hide the icon is decided from getImageBitmap, but the bitmap shown is
		// getIconBitmap. The decision is computed on the calling thread and applied in the UI
		// runnable.
		final boolean bHideIcon = oMyReview.getImageBitmap() == null;

		// The avatar is loaded at most once per view lifetime, and only when a sign is set.
		// Without one, the add button shows the ic_add_photo placeholder.
		if (oAva == null && !TextUtils.isEmpty(oMyReview.getSign())) {
			oAva = ImageManager.getReviewAvatar(getLifecycleActivity(), oMyReview);
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				oImSignPic.setImageBitmap(oMyReview.getIconBitmap());
				oImSignPic.setVisibility(bHideIcon ? View.GONE : View.VISIBLE);
				oImSignDel.setVisibility(bHideIcon ? View.GONE : View.VISIBLE);

				if (!bHideIcon) {
					oImSignAdd.setVisibility(View.GONE);
				} else {
					if (oAva != null) {
						oImSignAdd.setImageBitmap(oAva);
					} else {
						oImSignAdd.setImageResource(R.drawable.ic_add_photo);
					}
					oImSignAdd.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void setSpotType(int nSpotType) {
		// Updates the review through its Integer overload, then relabels the button with the
		// manager's name and comment for the new type. A null review or manager ends in the
		// printed exception.
		try {
			oMyReview.update(Integer.valueOf(nSpotType));
			oBtnSpotType.setText(oReviewManager.getSpotTypeNameWithComment(oMyReview.getSpotType()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void gotImage(final Intent oIntent) {

		Bitmap bmp = null;

		// Camera capture returns its bitmap in the "data" extra; otherwise the result's URI is
		// decoded.
		if (oIntent != null) {
			Bundle extras = oIntent.getExtras();

			if (extras != null && extras.containsKey("data")) {
				bmp = (Bitmap) extras.get("data");
			}
		}

		if (oIntent != null && bmp == null) {

			Uri uri = oIntent.getData();

			// On API 19 and above, the URI is decoded directly. Below that, it is resolved to a
			// file path through Imaginerium.getPath, falling back to uri.getPath(), and the image
			// is loaded from that path.
			if (Build.VERSION.SDK_INT >= 19) {

				if (uri != null) {
					bmp = Imaginerium.getImageFromUri(getLifecycleActivity(), uri);
				}

			} else {
				if (uri != null) {
					String sPath = Imaginerium.getPath(getLifecycleActivity(), uri);
					if (sPath == null) {
						sPath = uri.getPath();
					}
					if (!TextUtils.isEmpty(sPath)) {
						bmp = Imaginerium.loadPhotoFromSD(sPath);
					}
				}
			}
		}

		if (bmp != null) {
			// With no review, the image is dropped without a toast. A null bitmap instead shows
			// the error toast below.
			if (oMyReview == null) {
				return;
			}

			// для объекта, которому она принадлежит!!!
			if (nPressedBtn == R.id.im_add_sign) {
				oMyReview.setIcon(bmp);
				checkSetAvatar();
			} else {
				oMyReview.addBitmapsToImages(bmp);
				checkSetImage(oMyReview.getImageCount() - 1);
			}
		} else {
			Toast.makeText(getLifecycleActivity(), R.string.warning_photo_add_error, Toast.LENGTH_SHORT).show();
		}
	}
}
