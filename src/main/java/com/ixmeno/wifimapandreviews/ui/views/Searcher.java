/*
 * Turns a free-text place query into up to five geocoded addresses and lists them, each labelled
 * with its distance from an optional reference location. startQuery cancels the previous run,
 * shows the progress view and hands a new AskRunnable to ExchangeCommander.execute. The run
 * reports back through AskLocationListener, and onResult and onFail post to the UI thread before
 * touching views or the adapter. A tapped row, or a lone result when single-result mode is on,
 * goes to the SearchLocationResultListener. The inner adapter reads oLoc from this view to compute
 * distances.
 */
package com.ixmeno.wifimapandreviews.ui.views;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.gui.ViewUtils;
import com.ixmeno.wifimapandreviews.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Searcher extends FrameLayout implements AskLocationListener {
    private View pbWait;
    private RecyclerView rvList;
    private AddressAdapter adapter;
    private Location oLoc;
    private SearchLocationResultListener listener;
    /**
     * The latest geocoding run; a newer query cancels it whether queued or running, so its late
     * results are dropped.
     */
    private AskRunnable asker;

    /**
     * Set by each startQuery and read when results arrive; when true, a list of exactly one
     * address is selected at once instead of being shown.
     */
    private boolean toSpecifySingleResult = false;

    public Searcher(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public Searcher(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public Searcher(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public Searcher(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Shared by all four constructors: the progress view and list start hidden, and the adapter is
     * attached only here, so later queries just replace its contents.
     */
    private void initView(@NonNull Context context) {
        inflate(context, R.layout.view_searcher, this);

        pbWait = findViewById(R.id.pb_wait);
        pbWait.setVisibility(GONE);

        rvList = findViewById(R.id.list);
        rvList.setVisibility(GONE);
        rvList.setLayoutManager(new LinearLayoutManager(context));

        adapter = new AddressAdapter();
        rvList.setAdapter(adapter);
    }

    /**
     * Reference point for distance labels; null leaves them blank. Only rows bound after this call
     * use the new value, because distance is computed in onBindViewHolder.
     */
    public void setLocation(Location location) {
        this.oLoc = location;
    }

    public void setListener(SearchLocationResultListener listener) {
        this.listener = listener;
    }

    /**
     * The mode flag is stored before the run starts so that the posted result handler sees the
     * mode of this query.
     */
    public void startQuery(String query, boolean toSpecifySingleResult) {
        if (asker != null)
            asker.cancel();
        this.toSpecifySingleResult = toSpecifySingleResult;
        ViewUtils.showView(pbWait, 200);
        ExchangeCommander.execute(asker = new AskRunnable(getContext(), query, this));
    }

    @Override
    public void onResult(List<Address> list) {
        // Posted so that views and the adapter are touched only on the UI thread, whatever thread
        // the run reports from.
        post(() -> {
            // a single result of a submitted query is selected right away
            if (toSpecifySingleResult && list.size() == 1) {
                if (listener != null)
                    listener.onSelect(list.get(0));
                ViewUtils.hideView(pbWait, 200);
                ViewUtils.hideView(rvList, 200);
            } else {
                adapter.setList(list);
                ViewUtils.hideView(pbWait, 200);
                ViewUtils.showView(rvList, 200);
            }
        });
    }

    @Override
    public void onFail() {
        // Reached when the geocoder threw IOException; old rows are cleared, but the list view's
        // visibility is left as it was.
        post(() -> {
            adapter.clear();
            ViewUtils.hideView(pbWait, 300);
        });
    }

    /**
     * getAdapterPosition can return -1 while the list is changing; the resulting index exception
     * is caught and printed, so such a tap selects nothing.
     */
    private void onClickItem(int pos) {
        try {
            Address address = adapter.list.get(pos);
            if (listener != null)
                listener.onSelect(address);
            ViewUtils.hideView(rvList, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One geocoding request. cancel only sets a volatile flag, so a request already inside the
     * geocoder still finishes, but its outcome is not delivered.
     */
    private static class AskRunnable implements Runnable {
        private final Context context;
        private final String query;
        private final AskLocationListener listener;
        private volatile boolean toStop = false;
        private volatile boolean isWorking = false;

        AskRunnable(Context context, String query, AskLocationListener listener) {
            this.context = context;
            this.query = query;
            this.listener = listener;
        }

        void cancel() {
            toStop = true;
        }

        @Override
        public void run() {
            isWorking = true;
            try {
                Geocoder geocoder = new Geocoder(context);
                List<Address> list = null;
                try {
                    // An IOException leaves list null, which is reported through onFail rather
                    // than as an empty result.
                    list = geocoder.getFromLocationName(query, 5);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Checked after the blocking call, so a cancel made while it ran still suppresses
                // both callbacks.
                if (!toStop) {
                    if (list != null) {
                        listener.onResult(list);
                        for (Address adr : list) {
                            Log.d("query: " + query + " found: " + adr);
                        }
                    } else {
                        listener.onFail();
                    }
                }
            } finally {
                isWorking = false;
            }
        }
    }

    /**
     * Inner class so it can read oLoc from the enclosing view. It holds its own list, so later
     * changes to the caller's list do not alter the rows.
     */
    private class AddressAdapter extends RecyclerView.Adapter<AddressHolder> {
        private ArrayList<Address> list = new ArrayList<>();

        @Override
        public AddressHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AddressHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_search_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull AddressHolder holder, int position) {
            Address address = list.get(position);
            holder.itemView.setTag(String.valueOf(position));
            holder.tvTitle.setText(address.getAddressLine(0));
            float distance_m = getDistanceTo(address);
            // Negative means no distance is known. Examples: 12345.6 m shows "12 km", 2345.6 m
            // shows "2.3 km", 850.2 m shows "850 m"; exactly 5000 m takes the one-decimal branch
            // as "5.0 km". Formatting uses the default locale.
            if (distance_m >= 0) {
                if (distance_m > 5000) {
                    holder.tvComment.setText(String.format("%.0f km", distance_m / 1000));
                } else if (distance_m > 1000) {
                    holder.tvComment.setText(String.format("%.1f km", distance_m / 1000));
                } else {
                    holder.tvComment.setText(String.format("%.0f m", distance_m));
                }
            } else {
                holder.tvComment.setText("");
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public void clear() {
            list.clear();
            notifyDataSetChanged();
        }

        public void setList(List<Address> list) {
            this.list.clear();
            this.list.addAll(list);
            notifyDataSetChanged();
        }

        /**
         * Straight-line metres from oLoc to the address, or -1 when there is no reference location
         * or the address lacks either coordinate.
         */
        private float getDistanceTo(Address addr) {
            if (oLoc != null && addr.hasLatitude() && addr.hasLongitude()) {
                Location loc2 = new Location("");
                loc2.setLatitude(addr.getLatitude());
                loc2.setLongitude(addr.getLongitude());
                return oLoc.distanceTo(loc2);
            }
            return -1.0f;
        }
    }

    /**
     * Inner class so a tap can reach the enclosing onClickItem; the row is resolved when tapped,
     * because holders are reused for different positions.
     */
    private class AddressHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView tvTitle;
        private final TextView tvComment;

        public AddressHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvComment = itemView.findViewById(R.id.tv_comment);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int pos = getAdapterPosition();
            onClickItem(pos);
        }
    }
}
