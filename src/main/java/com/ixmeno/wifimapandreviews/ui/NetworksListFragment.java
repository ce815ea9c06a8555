/*
 * Shows a map with a bottom sheet listing nearby Wi-Fi points, a panel for the device's current
 * Wi-Fi connection, and a status panel with an animation and message while the list is empty.
 * onResume starts a refresh loop in the adapter that roughly every 3 seconds checks the current
 * connection in a background task and, when NearestNetworksManager has reported a change, rebuilds
 * the sorted list and updates the status panel on the UI thread. Locations arrive from outside
 * through onGotLocation, which feeds the nearest-networks manager, the searcher and the map, and
 * buffers the last one while paused. Background tasks and UI callbacks share isPaused,
 * isFirstStage, the current network name and BSSID, oLoc and oConnPoint. Local broadcasts drive
 * the filter, the zoom-button offsets and the search box.
 */
package com.ixmeno.wifimapandreviews.ui;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.SettingsCommon;
import com.ixmeno.lib.exchange.base.nezabudka.EventCollectorBase;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.GoogleAnalyticsFragment;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.gui.ViewUtils;
import com.ixmeno.lib.exchange.loyalty.LoyaltyManager;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.WifiApplication;
import com.ixmeno.wifimapandreviews.adv.AdvertViewHolder;
import com.ixmeno.wifimapandreviews.db.DbGeoOnlineCache;
import com.ixmeno.wifimapandreviews.db.DbNotifications;
import com.ixmeno.wifimapandreviews.db.DbReviewOnlineCache;
import com.ixmeno.wifimapandreviews.manage.AddressManager;
import com.ixmeno.wifimapandreviews.manage.GeoManager;
import com.ixmeno.wifimapandreviews.manage.NearestNetworksManager;
import com.ixmeno.wifimapandreviews.manage.NetworkManager;
import com.ixmeno.wifimapandreviews.model.Item;
import com.ixmeno.wifimapandreviews.model.Network;
import com.ixmeno.wifimapandreviews.model.Point;
import com.ixmeno.wifimapandreviews.ui.maps.BigMapHolderFragment;
import com.ixmeno.wifimapandreviews.ui.speedtest.SpeedUtils;
import com.ixmeno.wifimapandreviews.ui.views.Searcher;
import com.ixmeno.wifimapandreviews.utils.GeoUtils;
import com.ixmeno.wifimapandreviews.utils.SettingsWifi;
import com.ixmeno.wifimapandreviews.utils.ui.FloatButtonBehavior;
import com.ixmeno.wifimapandreviews.utils.ui.MapBitmapFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class NetworksListFragment extends GoogleAnalyticsFragment {

    /**
     * Status codes for the empty-list panel; the state field records which one is already playing
     * so initViewState does not restart the same animation on every refresh.
     */
    private static final int STATE_NOLOC_NOSERVICE = 1;
    private static final int STATE_NOCONN = 2;
    private static final int STATE_CONNECTING = 3;
    private static final int STATE_NOLOC_WAITING = 4;
    private static final int STATE_NOCONN_SRVDOWN = 5;
    private static final boolean DEBUG = false;
    /**
     * Written in a background task by getConnectionInfo and read on the UI thread, hence volatile.
     * A null name means Wi-Fi is off or no WifiManager was available, an empty name means Wi-Fi is
     * on but not associated, and any other value is the SSID without quotes.
     */
    private volatile String sCurrentNetBSSID, sCurrentNetName;
    /**
     * Lottie compositions are loaded from assets on first use and cached here; each stays null
     * until its asset has loaded.
     */
    private LottieComposition oCompSearch;
    private LottieComposition oCompConn;
    private LottieComposition oCompNoConn;
    private LottieComposition oCompRadar;
    /**
     * Starts true so a location delivered before the first onResume is buffered in oLocToSendToUI
     * rather than applied to views.
     */
    private boolean isPaused = true;
    /**
     * Ensures the map is centred on the user only for the first fix after the fragment is created,
     * not on every later update.
     */
    private boolean isPointedToLocation = false;
    private boolean gotLocation = false;
    private RecyclerView oRecycler;
    /**
     * Built with the application context at field initialisation, so the adapter and its
     * NearestNetworksManager exist before onViewCreated and can receive setLocation calls.
     */
    private NetworksAdapter oAdapter = new NetworksAdapter(ProtoBaseApplication.getContext());
    private BroadcastReceiver oReceiver;
    private View frameStatus;
    private View frameCurrentConnection;
    private View frameConnected;
    private View frameNoConnect;
    private FloatingActionButton btnScaleMinus;
    private FloatingActionButton btnScalePlus;
    private FloatingActionButton btnLoc;
    private BottomSheetBehavior oBottomFrameBehavior;
    /**
     * Time of the last tap on the permission button; onRequestPermissionsResult only reacts to a
     * result that comes back within one second of it.
     */
    private long nTS_Requested;
    private ImageView btnReviews;
    private View btnWifiSwitch;
    private View framePermissions;
    private TextView tvErrorState;
    /**
     * Starts at 0, which matches none of the STATE_ codes, so the first initViewState with an
     * empty list always plays an animation and sets a message.
     */
    private int state;
    private LottieAnimationView imListState;
    private ImageView imListArrow;
    private TextView tvNoNetState;
    private TextView tvNoNetTitle;
    private TextView tvNetState;
    private TextView tvNetTitle;
    private LottieAnimationView imNetState;
    private LottieAnimationView imNoNetState;
    private TextView tvSpeed;
    private ImageView imSpeed;
    private TextView tvRange;
    private Animation animImRange;
    private View imRange;
    /**
     * Latest location in use; oLocToSendToUI holds a location received while paused until onResume
     * replays it.
     */
    private Location oLoc;
    private Location oLocToSendToUI;
    private Searcher searcher;
    private BigMapHolderFragment mapHolderFragment;
    /**
     * Set on resume so that one refresh pass runs and the connection panel is drawn even if the
     * network has not changed; updateVisibleConnectionInfo clears it on its first run.
     */
    private boolean isFirstStage;
    /**
     * Point for the network the device is connected to; reset to null on each connection change
     * and set only when NetworkManager knows that network.
     */
    private Point oConnPoint;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses a view the fragment already holds instead of inflating a second one.
        View rootView = getView();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_networks, container, false);
        }
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only when a single fine-location request with code 1654 comes back denied (a result
        // other than 0, PERMISSION_GRANTED) within 1000 ms of the button tap; in that case the
        // user is sent to the app's system settings page to grant it there.
        if (nTS_Requested > Dates.getTimeNow() - 1000 && requestCode == 1654 && permissions.length == 1 &&
                TextUtils.equals(permissions[0], Manifest.permission.ACCESS_FINE_LOCATION) && grantResults.length == 1 &&
                grantResults[0] != 0) // When denied
            try {
                // Opens the application details screen for this package; any failure to start it
                // is printed and ignored.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getLifecycleActivity().getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapHolderFragment = (BigMapHolderFragment) getChildFragmentManager().findFragmentById(R.id.fragment_map_container);

        searcher = view.findViewById(R.id.frame_search);

        tvNetTitle = view.findViewById(R.id.tv_wifi_title);
        tvNetState = view.findViewById(R.id.tv_wifi_state);
        imNetState = view.findViewById(R.id.im_wifi_state);
        tvNoNetTitle = view.findViewById(R.id.tv_nowifi_title);
        tvNoNetState = view.findViewById(R.id.tv_nowifi_state);
        imNoNetState = view.findViewById(R.id.im_nowifi_state);
        frameCurrentConnection = view.findViewById(R.id.frame_current_connection);
        frameConnected = view.findViewById(R.id.frame_connected);
        frameNoConnect = view.findViewById(R.id.frame_noconnect);
        // Tapping the connected panel opens the current point's info only once oConnPoint has been
        // resolved; the field is read once into a local because the background task may reset it
        // at any time.
        frameConnected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Point point = oConnPoint;
                if (point != null)
                    openPointInfo(point, 15);
            }
        });

        oRecycler = view.findViewById(R.id.list);
        oRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        oRecycler.setAdapter(oAdapter);

        imListArrow = view.findViewById(R.id.im_arrow);
        imListArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow toggles the sheet: expanded collapses it, every other state expands
                // it.
                if (oBottomFrameBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                    oBottomFrameBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                else
                    oBottomFrameBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        View bottomSheet = view.findViewById(R.id.bottom_sheet);

        // The sheet is sized to half the screen height, e.g. 1920 px tall gives 960 px.
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        //noinspection SuspiciousNameCombination
        layoutParams.height = (int) (displaymetrics.heightPixels * 0.5);


        oBottomFrameBehavior = BottomSheetBehavior.from(bottomSheet);
        oBottomFrameBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            private boolean isFirstTime = true;

            @Override
            public void onStateChanged(@NonNull View view, int i) {
                //при сворачивании списка показываем стрелку, в первый раз - с анимацией
                if (BottomSheetBehavior.STATE_COLLAPSED == i) {
                    imListArrow.setImageResource(R.drawable.ic_arrow_up);
                    ViewUtils.showView(imListArrow, 1000);

                    // Only the first collapse plays the hint animation; a repeat count of 5 makes
                    // it run six times in all.
                    if (isFirstTime) {
                        isFirstTime = false;
                        Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.offer_to_slide_up_animation);
                        animation.setRepeatCount(5);
                        imListArrow.startAnimation(animation);
                    }

                    // Building or sending the analytics event must not break the state change, so
                    // any exception is printed and ignored.
                    try {
                        EventCollector.createGAEvent(getLifecycleActivity().getClass().getSimpleName(), "NetworksListFragment_collapsed");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (BottomSheetBehavior.STATE_EXPANDED == i) {
                    imListArrow.setImageResource(R.drawable.ic_arrow_down);
                    ViewUtils.showView(imListArrow, 1000);
                    try {
                        EventCollector.createGAEvent(getLifecycleActivity().getClass().getSimpleName(), "NetworksListFragment_expanded");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else
                    ViewUtils.hideView(imListArrow, 1000);
            }

            @Override
            public void onSlide(@NonNull View view, float v) {
            }
        });
        // The sheet opens expanded so the list is seen first, then collapses after 5 seconds; that
        // collapse also triggers the first-time arrow hint in the callback above.
        oBottomFrameBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                oBottomFrameBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }, 5000);


        frameStatus = view.findViewById(R.id.frame_errors);

        imListState = view.findViewById(R.id.im_list_state);
        // The status animation loops until another composition replaces it.
        imListState.setRepeatCount(ValueAnimator.INFINITE);

        //уточнение разрешений с Андроид 6
        framePermissions = view.findViewById(R.id.frame_permissions);

        btnReviews = view.findViewById(R.id.btn_reviews);
        btnReviews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a Network from the current SSID and BSSID, attaches the last known
                // location when there is one, and opens the add-review screen for it.
                Network network = new Network(sCurrentNetName, sCurrentNetBSSID);
                Location loc = oLoc;
                if (loc != null)
                    network.updateLocation(loc);
                openAddReview(network, 15);
            }
        });

        // Assumes the host activity is MapsActivity; the speed test is opened through it.
        view.findViewById(R.id.frame_speedtest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MapsActivity)getLifecycleActivity()).openSpeedTestWithAd();
            }
        });
        tvSpeed = view.findViewById(R.id.tv_speed);
        imSpeed = view.findViewById(R.id.btn_speedtest);

        btnWifiSwitch = view.findViewById(R.id.btn_nowifi_switch);
        btnWifiSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns Wi-Fi on only when it is off and disables the button to block repeated
                // taps; updateVisibleConnectionInfo enables it again while Wi-Fi is still reported
                // off.
                WifiManager oWifiManager = (WifiManager) ProtoBaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
                if (oWifiManager != null && !oWifiManager.isWifiEnabled()) {
                    oWifiManager.setWifiEnabled(true);
                    v.setEnabled(false);
                }
            }
        });

        view.findViewById(R.id.btn_permit_loc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timestamp lets onRequestPermissionsResult spot a denial within one second;
                // the runtime request exists only from Android 6 (API 23), so on older versions
                // the tap records the time and does nothing else.
                nTS_Requested = Dates.getTimeNow();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] perm = new String[1];
                    perm[0] = Manifest.permission.ACCESS_FINE_LOCATION;
                    requestPermissions(perm, 1654);
                }
            }
        });

        tvErrorState = view.findViewById(R.id.tv_error_comment);

        btnLoc = view.findViewById(R.id.btn_map_location);
        // Hidden until the first location fix in onGotLocation or an explicit
        // showMyLocationControl call.
        btnLoc.hide();
        btnLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location loc = oLoc;
                if (loc != null) {
                    // The sheet collapses only when the map reports that it actually moved to the
                    // location.
                    if (mapHolderFragment.moveToLocation(oLoc.getLatitude(), oLoc.getLongitude()))
                        oBottomFrameBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
        btnScalePlus = view.findViewById(R.id.btn_map_scale_plus);
        btnScalePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapHolderFragment.scaleMapPlus();
            }
        });
        btnScaleMinus = view.findViewById(R.id.btn_map_scale_minus);
        btnScaleMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapHolderFragment.scaleMapMinus();
            }
        });

        ((CoordinatorLayout.LayoutParams) btnLoc.getLayoutParams()).setBehavior(new FloatButtonBehavior(2, 6));
        ((CoordinatorLayout.LayoutParams) btnScalePlus.getLayoutParams()).setBehavior(new FloatButtonBehavior(1, 2));
        ((CoordinatorLayout.LayoutParams) btnScaleMinus.getLayoutParams()).setBehavior(new FloatButtonBehavior(1, 64));

        // Must run after the views above are found: initSearch uses searcher and
        // mapHolderFragment, and initViewState writes to frameStatus, imListState, tvErrorState
        // and framePermissions.
        initSearch(view.getContext());
        initViewState();

        tvRange = view.findViewById(R.id.tv_range);
        imRange = view.findViewById(R.id.im_range);
        animImRange = AnimationUtils.loadAnimation(getContext(), R.anim.rotation_animation);
    }

    private void initSearch(Context context) {
        // When the searcher picks an address, the previous search marker is replaced, the map
        // moves there, the sheet collapses and the search input is closed by broadcast.
        searcher.setListener(address -> {
            mapHolderFragment.removeSearchMarker();
            mapHolderFragment.addSearchMarker(address.getLatitude(), address.getLongitude());
            mapHolderFragment.moveToLocation(address.getLatitude(), address.getLongitude());
            oBottomFrameBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            //закрываем окно ввода запроса
            WifiApplication.sendLocalBroadcast("com.ixmeno.intents.hide_search");
        });

        // Search queries arrive as local broadcasts with a "query" extra and a "submit" flag that
        // defaults to false, and are passed straight to the searcher.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String query = intent.getStringExtra("query");
                boolean submit = intent.getBooleanExtra("submit", false);
                searcher.startQuery(query, submit);
            }
        }, new IntentFilter("com.ixmeno.intents.open_search"));
    }

    /**
     * показывает состояние в панели статуса, если список пуст
     */
    private void initViewState() {
        boolean isConnectedToInternet = ConnectionUnit.isNetworkConnected();
        boolean isLocationServiceAvaileable = GeoUtils.isLocationProvidersAvailable();
        int cnt = oAdapter.getItemCount();
        // Priority when the list is empty: no location provider first, then no internet, then no
        // location fix yet, then a timed-out server, and otherwise the connecting state. Each
        // branch acts only when state differs, so repeated calls from the refresh loop keep the
        // running animation.
        if (cnt > 0)
            frameStatus.setVisibility(View.GONE);
        else {
            frameStatus.setVisibility(View.VISIBLE);

            if (!isConnectedToInternet || !isLocationServiceAvaileable) {
                if (!isLocationServiceAvaileable) { //if no location provider available
                    if (state != STATE_NOLOC_NOSERVICE) {
                        showListAnimation_NoLocation();
                        tvErrorState.setText(R.string.warning_no_location_no_service);
                    }
                } else {
                    if (state != STATE_NOCONN) { //if no network
                        showListAnimation_NoConnection();
                        tvErrorState.setText(R.string.warning_no_connect_no_internet);
                    }
                }
            } else {
                if (!gotLocation) { //если не получены координаты
                    if (state != STATE_NOLOC_WAITING) { //if no location fix
                        showListAnimation_WaitLocation();
                        tvErrorState.setText(R.string.warning_no_location_waiting);
                    }
                } else {
                    if (ConnectionUnit.isServerTimeoutedCheck(SettingsWifi.SRV_WIFI.get())) { //if server down
                        if (state != STATE_NOCONN_SRVDOWN) {
                            showListAnimation_ServerDown();
                            tvErrorState.setText(R.string.warning_no_connect_server_down);
                        }
                    } else if (state != STATE_CONNECTING) { //не перезапускаем анимацию, если состояние не изменилось
                        showListAnimation_Connecting();
                        tvErrorState.setText(R.string.warning_connecting);
                    }
                }
            }

            //если не даны разрешения, показываем кнопку для запроса
            framePermissions.setVisibility(GeoUtils.havePermissionsToGetLocation() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Same pattern for all status animations: with the composition cached, state is set and the
     * animation plays; otherwise the asset loads asynchronously, is cached, and initViewState runs
     * again to re-check conditions and take the cached path. State changes only when an animation
     * plays, so a failed load leaves it unchanged and the next call retries.
     */
    private void showListAnimation_WaitLocation() {
        if (oCompSearch != null) {
            state = STATE_NOLOC_WAITING;
            imListState.setComposition(oCompSearch);
            imListState.playAnimation();
        } else
            LottieComposition.Factory.fromAssetFileName(ProtoBaseApplication.getContext(), "search.json", new OnCompositionLoadedListener() {
                @Override
                public void onCompositionLoaded(LottieComposition composition) {
                    if (composition != null) {
                        oCompSearch = composition;
                        initViewState();
                    }
                }
            });
    }

    //показывает, что идёт подключение
    private void showListAnimation_Connecting() {
        // Plays the connecting animation, loading connect.json on first use.
        if (oCompConn != null) {
            state = STATE_CONNECTING;
            imListState.setComposition(oCompConn);
            imListState.playAnimation();
        } else
            LottieComposition.Factory.fromAssetFileName(ProtoBaseApplication.getContext(), "connect.json", new OnCompositionLoadedListener() {
                @Override
                public void onCompositionLoaded(LottieComposition composition) {
                    if (composition != null) {
                        oCompConn = composition;
                        initViewState();
                    }
                }
            });
    }

    /**
     * Shares search.json with the waiting state but records STATE_NOLOC_NOSERVICE, so switching
     * between the two restarts the animation and changes the message.
     */
    private void showListAnimation_NoLocation() {
        if (oCompSearch != null) {
            state = STATE_NOLOC_NOSERVICE;
            imListState.setComposition(oCompSearch);
            imListState.playAnimation();
        } else
            LottieComposition.Factory.fromAssetFileName(ProtoBaseApplication.getContext(), "search.json", new OnCompositionLoadedListener() {
                @Override
                public void onCompositionLoaded(LottieComposition composition) {
                    if (composition != null) {
                        oCompSearch = composition;
                        initViewState();
                    }
                }
            });
    }

    /**
     * noInternet.json is shared with the server-down state; each records its own state code.
     */
    private void showListAnimation_NoConnection() {
        if (oCompNoConn != null) {
            state = STATE_NOCONN;
            imListState.setComposition(oCompNoConn);
            imListState.playAnimation();
        } else
            LottieComposition.Factory.fromAssetFileName(ProtoBaseApplication.getContext(), "noInternet.json", new OnCompositionLoadedListener() {
                @Override
                public void onCompositionLoaded(LottieComposition composition) {
                    if (composition != null) {
                        oCompNoConn = composition;
                        initViewState();
                    }
                }
            });
    }

    /**
     * Same loading pattern as the other status animations, written as a lambda.
     */
    private void showListAnimation_ServerDown() {
        if (oCompNoConn != null) {
            state = STATE_NOCONN_SRVDOWN;
            imListState.setComposition(oCompNoConn);
            imListState.playAnimation();
        } else
            LottieComposition.Factory.fromAssetFileName(ProtoBaseApplication.getContext(), "noInternet.json", composition -> {
                if (composition != null) {
                    oCompNoConn = composition;
                    initViewState();
                }
            });
    }

    /**
     * Called by the host to reveal the zoom buttons.
     */
    public void showZoomControls() {
        btnScalePlus.show();
        btnScaleMinus.show();
    }

    /**
     * Called by the host to reveal the location button before a fix arrives here.
     */
    public void showMyLocationControl() {
        btnLoc.show();
    }

    public void onGotLocation(Location loc) {
        // While paused even a null location replaces the buffered one, so only the latest call is
        // replayed on resume.
        if (isPaused) { //на паузе запоминаем координаты до возобновления
            oLocToSendToUI = loc;
            return;
        }

        // When active a null location is ignored; a real one clears the buffer, becomes oLoc and
        // refreshes the status panel, which may switch from waiting to connecting.
        if (loc != null) {
            if (!gotLocation) {
                gotLocation = true;
                btnLoc.show();
            }
            oLocToSendToUI = null;
            this.oLoc = loc;
            initViewState();
            // Failures in the manager or searcher are printed only, so centring the map below
            // still happens.
            try {
                oAdapter.oNearestNetworksManager.setLocation(loc);
                searcher.setLocation(loc);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Centres the map once, on the first fix while active.
            if (!isPointedToLocation) {
                isPointedToLocation = true;
                mapHolderFragment.moveToLocation(loc.getLatitude(), loc.getLongitude());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered on start and removed on stop, so filter and card broadcasts
        // are handled only while the fragment is started.
        checkReceiverAndRegister();
    }

    @Override
    public void onStop() {
        unregisterReceiver();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // isPaused must be cleared before replaying the buffered location, because onGotLocation
        // returns early while paused. isFirstStage is set before scheduleRefresh so the first pass
        // redraws the connection panel; the first tick runs after 100 ms, then every 3000 ms.
        isPaused = false;
        if (oLocToSendToUI != null) //через координаты состояние обновим
            onGotLocation(oLocToSendToUI);
        isFirstStage = true;
        oAdapter.scheduleRefresh(100);
        mapHolderFragment.resume();
    }

    @Override
    public void onPause() {
        // With isPaused set, the refresh loop stops rescheduling once isFirstStage is also false.
        isPaused = true;
        mapHolderFragment.pause();
        super.onPause();
    }

    private void checkReceiverAndRegister() {
        // The receiver is created once and reused on every onStart.
        if (oReceiver == null) {
            oReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // set_filter_value carries the filter in "value" (default 0); cards.shown and
                    // cards.hidden swap the scale-minus button's offset behavior.
                    if ("com.ixmeno.intents.set_filter_value".equals(action)) {
                        int value = intent.getIntExtra("value", 0);
                        setFilter(value);
                    } else if ("com.ixmeno.cards.shown".equals(action)) {
                        ((CoordinatorLayout.LayoutParams) btnScaleMinus.getLayoutParams()).setBehavior(new FloatButtonBehavior(1, 164));
                    } else if ("com.ixmeno.cards.hidden".equals(action)) {
                        ((CoordinatorLayout.LayoutParams) btnScaleMinus.getLayoutParams()).setBehavior(new FloatButtonBehavior(1, 64));
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixmeno.intents.set_filter_value");
        filter.addAction("com.ixmeno.cards.shown");
        filter.addAction("com.ixmeno.cards.hidden");

        LocalBroadcastManager.getInstance(ProtoBaseApplication.getContext()).registerReceiver(oReceiver, filter);
    }

    private void unregisterReceiver() {
        if (oReceiver != null) {
            LocalBroadcastManager.getInstance(ProtoBaseApplication.getContext()).unregisterReceiver(oReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        // The online review and geo caches are released together with the view.
        DbReviewOnlineCache.destroy();
        DbGeoOnlineCache.destroy();
        super.onDestroyView();
    }

    /**
     * The map applies the filter first; the refresh_filter_value broadcast then tells other
     * listeners that the value changed.
     */
    public void setFilter(int nFilterVal) {
        mapHolderFragment.setFilterMode(nFilterVal);

        //подача данных об изменении фильтра
        ProtoBaseApplication.sendLocalBroadcast("com.ixmeno.intents.refresh_filter_value");
    }

    private void obtainPointAndShowInfo() {
        // Runs in a background task. On a connection change or the first pass, oConnPoint is reset
        // and the panel drawn at once with just the name; then, if NetworkManager knows the
        // network, a current Point is built, filled by GeoManager and the panel is drawn again so
        // the reviews button and the speed fallback reflect it.
        ExchangeCommander.execute(() -> {
            //изменилось ли текущее подключение
            boolean wifiKnown = getConnectionInfo();

            if (wifiKnown || isFirstStage) { //при смене сети или при первом запуске
                oConnPoint = null;

                updateVisibleConnectionInfo();

                Network oNet = NetworkManager.getNetwork(sCurrentNetName, sCurrentNetBSSID);
                if (oNet != null) {
                    oConnPoint = new Point(oNet);
                    oConnPoint.setIsCurrent();
                    GeoManager.getInstance(getContext()).fillPoint(oConnPoint);
                    updateVisibleConnectionInfo();
                }
            }
        });
    }

    /**
     * Reads the Wi-Fi state and returns true only when the SSID differs from the stored one, in
     * which case both name and BSSID are stored. Only the name is compared: roaming between access
     * points of the same SSID returns false and keeps the old BSSID. Turning Wi-Fi on without
     * associating changes null to "" and counts as a change.
     */
    private boolean getConnectionInfo() {
        WifiManager oWifiManager = (WifiManager) ProtoBaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);

        String sNewNetName = null;
        String sNewNetBSSID = null;

        if (oWifiManager != null && oWifiManager.isWifiEnabled()) {
            WifiInfo oWifiInfo = oWifiManager.getConnectionInfo();
            // Only a COMPLETED supplicant state counts as connected; any other state gives an
            // empty name and a null BSSID.
            if (oWifiInfo != null && oWifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                sNewNetName = Network.RemoveQuotation(oWifiInfo.getSSID());
                sNewNetBSSID = oWifiInfo.getBSSID();
            } else {
                sNewNetName = "";
            }
        }

        boolean wifiKnown = !TextUtils.equals(sNewNetName, sCurrentNetName);
        if (wifiKnown) {
            sCurrentNetName = sNewNetName;
            sCurrentNetBSSID = sNewNetBSSID;
        }

        return wifiKnown;
    }

    private void updateVisibleConnectionInfo() {
        // Panel updates must run on the UI thread because callers are background tasks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing the flag here ends the first-stage pass, after which a paused refresh
                // loop stops.
                if (isFirstStage) isFirstStage = false;

                // Null name means Wi-Fi is off: shows the off panel and re-enables the switch
                // button disabled by its last tap.
                if (sCurrentNetName == null) {
                    frameConnected.setVisibility(View.GONE);
                    frameNoConnect.setVisibility(View.VISIBLE);
                    btnWifiSwitch.setEnabled(true);
                    btnWifiSwitch.setVisibility(View.VISIBLE);
                    imNoNetState.setImageResource(R.drawable.ic_wifi_off);
                    tvNoNetState.setText(R.string.networks_wifi_off_comment);
                    tvNoNetTitle.setText(R.string.networks_wifi_off);
                } else if (!TextUtils.isEmpty(sCurrentNetName) && sCurrentNetBSSID != null) {
                    //вывод точки подключения
                    frameConnected.setVisibility(View.VISIBLE);
                    frameNoConnect.setVisibility(View.GONE);
                    btnReviews.setVisibility(oConnPoint != null ? View.GONE : View.VISIBLE);

                    imNetState.setImageResource(R.drawable.ic_marker_blue);
                    tvNetState.setText(R.string.networks_item_connected);
                    tvNetTitle.setText(sCurrentNetName);

                    //получение и вывод скорости и ее описания
                    long speed = 0;
                    // Speed comes from stored notification data keyed by SSID when it has a
                    // "speed" entry, otherwise from the resolved point's nSpeed times 1000, e.g.
                    // 2500 gives 2,500,000.
                    JSONObject data = DbNotifications.getInstance(ProtoBaseApplication.getContext()).getData(sCurrentNetName);

                    if (data != null && data.has("speed")) {
                        speed = data.optLong("speed");
                    } else {
                        if (oConnPoint != null) {
                            speed = oConnPoint.nSpeed * 1000L;
                        }
                    }
                    if (speed > 0) {
                        tvSpeed.setText(SpeedUtils.humanReadableByteCount(speed, true));
                        int colorResId;
                        // Above 4,000,000 is green, above 1,000,000 orange, anything else gray;
                        // e.g. 2,500,000 is orange.
                        if (speed > 4000000) {
                            colorResId = ContextCompat.getColor(imSpeed.getContext(), R.color.color_point_green);
                        } else if (speed > 1000000) {
                            colorResId = ContextCompat.getColor(imSpeed.getContext(), R.color.color_point_orange);
                        } else {
                            colorResId = ContextCompat.getColor(imSpeed.getContext(), R.color.color_point_gray);
                        }
                        imSpeed.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
                        tvSpeed.setTextColor(colorResId);
                    } else {
                        // Zero or negative speed means unknown and is shown as "? Mbps" in gray.
                        tvSpeed.setText("? Mbps");
                        int colorResId = ContextCompat.getColor(imSpeed.getContext(), R.color.color_point_gray);
                        imSpeed.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
                        tvSpeed.setTextColor(colorResId);
                    }
                } else {
                    //нет точки подключения
                    frameConnected.setVisibility(View.GONE);
                    frameNoConnect.setVisibility(View.VISIBLE);
                    tvNoNetState.setText(R.string.networks_not_connected_comment);
                    tvNoNetTitle.setText(R.string.networks_not_connected);
                    btnWifiSwitch.setVisibility(View.GONE);
                    if (oCompRadar != null) {
                        startRadarAnimation();
                    } else {
                        // The radar composition loads on first use; if loading fails the static
                        // blue marker is shown instead.
                        LottieComposition.Factory.fromAssetFileName(ProtoBaseApplication.getContext(), "radar.json", new OnCompositionLoadedListener() {
                            @Override
                            public void onCompositionLoaded(LottieComposition composition) {
                                if (composition != null) {
                                    oCompRadar = composition;
                                    startRadarAnimation();
                                } else
                                    imNoNetState.setImageResource(R.drawable.ic_marker_blue);
                            }
                        });
                    }
                }

                // The panel's contents changed visibility or size, so it is laid out again.
                frameCurrentConnection.requestLayout();
            }

            private void startRadarAnimation() {
                // Clears any static image first so the radar is not drawn over the earlier icon.
                imNoNetState.setImageDrawable(null);
                imNoNetState.setComposition(oCompRadar);
                imNoNetState.setRepeatCount(ValueAnimator.INFINITE);
                imNoNetState.playAnimation();
            }
        });
    }

    public void openPointInfo(Point oPoint, float nZoom) {
        // Does nothing unless the host is MapsActivity. The distance is sent as whole kilometres,
        // truncated, e.g. 2,750 m gives 2, and is 0 without a location; the label records whether
        // the sheet was collapsed or expanded.
        FragmentActivity activity = getLifecycleActivity();
        if (activity instanceof MapsActivity) {
            long distKm = 0;
            if (oLoc != null)
                distKm = (long) (oPoint.getLocation().distanceTo(oLoc) / 1000.f);

            EventCollector.createGAEvent("map", "open_point",
                    "from_list_state_" + (BottomSheetBehavior.STATE_COLLAPSED == oBottomFrameBehavior.getState() ? "collapsed" : "expanded"),
                    distKm);
            EventCollector.createEvent("open_point", "point_" + oPoint.oID.getKey(), Dates.getTimeNow());
            ((MapsActivity) activity).openPointInfoWithAd(oPoint, nZoom);
        }
    }

    private void openAddReview(Object oNetOrPoint, float zoom) {
        // Opens SubActivity in "myreview" mode with the saved state of either a Point or a
        // Network; any other object gets only the mode extra.
        Intent i = new Intent(getLifecycleActivity(), SubActivity.class);
        i.putExtra("act", "myreview");

        if (oNetOrPoint instanceof Point) {
            Point oPoint = (Point) oNetOrPoint;
            i.putExtra("point", oPoint.getState());
            EventCollectorBase.createEvent("open_addreview_point", "point_" + oPoint.oID.getKey(), Dates.getTimeNow());
        } else if (oNetOrPoint instanceof Network) {
            Network oNet = (Network) oNetOrPoint;
            i.putExtra("network", oNet.getState());
            EventCollectorBase.createEvent("open_addreview_net", "net_" + oNet.getKey(), Dates.getTimeNow());
        }
        startActivity(i);
    }

    public boolean onBackPressed() {
        // Consumes Back only when the sheet is expanded, collapsing it in a posted task on the
        // main thread; returns false otherwise so the caller handles Back itself.
        if (BottomSheetBehavior.STATE_EXPANDED == oBottomFrameBehavior.getState()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    oBottomFrameBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Row for one point. sKey records which point the row shows, so an address that arrives after
     * the row was recycled for another point is dropped.
     */
    private class ViewHolder extends RecyclerView.ViewHolder implements AddressManager.OnPointAddressListener {
        final TextView tvSSD;
        final TextView tvTitle;
        final TextView tvAddr;
        final ImageView imLevel;
        final ImageView imType;
        final TextView tvReviews;
        final TextView tvReviewsCnt;
        final ImageView imLast;
        final TextView tvLast;
        String sKey;

        public ViewHolder(View itemView) {
            super(itemView);
            tvSSD = itemView.findViewById(R.id.tv_network_ssd);
            tvTitle = itemView.findViewById(R.id.tv_network_title);
            tvAddr = itemView.findViewById(R.id.tv_network_address);
            imLevel = itemView.findViewById(R.id.im_level);
            imType = itemView.findViewById(R.id.im_network_type);
            tvReviews = itemView.findViewById(R.id.tv_reviews_rating);
            tvReviewsCnt = itemView.findViewById(R.id.tv_reviews_count);
            imLast = itemView.findViewById(R.id.im_last_connect);
            tvLast = itemView.findViewById(R.id.tv_last_connect);
        }

        @Override
        public void onGotAddress(Point oPoint, Address address) {
            // Updates the address line only if the row still shows the point the address was
            // requested for.
            if (sKey.equals(oPoint.getKey())) {
                tvAddr.setText(String.format("(%s) %s", oPoint.sDist, oPoint.sAddress));
            }
        }
    }

    /**
     * Holds the sorted nearby points, guarded by synchronized on oList where the list is replaced
     * or counted. For users without a subscription or VIP status and with more than 3 points, an
     * advert row is inserted at adapter position 2; e.g. 5 points give 6 rows, position 2 is the
     * advert and position 5 is point 4.
     */
    private class NetworksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements NearestNetworksManager.NearestNetworksCallback {
        private final ArrayList<Item> oList = new ArrayList<>();
        private final NearestNetworksManager oNearestNetworksManager;
        //сортировка по расстоянию, затем по ключу
        Comparator<Point> oRemoteComparator = new Comparator<Point>() {
            @Override
            public int compare(Point lhs, Point rhs) {
                if (lhs != null && lhs.equals(rhs)) return 0;
                try {
                    int result = (int) ((lhs == null ? 0 : lhs.fDist) - (rhs == null ? 0 : rhs.fDist));
                    if (result != 0) return result;
                    result = lhs.getKey().compareTo(rhs.getKey());
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            }
        };
        /**
         * The row tag holds the list index already corrected for the advert row in
         * onBindViewHolder; the point opens at zoom 17.
         */
        private View.OnClickListener onItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getLifecycleActivity() != null) {
                    try {
                        int pos = (int) v.getTag();
                        Point point = (Point) oList.get(pos);
                        openPointInfo(point, 17);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        private MapBitmapFactory oMapBitmapFactory;
        /**
         * Set by the manager's change callback and consumed by the refresh loop, so many changes
         * between ticks cause one rebuild.
         */
        private boolean haveNewNearest = false;

        NetworksAdapter(Context context) {
            oNearestNetworksManager = new NearestNetworksManager(context, this);
            oMapBitmapFactory = MapBitmapFactory.getInstance(context.getResources());
        }

        /**
         * Runs only while resumed or during the first stage. Each tick starts a connection check
         * and posts a delayed task that rebuilds the list if flagged and reschedules itself with
         * 3000 ms; once paused with isFirstStage cleared, the chain ends until onResume starts it
         * again.
         */
        private void scheduleRefresh(int delayMs) {
            if (!isPaused || isFirstStage) {
                obtainPointAndShowInfo();

                ExchangeCommander.execute(() -> {
                    if (haveNewNearest) {
                        haveNewNearest = false;
                        updateNearestNetworks();
                    }
                    scheduleRefresh(3000);
                }, delayMs);
            }
        }

        @Override
        public int getItemViewType(int position) {
            //на позиции 2 показываем плашку рекламы, если нет подписки и VIP
            if (position == 2 && !SettingsCommon.bSubscrPurchased && !LoyaltyManager.getInstance(getContext()).isVIP()) {
                // View type 1 marks the advert row; every other row uses type 0.
                return 1; //plate to show
            }
            return 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Advert rows inflate their own layout and holder; point rows share a single click
            // listener that reads the row tag.
            if (viewType == 1) { //plate to show
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_point_advert, parent, false);
                return new AdvertViewHolder(view, "ca-app-pub-0000000000000000/0000000000");
            }

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_point, parent, false);
            itemView.setOnClickListener(onItemClickListener);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holderUn, int position) {

            // Advert rows only refresh their advert and skip point binding.
            if (holderUn instanceof AdvertViewHolder) {
                ((AdvertViewHolder) holderUn).updateAdvert();
                return;
            }

            Log.i("Position:" + position);
            ViewHolder holder = (ViewHolder) holderUn;

            int isPlate = 0;
            // Rows after the advert map back one list index when the advert is shown, e.g. adapter
            // position 4 binds point 3.
            if (position > 2 && !SettingsCommon.bSubscrPurchased && !LoyaltyManager.getInstance(getContext()).isVIP()) { //с учетом плашки рекламы
                isPlate = 1;
            }

            position -= isPlate;
            Log.i("pos:" + position + " Size = " + oList.size());
            Item iItem = oList.get(position);

            if (iItem instanceof Point) {
                Point oPoint = (Point) iItem;

                // The key is set before the address request so onGotAddress can match the callback
                // to this row.
                holder.sKey = oPoint.getKey();
                holder.tvTitle.setText(oPoint.getName());
                holder.tvSSD.setText(oPoint.oID.sSSID);

                // Shows "..." until AddressManager reports the address; the holder itself is the
                // listener.
                holder.tvAddr.setText(String.format("(%s) %s", oPoint.sDist, TextUtils.isEmpty(oPoint.sAddress) ? "..." : oPoint.sAddress));
                if (TextUtils.isEmpty(oPoint.sAddress)) {
                    AddressManager.getAddress(oPoint, holder);
                }

                holder.imLevel.setImageBitmap(oMapBitmapFactory.getNetworkImage(oPoint, false));

                // nType 0 shows the unknown lock, 1 and 2 the open lock, 3 the closed lock.
                switch (oPoint.nType) {
                    case 0:
                        holder.imType.setImageResource(R.drawable.ic_unknwn_lock);
                        break;
                    case 1:
                    case 2:
                        holder.imType.setImageResource(R.drawable.ic_open_lock);
                        break;
                    case 3:
                        holder.imType.setImageResource(R.drawable.ic_close_lock);
                        break;
                }
                long tsLast = oPoint.getLastTimeConnected();

                if (tsLast > 0) {
                    // старше 45 дней - выводим дату
                    if (Math.abs(Dates.getTimeNow() - tsLast) > 45L * 24 * 60 * 60 * 1000)
                        holder.tvLast.setText(String.format(Locale.getDefault(), "%tD", tsLast));
                    else
                        holder.tvLast.setText(Dates.getElapsedTime(holder.tvLast.getContext(),
                                Dates.getTimeNow(), tsLast));

                    holder.tvLast.setVisibility(View.VISIBLE);
                    holder.imLast.setVisibility(View.VISIBLE);
                } else {
                    holder.tvLast.setVisibility(View.GONE);
                    holder.imLast.setVisibility(View.GONE);
                }

                // Rating and review count are shown only when the rating is positive.
                short nRating = oPoint.oProfile.nWifiRate;
                if (nRating > 0) {
                    holder.tvReviews.setText(Network.getRatingString(nRating));
                    holder.tvReviews.setVisibility(View.VISIBLE);
                    holder.tvReviewsCnt.setText(String.format("(%d)", oPoint.oProfile.nReviewsCount));
                    holder.tvReviewsCnt.setVisibility(View.VISIBLE);
                } else {
                    holder.tvReviews.setVisibility(View.GONE);
                    holder.tvReviewsCnt.setVisibility(View.GONE);
                }
                // Stores the corrected list index for the shared click listener.
                holder.itemView.setTag(position);
            }
        }

        @Override
        public int getItemCount() {
            // Locked so the count is consistent with a concurrent list replacement; adds one for
            // the advert row under the same conditions described above.
            synchronized (oList) {
                return oList.size() + ((oList.size() > 3) && !SettingsCommon.bSubscrPurchased && !LoyaltyManager.getInstance(getContext()).isVIP() ? 1 : 0);
            }
        }

        @Override
        public void onChangeNearest() {
            // Only raises the flag; the refresh loop rebuilds the list on its next tick.
            haveNewNearest = true;
        }

        @Override
        public void onStateLoading(final int radius) {
            // Shows the current search radius in metres and spins the range icon, posted through
            // the view so the work runs on its UI thread.
            tvRange.post(new Runnable() {
                @Override
                public void run() {
                    tvRange.setText(radius + "m");
                    imRange.startAnimation(animImRange);
                }
            });
        }

        @Override
        public void onStateFinish() {
            // Leaves the spinner running while a newer result is pending or when nothing is
            // animating; otherwise cancels the animation on the UI thread.
            if (haveNewNearest || imRange.getAnimation() == null) return;

            imRange.post(new Runnable() {
                @Override
                public void run() {
                    if (imRange.getAnimation() != null) {
                        imRange.getAnimation().cancel();
                    }

                }
            });

        }

        private void updateNearestNetworks() {
            // Sorts the manager's snapshot, swaps it into oList under the lock, then notifies the
            // adapter and refreshes the status panel on the UI thread.
            Point[] networks = oNearestNetworksManager.getNearestNetworks();

            Arrays.sort(networks, oRemoteComparator);

            final List<Point> list = Arrays.asList(networks);

            synchronized (oList) {
                oList.clear();
                oList.addAll(list);
            }

            runOnUiThread(() -> {
                if (!isAdded()) return; // the screen was closed while the list loaded
                notifyDataSetChanged();
                initViewState();
            });
            // The caller has already cleared haveNewNearest, so this call can stop the range
            // spinner.
            onStateFinish();

            // With fewer than 10 points and the manager reporting hasConnected, the search radius
            // is widened and setLocation(null) is passed to the manager.
            if (oList.size() < 10 && oNearestNetworksManager.hasConnected()) {
                oNearestNetworksManager.incMaxDistance();
                oNearestNetworksManager.setLocation(null);
            }
        }
    }
}
