package com.ixmeno.wifimapandreviews.offlining;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixmeno.lib.exchange.base.common.Passport;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.db.DbRegions;
import com.ixmeno.wifimapandreviews.model.Region;
import com.ixmeno.wifimapandreviews.ui.MapsActivity;
import com.ixmeno.wifimapandreviews.utils.SettingsWifi;

import java.util.ArrayList;
import java.util.List;


/**
 * The offline regions dialog: the map-mode switch, the loaded regions, the regions around the
 * device's location followed by the areas of the world, the regions of an opened area, and search.
 */
public class OfflineSettingsFragment extends DialogFragment implements RegionsAdapter.ListInteractionListener {

	/** Implemented by the host activity, told when the user switches between the Google and the OSM map. */
	public interface OfflineModeChangeListener {
		void onMapModeChange(boolean bOSM);
	}

	private static final int REQ_PERMISSION = 1712;

	private final RegionsDownloader downloader = RegionsDownloader.getInstance();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private RegionsAdapter adapter;
	private DbRegions db;
	private TextView tvStatus;
	private EditText etSearch;
	/** id of the area whose regions are shown in MODE_REFS */
	private String parentId;

	/** download progress only marks the adapter stale, the list is redrawn here once a second */
	private final Runnable invalidator = new Runnable() {
		@Override
		public void run() {
			adapter.checkToInvalidate();
			handler.postDelayed(this, 1000);
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = String.valueOf(intent.getAction());
			switch (action) {
				case "com.ixmeno.regions.list_load.prepare":
				case "com.ixmeno.regions.list_load.start":
					showStatus(getString(R.string.offline_download_summary_region_list));
					break;
				case "com.ixmeno.regions.list_load.progress":
					showStatus(getString(R.string.offline_download_progress, intent.getIntExtra("loaded", 0) / 1024));
					break;
				case "com.ixmeno.regions.list_load.fail":
					showStatus(getString(R.string.offline_update_fail));
					break;
				case "com.ixmeno.regions.list_load.finish":
					tvStatus.setVisibility(View.GONE);
					fillLists();
					break;
				case "com.ixmeno.regions.invalidate":
					adapter.checkToInvalidateSubscribed();
					break;
				case "com.ixmeno.regions.item_load.fail":
					Region region = db.getItemById(intent.getStringExtra("region_id"));
					if (region != null)
						Toast.makeText(context, getString(R.string.offline_notify_update_fail, region.getNameLoc()), Toast.LENGTH_LONG).show();
					break;
			}
		}
	};

	public static OfflineSettingsFragment newInstance() {
		return new OfflineSettingsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.AppTheme_Dialog_Custom);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Back leaves a search or an opened area first, and closes the dialog only from the start list.
		dialog.setOnKeyListener((d, keyCode, event) -> {
			if (keyCode != KeyEvent.KEYCODE_BACK || adapter == null || adapter.getMode() == RegionsAdapter.Modes.MODE_NEAREST)
				return false;
			if (event.getAction() == KeyEvent.ACTION_UP)
				goBack();
			return true;
		});
		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_offline_settings, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		db = DbRegions.getInstance(requireContext());

		SwitchCompat swOsm = view.findViewById(R.id.sw_osm);
		swOsm.setChecked(SettingsWifi.MapMode == SettingsWifi.EMapMode.M_OSM);
		swOsm.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (getActivity() instanceof OfflineModeChangeListener)
				((OfflineModeChangeListener) getActivity()).onMapModeChange(isChecked);
		});

		tvStatus = view.findViewById(R.id.tv_status);
		etSearch = view.findViewById(R.id.et_search);
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				search(s.toString().trim());
			}
		});

		adapter = new RegionsAdapter();
		adapter.setListener(this);
		RecyclerView list = view.findViewById(R.id.list_regions);
		list.setLayoutManager(new LinearLayoutManager(getContext()));
		list.setAdapter(adapter);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixmeno.regions.list_load.prepare");
		filter.addAction("com.ixmeno.regions.list_load.start");
		filter.addAction("com.ixmeno.regions.list_load.progress");
		filter.addAction("com.ixmeno.regions.list_load.fail");
		filter.addAction("com.ixmeno.regions.list_load.finish");
		filter.addAction("com.ixmeno.regions.invalidate");
		filter.addAction("com.ixmeno.regions.item_load.fail");
		LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, filter);

		fillLists();
		// Without a list (first start, or its load failed) the list is asked from the server again.
		if (db.getSize() <= 0)
			db.loadDatabaseFromServer();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() != null && getDialog().getWindow() != null)
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		downloader.startWatching();
		handler.post(invalidator);
	}

	@Override
	public void onStop() {
		handler.removeCallbacks(invalidator);
		// The download card on the map keeps the watcher while the app is on screen.
		if (getActivity() == null || getActivity().isFinishing())
			downloader.stopWatching();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
		downloader.removeListener(adapter);
		super.onDestroyView();
	}

	/** the loaded regions, then the regions around the device and the areas of the world */
	private void fillLists() {
		List<Region> loaded = db.getLoadedAndLoadindRegions();
		adapter.setLoaded(loaded != null ? loaded : new ArrayList<>());

		List<Region> refs = new ArrayList<>();
		List<Region> nearest = db.getReadNearest(Passport.getLocation());
		if (nearest != null)
			refs.addAll(nearest);
		List<Region> roots = db.getReadByParent("");
		if (roots != null)
			refs.addAll(roots);
		adapter.setRefRootList(refs);
	}

	private void showStatus(String text) {
		tvStatus.setText(text);
		tvStatus.setVisibility(View.VISIBLE);
	}

	private void search(String query) {
		if (TextUtils.isEmpty(query)) {
			if (adapter.getMode() == RegionsAdapter.Modes.MODE_SEARCH)
				adapter.setMode(RegionsAdapter.Modes.MODE_NEAREST);
			return;
		}
		parentId = null;
		// the adapter highlights the search string, so it is set before the search mode
		adapter.showSearchString(query);
		adapter.setSearchList(db.getReadByFilter(query));
		if (adapter.getMode() != RegionsAdapter.Modes.MODE_SEARCH)
			adapter.setMode(RegionsAdapter.Modes.MODE_SEARCH);
	}

	private void openArea(String id) {
		parentId = id;
		adapter.setRefsList(db.getReadByParent(id), RegionsAdapter.Modes.MODE_REFS);
	}

	private void goBack() {
		if (adapter.getMode() == RegionsAdapter.Modes.MODE_SEARCH) {
			etSearch.setText("");
			return;
		}
		Region area = parentId == null ? null : db.getItemById(parentId);
		if (area != null && !TextUtils.isEmpty(area.getParentId())) {
			openArea(area.getParentId());
		} else {
			parentId = null;
			adapter.setMode(RegionsAdapter.Modes.MODE_NEAREST);
		}
	}

	//////////////////////////////////RegionsAdapter.ListInteractionListener//////////////////////////////////////////////////////
	@Override
	public boolean checkIsPermissionOk(String perm) {
		// Region files go to the app's own external folder, which needs no storage permission since API 19.
		if ((Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				|| ContextCompat.checkSelfPermission(requireContext(), perm) == PackageManager.PERMISSION_GRANTED)
			return true;
		requestPermissions(new String[]{perm}, REQ_PERMISSION);
		return false;
	}

	@Override
	public void onListItemClick(Region item) {
		if (item.isGroup()) {
			openArea(item.getId());
		} else if (item.isLoaded()) {
			// a loaded region is shown on the OSM map
			RegionsAdapter.showOnMap(item);
			dismiss();
		} else {
			// loading or waiting to load
			MapsActivity.sendLocalNotificationAskToStopDownload(item.getId());
		}
	}

	@Override
	public void onListItemDownloadClick(Region item) {
		downloader.requestRegion(item, false, "list");
		downloader.startWatching();
	}

	@Override
	public void showSubscriptionDialog() {
		MapsActivity.sendLocalNotificationAskSubscription("OfflineList");
	}
}
