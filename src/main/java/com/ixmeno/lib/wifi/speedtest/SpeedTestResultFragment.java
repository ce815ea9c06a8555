/*
 * Shows the outcome of a finished speed test. It reads two byte counts from the fragment
 * arguments, formats them into two text views, and picks a speed-tier message and picture from one
 * of them. While Wi-Fi is enabled, that same value is also sent to a server on a background thread
 * and stored with the current network name for notifications. The fragment needs longs under
 * "upload_result" and "download_result" in its arguments. Its repeat button swaps a new test
 * fragment into the same container.
 */
package com.ixmeno.lib.wifi.speedtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.SERVERS;
import com.ixmeno.lib.gui.common.GrandGoogleAnalyticsFragment;
import com.ixmeno.lib.utils.SimpleDataCommon;
import com.ixmeno.lib.wifi.utils.DbNotifications;
import com.ixmeno.lib.wifi.utils.PacketsWifi;
import com.ixmeno.wifi_new.R;

public class SpeedTestResultFragment extends GrandGoogleAnalyticsFragment {
	
	private TextView uperResultText;
	private ImageView imgResult;
	private TextView downloadResult;
	private TextView uploadResult;
	private SharedPreferences sPref;
	/**
	 * Holds the raw value read from the "upload_result" argument.
	 */
	private long downloadRes;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_speedtest_result, container, false);
		// This value drives the server report, the notification record, the tier choice and the
		// download text view.
		downloadRes = getArguments().getLong("upload_result");
		// Each formatted string must split on whitespace into at least two tokens, a number and a
		// unit, because index 1 is read below.
		String[] upldSplited = (Speedometer.humanReadableByteCount(getArguments().getLong("download_result"), true)).split("\\s+");
		String [] dwnlSplited = (Speedometer.humanReadableByteCount(downloadRes, true)).split("\\s+");
		uperResultText = (TextView) v.findViewById(R.id.tv_speedtest_r);
		imgResult = (ImageView) v.findViewById(R.id.img_speedtest_res);
		
		// Integer division by 1024, so 2,500,000 becomes 2441.
		sendResultToServer(downloadRes/1024);
		
		notifyCheck(downloadRes);

		checkSpeedResult(downloadRes, dwnlSplited[1]);
		
		downloadResult = (TextView) v.findViewById(R.id.tv_speedtest_download_result);
		// The number and the upper-cased unit are joined with no space between them.
		downloadResult.setText(dwnlSplited[0]  + dwnlSplited[1].toUpperCase());
		downloadResult.setTextColor(getResources().getColor(R.color.speedtest_download));
		uploadResult = (TextView) v.findViewById(R.id.tv_speedtest_upload_result);
		uploadResult.setText(upldSplited[0] + upldSplited[1].toUpperCase());
		uploadResult.setTextColor(getResources().getColor(R.color.speedtest_upload));
		
		Button repeatButton = (Button) v.findViewById(R.id.btn_speedtest_repeat);
		repeatButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Replacing the container's content swaps this result view out for a fresh test
				// view.
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container_speedtest, new SpeedTestFragment()).commit();
			}
		});
		return v;
	}
	
	/**
	 * Any metric other than "Mbps" takes the low-speed branch. Within "Mbps", the whole scaled
	 * value picks high when above 4 and medium when from 1 to 4.
	 */
	private void checkSpeedResult(long result, String metric) {
		
		long newSpeed = humanReadableByteCount(result, true);
		Log.d("marten speed " + newSpeed + metric);
		if (metric.equals("Mbps")) {
			if (newSpeed > 4) {
				uperResultText.setText(R.string.speedtest_high_speed);
				Bitmap decodedRocket = BitmapFactory.decodeResource(getResources(), R.drawable.speedtest_rocket);
				imgResult.setImageBitmap(decodedRocket);
			}
			if (newSpeed >= 1 && newSpeed <= 4) {
				uperResultText.setText(getResources().getText(R.string.speedtest_medium_speed));
				Bitmap decodedCar = BitmapFactory.decodeResource(getResources(), R.drawable.speedtest_car);
				imgResult.setImageBitmap(decodedCar);
			}
		} else {
			uperResultText.setText(getResources().getText(R.string.speedtest_low_speed));
			Bitmap decodedBike = BitmapFactory.decodeResource(getResources(), R.drawable.speedtest_bike);
			imgResult.setImageBitmap(decodedBike);
		}
	}
	
	// Scales the value down to its largest unit and returns the whole part.
	public static long humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		// Values under one unit skip scaling, which also keeps exp from being 0 in the charAt call
		// below.
		if (bytes < unit) return bytes;
		// exp is the truncated base-unit logarithm. With si set, 2,500,000 gives exp 2, and the
		// result is 2,500,000 / 1,000,000 = 2.5, truncated to 2.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
		long result = (long) (bytes / Math.pow(unit, exp));
		return result;
	}
	
	private void notifyCheck(final long speed) {
		
		WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			WifiInfo oWifiInfo = wifiManager.getConnectionInfo();
			final String sSSID = oWifiInfo.getSSID().replaceAll("\"","");
			if (sSSID == null || sSSID.isEmpty())return;
			// Stores the network name, the current time and the raw value for notification use.
			DbNotifications.getInstance(getActivity()).putData(sSSID, Dates.getTimeNow(), speed);
			// 86,400,000 ms is 24 hours.
			SimpleDataCommon.getInstance(getActivity()).setSpeedNotifyPeriod(86400000);
		}
	}
	
	
	private void sendResultToServer(final long speed) {
				
		WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			WifiInfo oWifiInfo = wifiManager.getConnectionInfo();
			final String sSSID = oWifiInfo.getSSID().replaceAll("\"","");
			final String sBSSID = oWifiInfo.getBSSID();
			// Skips reporting when the name is empty or is the platform's "<unknown ssid>"
			// placeholder.
			if (sSSID == null || sSSID.isEmpty() || "<unknown ssid>".equals(sSSID))return;
			// The send runs on its own thread so the UI thread does not wait on the connection.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					ConnectionUnit.sendPacket(SERVERS.SRV_WIFI, PacketsWifi.prepareSpeedPacket(sSSID, sBSSID, speed));
				}
			}).start();
		}

	}

}
