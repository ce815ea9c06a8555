/*
 * Shows a short, self-clearing feed of recent user actions (speed tests, reviews, added networks)
 * as bubbles in a vertical list. Attaching to a window starts an ActionManager, whose fetches
 * deliver items through onGotData, and registers a local receiver that shows or hides the list;
 * detaching undoes both. The adapter appends fetched items on the main thread and shows at most
 * MAX_BUBBLES of them. For each bubble shown it schedules a delayed removal of the oldest, so the
 * feed works through its backlog. Each holder resolves its place name and flag in the background
 * and drops results once it has been rebound.
 */
package com.ixmeno.wifimapandreviews.bubbles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Imaginerium;
import com.ixmeno.lib.exchange.common.Servers;
import com.ixmeno.lib.exchange.gui.ViewUtils;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.WifiApplication;
import com.ixmeno.wifimapandreviews.model.Network;
import com.ixmeno.wifimapandreviews.model.Point;
import com.ixmeno.wifimapandreviews.ui.speedtest.SpeedUtils;
import com.ixmeno.wifimapandreviews.utils.ui.NetworkVisUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.recyclerview.animators.FadeInLeftAnimator;
import jp.wasabeef.recyclerview.animators.FadeInRightAnimator;

public class ActionsBubbleListView extends RecyclerView implements ActionManager.ActionsFeedListener, HandlerOwning {
    private static final boolean DEBUG = false;
    /**
     * Cap on how many bubbles are visible at once; getItemCount, addItems and the removal cycle
     * all read it, and zero or less turns the feature off.
     */
    private static int MAX_BUBBLES = 3;
    private static final Servers SRV_FLAGS = new Servers("https", "static.example", 443, "img/flags/");
    private BubblesAdapter adapter;
    private ActionManager actman;
    /**
     * Created once and reused across attach and detach; detaching only unregisters it.
     */
    private BroadcastReceiver brListener;

    public ActionsBubbleListView(Context context) {
        super(context);
        init();
    }

    public ActionsBubbleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionsBubbleListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        MAX_BUBBLES = 3;
        // With a zero cap no adapter is set; startManager returns early for the same cap, so no
        // data ever reaches the missing adapter.
        if (MAX_BUBBLES == 0) return;
        setAdapter(adapter = new BubblesAdapter(this));
        setLayoutManager(new LinearLayoutManager(getContext()));
        setItemAnimator(getResources().getBoolean(R.bool.is_right_to_left) ? new FadeInRightAnimator() : new FadeInLeftAnimator());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Fetching starts before the show/hide receiver is registered; onDetachedFromWindow stops
        // and unregisters both.
        startManager();
        initListeners();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopManager();
        deleteListeners();
        super.onDetachedFromWindow();
    }

    private void initListeners() {
        if (brListener == null) {
            brListener = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    // A show request restarts fetching and fades the list in over 400 ms; a hide
                    // request stops fetching, which saves the last seen timestamp, and fades the
                    // list out.
                    if ("com.ixmeno.intents.show_bubbles".equals(intent.getAction())) {
                        startManager();
                        ViewUtils.showView(ActionsBubbleListView.this, 400L);
                    } else if ("com.ixmeno.intents.hide_bubbles".equals(intent.getAction())) {
                        stopManager();
                        ViewUtils.hideView(ActionsBubbleListView.this, 400L);

                    }
                }
            };
        }
        IntentFilter oFilter = new IntentFilter();
        oFilter.addAction("com.ixmeno.intents.show_bubbles");
        oFilter.addAction("com.ixmeno.intents.hide_bubbles");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(brListener, oFilter);
    }

    private void deleteListeners() {
        if (brListener != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(brListener);
        }
    }

    private void startManager() {
        if (MAX_BUBBLES <= 0) return;
        if (actman == null) {
            // The manager is created on the first start and reused afterwards, so its in-memory
            // timestamps survive pause and resume.
            actman = new ActionManager(getContext(), this);
        }
        actman.start();
    }

    private void stopManager() {
        if (actman != null) {
            // ActionManager.stop cancels the pending fetch and saves the newest stored item's
            // timestamp to preferences.
            actman.stop();
        }
    }

    @Override
    public void onGotData(List<BubbleViewActions.ActionBase> actionList) {
        adapter.addItems(actionList);
    }

    @Override
    public boolean needData() {
        // Fetching pauses once 20 items are stored, visible or waiting; the removal cycle brings
        // the count back down.
        return adapter.list.size() < 20;
    }

    @Override
    public BubbleViewActions.ActionBase getLastItem() {
        // The newest stored item, whose timestamp ActionManager.stop saves; null when nothing is
        // stored.
        if (adapter.list.size() > 0)
            return adapter.list.get(adapter.list.size() - 1);
        else
            return null;
    }

    /**
     * While no click listener is set, removeStarterRunnable posts no removals, so the bubbles
     * already shown stay in place.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        if (adapter != null)
            adapter.listener = listener;
    }

    public void pause() {
        stopManager();
    }

    public void resume() {
        startManager();
    }

    /**
     * Keeps every fetched item in arrival order in list; only the first MAX_BUBBLES are bound, and
     * the rest wait until removals move them up.
     */
    static class BubblesAdapter extends RecyclerView.Adapter<BubbleViewHolder> implements View.OnClickListener {
        private final HandlerOwning handlerOwner;
        private OnItemClickListener listener;
        private ArrayList<BubbleViewActions.ActionBase> list = new ArrayList<>();

        BubblesAdapter(HandlerOwning handlerOwner) {
            this.handlerOwner = handlerOwner;
        }

        @Override
        public BubbleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // viewType is the ordinal returned by getItemViewType, so it maps back to the same
            // Types constant.
            BubbleViewActions.Types type = BubbleViewActions.Types.values()[viewType];
            int layout = 0;
            switch (type) {
                case TYPE_SPEED:
                    layout = R.layout.view_bubble_test;
                    break;
                case TYPE_REVIEW:
                    layout = R.layout.view_bubble_review;
                    break;
                case TYPE_NETWORK:
                    layout = R.layout.view_bubble_net;
                    break;
            }
            View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            // Every bubble reports clicks to this adapter, which finds the item through the view's
            // tag.
            v.setOnClickListener(this);
            return new BubbleViewHolder(v);
        }

        @Override
        public void onBindViewHolder(BubbleViewHolder holder, int position) {
            holder.applyItem(list.get(position));
            // The holder is stored as the tag so onClick reads its current position, which moves
            // when an older bubble is removed.
            holder.itemView.setTag(holder);
        }

        @Override
        public int getItemCount() {
            return Math.min(list.size(), MAX_BUBBLES);
        }

        @Override
        public int getItemViewType(int position) {
            return list.get(position).type.ordinal();
        }

        public void addItems(final List<BubbleViewActions.ActionBase> addlist) {
            // The list is changed only on the main thread: through the owner's Handler, or, before
            // the owner is attached (a fetch started in onResume may answer first), the main looper.
            Handler handler = handlerOwner.getHandler() != null ? handlerOwner.getHandler() : new Handler(android.os.Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int pos = list.size();
                    list.addAll(addlist);
                    // Example with a cap of 3: one item shown and four added gives pos 1 and size
                    // 5; i takes 2 and 3, inserting rows 1 and 2, then stops at 4, so two removals
                    // are scheduled.
                    for (int i=pos + 1; i <= list.size(); i++) {
                        if (i > MAX_BUBBLES) break;
                        // i counts 1-based positions, so i-1 is the zero-based row; items beyond
                        // the cap are stored but get no insert notice and no removal timer.
                        notifyInsertedAndScheduleRemove(i-1);
                    }
                }
            });
        }

        private void notifyInsertedAndScheduleRemove(final int pos) {
            notifyItemInserted(pos);
            // The delay grows with the cap: with 3 it falls between 4500 and 8500 ms, and the
            // random part spreads the removals apart.
            ExchangeCommander.execute(removeStarterRunnable, (long) (MAX_BUBBLES * 1500 + Math.random() * 4000));
        }

        private Runnable removeStarterRunnable = new Runnable() {
            @Override
            public void run() {
                // A removal is posted only if a click listener is set and the owner's Handler is
                // non-null; otherwise this timer ends without removing anything.
                if (listener != null) {
                    Handler handler = handlerOwner.getHandler();
                    if (handler != null) handler.post(removeRunnable);
                }
            }
        };

        private Runnable removeRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread through the owner's Handler, the same thread that
                // applies addItems' changes.
                if (list.size() > 0) {
                    list.remove(0);
                    notifyItemRemoved(0);
                }
                // If items are still waiting, the one that has just moved into the last visible
                // row is reported inserted and gets its own timer. With a cap of 3, five items
                // become four, row 2 is inserted, and the visible count stays at 3.
                if (list.size() >= MAX_BUBBLES)
                    notifyInsertedAndScheduleRemove(MAX_BUBBLES-1);
            }
        };

        @Override
        public void onClick(View v) {
            // A failure in the lookup or a cast is caught and printed, so a click never
            // throws.
            try {
                int pos = ((BubbleViewHolder) v.getTag()).getAdapterPosition();
                BubbleViewActions.ActionBase item = list.get(pos);
                if (listener != null)
                    listener.onBubbleClick(item.loc.latitude, item.loc.longitude, item.netID);

                // Builds an analytics label such as "type_net_" plus the SSID, "type_speed_" plus
                // the formatted speed, or "type_review_" plus the rating text.
                String evt = "type_";
                switch (item.type) {
                    case TYPE_NETWORK:
                        evt += "net_"+item.netID.sSSID;
                        break;
                    case TYPE_SPEED:
                        evt += "speed_"+ SpeedUtils.humanReadableByteCount(((BubbleViewActions.ActionSpeedtest) item).speed, true);
                        break;
                    case TYPE_REVIEW:
                        evt += "review_"+Network.getRatingString(((BubbleViewActions.ActionReviewAdded) item).rate);
                        break;
                    default:
                        evt += "unknown";
                        break;
                }
                EventCollector.createGAEvent("map", "bubble_click", evt, 1L);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds one item into its views and looks up its place; currentLoc marks which item the holder
     * shows now.
     */
    private static class BubbleViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvNet;
        private final TextView tvSpeed;
        private final TextView tvRating;
        private final TextView tvLoc;
        private final ImageView imSpot;
        private final ImageView imLoc;
        /**
         * Written in setLocation and read by the background lookup, hence volatile. It is compared
         * by reference so that results for an earlier item are dropped.
         */
        private volatile LatLng currentLoc;

        public BubbleViewHolder(View itemView) {
            super(itemView);
            tvNet = itemView.findViewById(R.id.tv_net);
            tvSpeed = itemView.findViewById(R.id.tv_speed);
            tvRating = itemView.findViewById(R.id.rating);
            tvLoc = itemView.findViewById(R.id.tv_loc);
            imLoc = itemView.findViewById(R.id.im_loc);
            imSpot = itemView.findViewById(R.id.im_spot);
        }

        public void applyItem(BubbleViewActions.ActionBase item) {
            try {
                // Location is set for every kind. Which text field is filled depends on the item's
                // class, and only speed and review bubbles show a spot icon.
                setLocation(item.loc);
                if (item instanceof BubbleViewActions.ActionSpeedtest) {
                    tvSpeed.setText(SpeedUtils.humanReadableByteCount(((BubbleViewActions.ActionSpeedtest) item).speed, true));
                    setType(item.spottype);
                } else if (item instanceof BubbleViewActions.ActionReviewAdded) {
                    tvRating.setText(Network.getRatingString(((BubbleViewActions.ActionReviewAdded) item).rate));
                    setType(item.spottype);
                } else if (item instanceof BubbleViewActions.ActionNetworkAdded && item.netID != null) {
                    tvNet.setText(item.netID.sSSID);
                }
            } catch (Exception e) {
                // Binding errors are reported to Crashlytics and printed rather than crashing the
                // list.
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

        private void setType(final Point.EPointSpotType spottype) {
            int resource = NetworkVisUtils.getSpotImageIdWhite(spottype);
            imSpot.setImageResource(resource);
        }

        private void setLocation(final LatLng loc) {
            currentLoc = loc;
            // Text and flag are cleared at once, so a recycled holder never shows the previous
            // item's place while the lookup runs.
            tvLoc.setText("");
            imLoc.setImageDrawable(null);
            ExchangeCommander.execute(new Runnable() {
                @Override
                public void run() {
                    String cityName = "";
                    String countryName = "";
                    // The Geocoder call can block, so it runs in the ExchangeCommander task rather
                    // than during binding.
                    Geocoder gcd = new Geocoder(WifiApplication.getContext());
                    try {
                        // Only the first match is used. An I/O failure leaves both names empty, so
                        // no flag is loaded and the label stays blank.
                        List<Address> addresses = gcd.getFromLocation(loc.latitude, loc.longitude, 1);
                        if (addresses != null && addresses.size() > 0) {
                            Address address = addresses.get(0);
                            countryName = address.getCountryCode();
                            cityName = address.getLocality();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(countryName)) {
                        final String countryFinal = countryName;
                        // The flag file is the country code lower-cased with the root locale plus
                        // ".png", e.g. "DE" becomes "de.png".
                        Imaginerium.loadImageThroughCache(SRV_FLAGS, countryName.toLowerCase(Locale.ROOT)+".png", new Imaginerium.ILoadCallback() {
                            @Override public void onNoFile() {
                                EventCollector.createGAEvent("dev", "need_flags", "country_"+ countryFinal, 1L);
                            }                            @Override public void onFinishLoad(Bitmap oBitmap) {
                                if (loc == currentLoc) imLoc.setImageBitmap(oBitmap);
                            }
                            @Override public void onErrorLoad() {            }                            @Override public void onStartLoad() {            }                            @Override public void onStartDownload() {            }
                        });
                    }
                    final String finalCityName = cityName;
                    // Posting to the view runs the label update on the main thread, and it is
                    // skipped if the holder was rebound meanwhile.
                    tvLoc.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loc == currentLoc) tvLoc.setText(finalCityName);
                        }
                    });
                }
            });
        }
    }

    /**
     * Receives the tapped bubble's coordinates and network id; the id is null for items whose data
     * had no "point".
     */
    public interface OnItemClickListener {
        void onBubbleClick(double lat, double lon, Point.NetID id);
    }
}
