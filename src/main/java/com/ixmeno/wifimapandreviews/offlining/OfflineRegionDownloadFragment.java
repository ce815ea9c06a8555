package com.ixmeno.wifimapandreviews.offlining;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.db.DbRegions;
import com.ixmeno.wifimapandreviews.model.Region;
import com.ixmeno.wifimapandreviews.utils.Utils;

/**
 * Offers one region (the one the map's offer card names) for download.
 */
public class OfflineRegionDownloadFragment extends DialogFragment {

	private static final String ARG_REGION_ID = "region_id";

	public static OfflineRegionDownloadFragment newInstance(String regionId) {
		OfflineRegionDownloadFragment fragment = new OfflineRegionDownloadFragment();
		Bundle args = new Bundle();
		args.putString(ARG_REGION_ID, regionId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.AppTheme_Dialog_Custom);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_offline_region_download, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final Region region = DbRegions.getInstance(requireContext()).getItemById(requireArguments().getString(ARG_REGION_ID));
		if (region == null) {
			dismiss();
			return;
		}
		((TextView) view.findViewById(R.id.tv_name)).setText(region.getNameLoc());
		((TextView) view.findViewById(R.id.tv_size)).setText(region.getSize());
		((TextView) view.findViewById(R.id.tv_points)).setText(Utils.getFormattedCount(region.getCounterSpots()));

		view.findViewById(R.id.btn_close).setOnClickListener(v -> dismiss());
		view.findViewById(R.id.btn_download).setOnClickListener(v -> {
			if (!region.isLoading() && !region.isScheduledToLoad()) {
				RegionsDownloader downloader = RegionsDownloader.getInstance();
				downloader.requestRegion(region, false, "offer");
				// the download card on the map follows the progress
				downloader.startWatching();
			}
			dismiss();
		});
	}
}
