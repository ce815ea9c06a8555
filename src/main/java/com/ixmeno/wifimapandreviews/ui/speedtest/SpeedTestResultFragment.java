/*
 * Shows the result of a finished test. It reads the two averages from the arguments and formats
 * the download figure with SpeedUtils. It picks a speed tier with its text and image and stores
 * the result against the current Wi-Fi SSID for notifications. It also sends a speed packet for
 * that network through ExchangeCommander. The repeat button swaps in a new SpeedTestFragment with
 * "start" set, which begins a test once its service connects.
 */
package com.ixmeno.wifimapandreviews.ui.speedtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.GoogleAnalyticsFragment;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.db.DbNotifications;
import com.ixmeno.wifimapandreviews.utils.PacketsWifi;
import com.ixmeno.wifimapandreviews.utils.SettingsWifi;
import com.ixmeno.wifimapandreviews.utils.SimpleDataCommon;

public class SpeedTestResultFragment extends GoogleAnalyticsFragment {
	private TextView uperResultText;
	private ImageView imgResult;
	private SharedPreferences sPref;
	private long uploadRes;
	private long downloadRes;
	private TextView downloadResult;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_speedtest_result, container, false);
		// The float averages are truncated to whole numbers here, before any formatting or
		// sending.
		uploadRes = (long) getArguments().getFloat("upload_result");
		downloadRes = (long) getArguments().getFloat("download_result");
		String[] up = SpeedUtils.humanReadableByteCount(uploadRes, true).split("\\s+");
		// The split expects the formatted text to be a number and a unit separated by whitespace.
		// down[1] is the unit, and checkSpeedResult compares it with "Mbps" and "Gbps".
		String[] down = SpeedUtils.humanReadableByteCount(downloadRes, true).split("\\s+");
		uperResultText = view.findViewById(R.id.tv_speedtest_r);
		imgResult = view.findViewById(R.id.img_speedtest_res);
		// Integer division sends a thousandth of the value, for example 2,500,999 becomes 2500.
		// notifyCheck below stores the full value.
		sendResultToServer(downloadRes / 1000);
		notifyCheck(downloadRes);
		checkSpeedResult(downloadRes, down[1]);
		downloadResult = view.findViewById(R.id.tv_speedtest_download_result);
		// Joins the number and the upper-cased unit with no space between them.
		downloadResult.setText(down[0] + down[1].toUpperCase());
		downloadResult.setTextColor(getResources().getColor(R.color.speedtest_download));
		Button repeatBtn = view.findViewById(R.id.btn_speedtest_repeat);
		repeatBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = new SpeedTestFragment();
				Bundle args = new Bundle();
				args.putBoolean("start", true);
				fragment.setArguments(args);
				if (getLifecycleActivity() != null)
					getLifecycleActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container_speedtest, fragment).commit();
			}
		});

		return view;
	}

	/**
	 * Tiers: "Gbps" or a "Mbps" unit with a truncated value above 4 is high, 1 to 4 is medium, and
	 * everything else is low. 4.9 truncates to 4 and rates medium.
	 */
	private void checkSpeedResult(long speed, String sufix) {
		// The unit test is case-sensitive, so a unit spelled any other way falls into the low
		// tier.
		long res = (long) SpeedUtils.getReadableByteCount(speed, true);
		Log.d("speed " + res + sufix);
		int txtResId = 0;
		Bitmap drawId = null;
		if ((sufix.equals("Mbps") && res > 4) || sufix.equals("Gbps")) {
			txtResId = R.string.speedtest_high_speed;
			drawId = BitmapFactory.decodeResource(getResources(), R.drawable.speedtest_rocket);
		} else if (sufix.equals("Mbps") && (res >= 1 && res <= 4)) {
			txtResId = R.string.speedtest_medium_speed;
			drawId = BitmapFactory.decodeResource(getResources(), R.drawable.speedtest_car);
		} else {
			txtResId = R.string.speedtest_low_speed;
			drawId = BitmapFactory.decodeResource(getResources(), R.drawable.speedtest_bike);
		}
		imgResult.setImageBitmap(drawId);
		uperResultText.setText(txtResId);
	}

	/**
	 * Requires Wi-Fi to be enabled and an SSID that is non-empty once its quotes are stripped.
	 * Unlike sendResultToServer, it does not exclude "<unknown ssid>". The notify period written
	 * is 24 * 3600 * 1000 = 86,400,000 ms.
	 */
	private void notifyCheck(long res) {
		WifiManager wifiManager = (WifiManager) ProtoBaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null && wifiManager.isWifiEnabled()) {
			WifiInfo info;
			info = wifiManager.getConnectionInfo();
			String sSSID = info.getSSID();
			sSSID = sSSID.replaceAll("\"", "");

			if (!TextUtils.isEmpty(sSSID)) {
				DbNotifications.getInstance(getLifecycleActivity()).putData(sSSID, Dates.getTimeNow(), res);
				SimpleDataCommon.getInstance(getLifecycleActivity()).setSpeedNotifyPeriod(24 * 3600 * 1000);
			}
		}
	}

	/**
	 * Skips the send when Wi-Fi is off, the SSID is empty or it reads "<unknown ssid>". The SSID,
	 * BSSID and value are captured as finals by a Runnable handed to ExchangeCommander.execute
	 * instead of being sent inline.
	 */
	private void sendResultToServer(final long res) {
		WifiManager wifiManager = (WifiManager) ProtoBaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null && wifiManager.isWifiEnabled()) {
			WifiInfo info;
			info = wifiManager.getConnectionInfo();
			final String sSSID = info.getSSID().replaceAll("\"", "");
			final String sBSSID = info.getBSSID();

			if (!TextUtils.isEmpty(sSSID) && !"<unknown ssid>".equals(sSSID))
				ExchangeCommander.execute(new Runnable() {
					@Override
					public void run() {
						ConnectionUnit.sendPacket(
								SettingsWifi.SRV_WIFI,
								PacketsWifi.prepareSpeedPacket(
										sSSID,
										sBSSID,
										res));
					}
				}, 0);
		}
	}


}
