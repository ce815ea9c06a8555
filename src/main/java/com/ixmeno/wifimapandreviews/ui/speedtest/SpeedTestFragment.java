/*
 * Runs a network speed test screen. On resume it binds to SpeedTesterService and registers a local
 * receiver. The service reports progress as "local_speed_broadcast" intents with "typename" and
 * "value" extras, and these drive a speedometer dial and a progress bar. A test starts from the
 * button or from a "start" argument, either at once when the service's prepare() returns true or
 * after a warning dialog is confirmed. The flags isWorking and isDownloadComplete are written into
 * the arguments bundle on pause and read back on resume. When the upload average arrives, the
 * fragment replaces itself in container_speedtest with SpeedTestResultFragment, passing both
 * averages.
 */
package com.ixmeno.wifimapandreviews.ui.speedtest;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.anastr.speedviewlib.PointerSpeedometer;
import com.ixmeno.lib.exchange.common.CompatUtils;
import com.ixmeno.lib.exchange.common.GoogleAnalyticsFragment;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.ui.SpeedTestActivity;

public class SpeedTestFragment extends GoogleAnalyticsFragment implements View.OnClickListener, ServiceConnection {

	private View rootView;
	/**
	 * True from test() until onUploadCompleted or onFailed. It blocks a second start, and while it
	 * is set onServiceConnected neither hands the service to the activity nor honours a pending
	 * "start".
	 */
	boolean isWorking = false;
	boolean isDownloadComplete = true;
	/**
	 * Static, so one value is shared by every instance. It stays -1 until a download average
	 * arrives, and onUploadCompleted then passes it to the result screen.
	 */
	private static float mSpeedDown = -1f;
	private static float mSpeedUp = -1f;

	private SpeedTesterService oSpeedTesterService;
	private PointerSpeedometer oSpeedometer;
	private ProgressBar oProgressBarDownload;
	private View oBtnStart;

	private static final String IS_WORKING = "b_isworking";
	private static final String IS_DOWNLOAD_COMPLETE = "b_download_complete";
	private static final String SAVED = "saved";
	/**
	 * Set to true when the upload phase completes and never reset in this class.
	 */
	public static boolean TEST_FINISH;

	public SpeedTestFragment() {
		super();
		// The empty bundle gives onPause a non-null arguments bundle to write into. A caller's
		// later setArguments, such as the result screen's bundle carrying "start", replaces it.
		this.setRetainInstance(true);
		setArguments(new Bundle());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_speedtest_new, container, false);
		oSpeedometer = rootView.findViewById(R.id.speedometer);
		oSpeedometer.setWithTremble(false);
		oSpeedometer.setOnClickListener(this);
		oProgressBarDownload = rootView.findViewById(R.id.pb_speedtest_download);
		oProgressBarDownload.getProgressDrawable().setColorFilter(CompatUtils.getColor(R.color.speedtest_download), PorterDuff.Mode.SRC_IN);
		oProgressBarDownload.getIndeterminateDrawable().setColorFilter(CompatUtils.getColor(R.color.speedtest_connecting), PorterDuff.Mode.SRC_IN);
		oBtnStart = rootView.findViewById(R.id.btn_speedtest);
		oBtnStart.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// If the service is not bound yet, tryToStartTest does nothing. The start then happens in
		// onServiceConnected, which checks the same "start" flag.
		if (getArguments() != null && getArguments().getBoolean("start", false))
			tryToStartTest();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("tracer", "tracer speedtest onPause");
		// Undoes the registerReceiver in onResume, so broadcasts sent while paused are not
		// delivered. The state saved below is what onResume restores from.
		LocalBroadcastManager.getInstance(getLifecycleActivity().getApplicationContext()).unregisterReceiver(oMessageReceiver);
		getArguments().putBoolean(SAVED, true);
		getArguments().putBoolean(IS_WORKING, isWorking);
		getArguments().putBoolean(IS_DOWNLOAD_COMPLETE, isDownloadComplete);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("service", "onserviceconnected service on resume");
		Intent oSpeedTesterIntent = new Intent(getLifecycleActivity(), SpeedTesterService.class);
		// Binds through the application context, and onDestroy unbinds through the same context;
		// the ServiceConnection is this fragment.
		getLifecycleActivity().getApplicationContext().bindService(oSpeedTesterIntent, this, Context.BIND_AUTO_CREATE);
		LocalBroadcastManager.getInstance(getLifecycleActivity().getApplicationContext()).registerReceiver(oMessageReceiver, new IntentFilter("local_speed_broadcast"));
		Bundle data = getArguments();
		// SAVED is true only after an onPause and before showResult clears it, so a fresh fragment
		// skips the restore.
		if (data != null && data.getBoolean(SAVED)) {
			isWorking = data.getBoolean(IS_WORKING);
			Log.d("tracer", "tracer isWorking = " + isWorking);
			isDownloadComplete = data.getBoolean(IS_DOWNLOAD_COMPLETE);
			if (isWorking) {
				if (getLifecycleActivity() instanceof SpeedTestActivity) {
					((SpeedTestActivity) getLifecycleActivity()).setService(oSpeedTesterService);
					Log.d("service", "on resume service is: " + oSpeedTesterService);
				}
				oBtnStart.setVisibility(View.GONE);
				oProgressBarDownload.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Paired with the bindService in onResume, so the service can go once the screen is gone.
		getLifecycleActivity().getApplicationContext().unbindService(this);
		super.onDestroy();
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		oSpeedTesterService = null;
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder binder) {
		oSpeedTesterService = ((SpeedTesterService.SpeedTesterBinder) binder).getService();
		Log.d("servicesss", "onserviceconnected" + oSpeedTesterService);
		// test() clears "start", so a reconnect after a test has begun does not launch another
		// one.
		if (!isWorking) {
			if (getLifecycleActivity() instanceof SpeedTestActivity) {
				((SpeedTestActivity) getLifecycleActivity()).setService(oSpeedTesterService);
				Log.d("service", "on resume service is: " + oSpeedTesterService);
			}

			if (getArguments() != null && getArguments().getBoolean("start", false))
				tryToStartTest();
		}
	}

	private BroadcastReceiver oMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts with no extras are dropped before the type lookup.
			if (intent.getExtras() == null)
				return;

			String sType = intent.getStringExtra("typename");
			if (sType.equals("average_download")) {
				onDownloadCompleted(intent.getFloatExtra("value", 0F));
			} else if (sType.equals("current_speed")) {
				onCurrentSpeed(intent.getFloatExtra("value", 0F));
			} else if (sType.equals("best_server")) {
				onFastestServerFound(intent.getStringExtra("value"));
			} else if (sType.equals("error")) {
				onFailed(intent.getStringExtra("value"));
			} else if (sType.equals("average_upload")) {
				onUploadCompleted(intent.getFloatExtra("value", 0F));
			} else if (sType.equals("ping")) {
				onPing(intent.getFloatExtra("value", 0F));
			} else if (sType.equals("percents")) {
				onPercent(intent.getStringExtra("value"));
			} else if (sType.equals("provider")) {
				onProvider(intent.getStringExtra("value"));
			}
		}
	};

	public void onFastestServerFound(String oJsonRes) {

	}

	private void onProvider(String stringExtra) {

	}

	private void onPing(float longExtra) {

	}


	/**
	 * Empties the progress bar for the upload phase but leaves it visible and isWorking set. The
	 * average is kept in the static field until the upload result arrives.
	 */
	public void onDownloadCompleted(float fDownloadSpeedAverage) {
		isDownloadComplete = true;
		oProgressBarDownload.setProgress(0);
		mSpeedDown = fDownloadSpeedAverage;
	}

	/**
	 * Last step of a run: stops holding the screen on, returns the dial to 0, marks the test idle
	 * and opens the result screen.
	 */
	public void onUploadCompleted(float fUploadSpeedAverage) {
		rootView.setKeepScreenOn(false);
		isDownloadComplete = true;
		oSpeedometer.speedTo(0f);
		isWorking = false;
		mSpeedUp = fUploadSpeedAverage;
		oProgressBarDownload.setVisibility(View.INVISIBLE);
		TEST_FINISH = true;
		showResult(mSpeedDown, fUploadSpeedAverage);
	}

	private synchronized void showResult(float download, float upload) {
		// Clears SAVED so the restore branch in onResume is skipped for this bundle.
		getArguments().putBoolean(SAVED, false);
		Log.d("tracer", "tracer showing result");
		SpeedTestResultFragment oFragment = new SpeedTestResultFragment();

		final Bundle args = new Bundle();
		args.putFloat("download_result", download);
		args.putFloat("upload_result", upload);
		oFragment.setArguments(args);
		getLifecycleActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.container_speedtest, oFragment).commit();
	}

	public void onCurrentSpeed(float fSpeed) {
		Log.d("GOT SPEED", "speed=" + fSpeed);

		// widen the dial scale once the speed outgrows the current maximum
		if (fSpeed > 9000000 && this.oSpeedometer.getMaxSpeed() == 10) {
			this.oSpeedometer.setMaxSpeed(50);
		} else if (fSpeed > 49000000 && this.oSpeedometer.getMaxSpeed() == 50) {
			this.oSpeedometer.setMaxSpeed(100);
		}

		oSpeedometer.speedTo(fSpeed / 1024 / 1024);
	}

	/**
	 * Returns the screen to idle with the start button showing, so the user can retry.
	 */
	public void onFailed(String errorMessage) {
		Toast.makeText(getLifecycleActivity(), errorMessage, Toast.LENGTH_SHORT).show();
		Log.d("tracer", "tracer speedtest on Failed");
		rootView.setKeepScreenOn(false);
		isWorking = false;
		oProgressBarDownload.setVisibility(View.GONE);
		oBtnStart.setVisibility(View.VISIBLE);
	}

	private void onPercent(String percent) {
		try {
			// test() left the bar indeterminate, so the first percent switches it to determinate.
			// Text that is not an integer is printed as a stack trace and ignored.
			if (oProgressBarDownload.isIndeterminate())
				oProgressBarDownload.setIndeterminate(false);
			oProgressBarDownload.setProgress(Integer.parseInt(percent));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects oSpeedTesterService to be non-null; tryToStartTest checks this before the direct
	 * call and before building the dialog. isWorking is set only after the service call returns.
	 */
	private void test() {
		if (!isWorking) {
			rootView.setKeepScreenOn(true);
			isDownloadComplete = false;
			oBtnStart.setVisibility(View.GONE);
			oProgressBarDownload.setVisibility(View.VISIBLE);
			oProgressBarDownload.setIndeterminate(true);
			oSpeedometer.speedTo(0f);
			oSpeedTesterService.test();
			isWorking = true;
			getArguments().putBoolean("start", false);
		}
	}

	@Override
	public void onClick(View view) {
		// Clicks on the speedometer are also routed here but match no case, so they do nothing.
		switch (view.getId()) {
			case R.id.btn_speedtest: {
				tryToStartTest();
				break;
			}
		}
	}

	/**
	 * Does nothing while a test runs or before the service is bound. When prepare() returns false,
	 * a dialog asks first: OK runs test() and the negative button just cancels.
	 */
	private void tryToStartTest() {
		if (isWorking) {
			Log.d("SPTEST", "Is already started");
			return;
		}

		if (oSpeedTesterService != null) {
			if (oSpeedTesterService.prepare()) {
				test();
			} else {
				AlertDialog.Builder oBuilder = new AlertDialog.Builder(getLifecycleActivity());
				oBuilder.setTitle(R.string.speedtest_cell_traffic_warning_title)
						.setMessage(R.string.speedtest_cell_traffic_warning_text)
						.setCancelable(true)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										test();
									}
								}
						)
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}
						);
				AlertDialog alert = oBuilder.create();
				alert.show();
			}
		}
	}
}
