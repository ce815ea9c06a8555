package com.ixmeno.wifimapandreviews.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixmeno.lib.exchange.common.Imaginerium;
import com.ixmeno.lib.exchange.files.Image;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.utils.SettingsWifi;

/**
 * A review image at full size over the point screen; a tap goes back.
 */
public class ImageFragment extends Fragment {

	private static final String KEY = "key";

	public static ImageFragment newInstance(String key) {
		ImageFragment fragment = new ImageFragment();
		Bundle args = new Bundle();
		args.putString(KEY, key);
		fragment.setArguments(args);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image, container, false);
		ImageView imImage = view.findViewById(R.id.im_image);
		View pbWait = view.findViewById(R.id.pb_wait);
		view.setOnClickListener(v -> getParentFragmentManager().popBackStack());

		Image image = new Image(requireArguments().getString(KEY), Image.EImageSize.IS_BIG);
		Imaginerium.loadImageThroughCache(SettingsWifi.SRV_WIFI_PIC, image, Image.EImageSize.IS_BIG, new Imaginerium.ILoadCallback() {
			@Override
			public void onStartLoad() {
			}

			@Override
			public void onStartDownload() {
			}

			@Override
			public void onFinishLoad(Bitmap oBmp) {
				imImage.setImageBitmap(oBmp);
				pbWait.setVisibility(View.GONE);
			}

			@Override
			public void onErrorLoad() {
				onNoFile();
			}

			@Override
			public void onNoFile() {
				imImage.setImageResource(R.drawable.ic_review_draft);
				pbWait.setVisibility(View.GONE);
			}
		});
		return view;
	}
}
