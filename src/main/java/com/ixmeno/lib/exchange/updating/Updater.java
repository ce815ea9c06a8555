/*
 * Checks a remote update server for a newer build and guides the user through installing it.
 * checkUpdates sends a check packet, compares the returned version number with the installed
 * versionCode, probes the download URL and posts a notification. The notification's actions are
 * intents carrying url, size and whatsnew extras aimed at SettingsCommon.oPortalClass;
 * evaluateIntent turns those actions back into dialogs. Choosing download leads through a host
 * check to downloadFile, which writes the file on a background executor, reports through
 * UpdateCallback on the main looper and then opens the package installer. The "check_updates" flag
 * in the "scheduling" preferences gates job scheduling and is cleared by the no-check dialog.
 */
package com.ixmeno.lib.exchange.updating;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.SettingsCommon;
import com.ixmeno.lib.exchange.base.R;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.Notifications;
import com.ixmeno.lib.exchange.common.PacketsCommon;
import com.ixmeno.lib.exchange.common.Response;
import com.ixmeno.lib.exchange.common.Servers;
import com.ixmeno.lib.exchange.updating.scheduling.UpdaterJobService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

public class Updater 
{
	/**
	 * Endpoint that receives the version check packet in checkUpdates.
	 */
	private static final Servers SRV_APP_UPDATES = new Servers("https", "updates.example", 443, "api");
	
	/**
	 * Used both as the prefix of the download URL in checkUpdates and as the reference in
	 * isUpdateServerUrl, so the two stay consistent only while this value has no path or explicit
	 * port.
	 */
	private static final String SRV_APP_UPDATES_BASE = "https://updates.example";
	/**
	 * REQ_UPDATE is the request code of both the show intent and the store intent; they stay
	 * separate PendingIntents because their intents differ.
	 */
	private static final int REQ_UPDATE = 300;
	private static final int JOB_ID = 302;
	private static final int ID_NOTIFICATION = 301;
	/**
	 * Sent as the packet's "a" field and used again to pick the matching reply message.
	 */
	private static final String ACTION_UPDATE_CHECK = "store.update.check";

	/**
	 * Public so the activity receiving these intents can hand them to evaluateIntent, which
	 * dispatches on these exact strings.
	 */
	public static final String ACTION_NO_CHECK = "com.ixmeno.updates.action_no_check";
	public static final String ACTION_DOWNLOAD = "com.ixmeno.updates.action_download";
	public static final String ACTION_SHOW = "com.ixmeno.updates.action_show";

	private static final boolean DEBUG = false;
	private static final boolean DONT_USE = false;

	/**
	 * Work runs through ExchangeCommander instead of on the caller's thread, and nothing is
	 * scheduled once the user has turned checks off.
	 */
	public static void scheduleJobs(final Context oContext)
	{
		ExchangeCommander.execute(new Runnable() {
			public void run()
			{
				SharedPreferences oPrefs = oContext.getSharedPreferences("scheduling", Context.MODE_PRIVATE);
				if(!oPrefs.getBoolean("check_updates", true)){
					Log.d("updates restricted");
					return;
				}
				JobScheduler oScheduler = (JobScheduler)oContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
				// Without a scheduler service, no job is created and no error is reported.
				if(null!=oScheduler){
					ComponentName oJobService = new ComponentName(oContext.getPackageName(), UpdaterJobService.class.getName());
					JobInfo.Builder oBuilder = new JobInfo.Builder(JOB_ID, oJobService);
					oBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
					// With DEBUG off, the job waits at least 86,400,000 ms (24 hours) and must run
					// within 172,800,000 ms (48 hours); with DEBUG on, 20 and 30 seconds.
					oBuilder.setMinimumLatency(DEBUG ? 20000 : 86400000);
					oBuilder.setOverrideDeadline(DEBUG ? 30000 : 172800000);
					JobInfo oJob = oBuilder.build();
					// Reusing the fixed JOB_ID means a new schedule call replaces the pending job
					// instead of adding another.
					oScheduler.schedule(oJob);
				}
			}
		});
	}

	/**
	 * Builds an update notification with a tap action and up to three buttons; the body is built
	 * only on KitKat and later.
	 */
	public static void createNotification(Context oContext, int nVerSrv, String sVerSrv, String sMessage, String sUrl, long nSize)
	{
		Notification notification = null;
		Intent oIntent = new Intent(ACTION_SHOW, null, oContext, SettingsCommon.oPortalClass);
		oIntent.putExtra("url", sUrl);
		oIntent.putExtra("size", nSize);
		oIntent.putExtra("whatsnew", sMessage);
		PendingIntent oPItemClick = PendingIntent.getActivity(oContext, REQ_UPDATE, oIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			String sTitle = oContext.getResources().getString(R.string.updates_notification_title);
			// The version is inserted only if the title resource has a format marker, so a title
			// such as "Version %s ready" with "2.1" becomes "Version 2.1 ready" while a plain
			// title is left as is.
			if(sTitle.contains("%")) sTitle=String.format(sTitle, sVerSrv);

			NotificationCompat.Builder oBuilder = new NotificationCompat.Builder(oContext, Notifications.getChannel(oContext))
					.setContentTitle(sTitle)
					.setContentText(sMessage)
					.setSmallIcon(R.drawable.ic_update_small)
					.setLargeIcon(BitmapFactory.decodeResource(oContext.getResources(), R.drawable.ic_update_big))
					.setContentIntent(oPItemClick);

			oContext.getPackageManager().getInstallerPackageName(oContext.getPackageName());
			// The store button is added only when some installed activity can open the market URI.
			Intent oIntent2 = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id="+oContext.getPackageName()));
			ActivityInfo oInfo = oIntent2.resolveActivityInfo(oContext.getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
			if(oInfo!=null){
				PendingIntent oPItem = PendingIntent.getActivity(oContext, REQ_UPDATE, oIntent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				oBuilder.addAction(new NotificationCompat.Action(0, oInfo.loadLabel(oContext.getPackageManager()), oPItem));
			}

			// The download button's intent carries the same extras as the tap intent, but a
			// different action, so both PendingIntents coexist; FLAG_UPDATE_CURRENT refreshes
			// their extras when a later check posts again.
			Intent oIntent3 = new Intent(ACTION_DOWNLOAD, null, oContext, SettingsCommon.oPortalClass);
			oIntent3.putExtra("url", sUrl);
			oIntent3.putExtra("size", nSize);
			oIntent3.putExtra("whatsnew", sMessage);
			PendingIntent oPItem3 = PendingIntent.getActivity(oContext, 301, oIntent3, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			oBuilder.addAction(new NotificationCompat.Action(0, oContext.getString(R.string.updates_button_download), oPItem3));

			// The no-check button carries no extras because the dialog it opens needs none.
			PendingIntent oPItem4 = PendingIntent.getActivity(oContext, 302, new Intent(ACTION_NO_CHECK, null, oContext, SettingsCommon.oPortalClass), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			oBuilder.addAction(new NotificationCompat.Action(0, oContext.getString(R.string.updates_button_nocheck), oPItem4));

			notification = oBuilder.build();
		}

		((NotificationManager)oContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(ID_NOTIFICATION, notification);
	}

	/**
	 * Shows the custom update dialog: the text is a fixed description plus the server's release
	 * notes, and the store button is hidden when no app can open the market URI.
	 */
	public static void createDialogCommon(final Context oContext, String sWhatsNew, final String sUrl, final long nSize)
	{
		Intent oIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id="+oContext.getPackageName()));
		ActivityInfo oInfo = oIntent.resolveActivityInfo(oContext.getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
		boolean bGPlay = oInfo!=null;

		final String sText = oContext.getString(R.string.updates_description_dlg_message) + "\n" + sWhatsNew;

		View oViewInEmployeeDialog = LayoutInflater.from(oContext).inflate(R.layout.dlg_app_update, null, false);

		final AlertDialog oDlg;
		oDlg = new AlertDialog.Builder(oContext, R.style.ThemeUpdateDialog)
				.setView(oViewInEmployeeDialog)
				.create();
		View.OnClickListener oOCL = new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				int nId = v.getId();
				if (nId == R.id.btn_download)
					createDialogDownload(oContext, sUrl, nSize);
				else if (nId == R.id.btn_gp)
					openGooglePlay(oContext);
				else if (nId == R.id.btn_nocheck)
					createDialogNoCheck(oContext);
				// Every click closes this dialog after its action has opened any follow-up dialog.
				oDlg.cancel();
			}
		};

		oViewInEmployeeDialog.findViewById(R.id.btn_download).setOnClickListener(oOCL);
		oViewInEmployeeDialog.findViewById(R.id.btn_nocheck).setOnClickListener(oOCL);
		if (bGPlay)
			oViewInEmployeeDialog.findViewById(R.id.btn_gp).setOnClickListener(oOCL);
		else oViewInEmployeeDialog.findViewById(R.id.btn_gp).setVisibility(View.GONE);

		((TextView)oViewInEmployeeDialog.findViewById(R.id.tv_text_update)).setText(sText);

		oDlg.show();
	}

	public static void openGooglePlay(Context oContext)
	{
		Intent oIntent2 = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id="+oContext.getPackageName()));
		// NEW_TASK lets this start from a non-activity context; callers check first that a market
		// handler exists, as createDialogCommon does.
		oIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		oContext.startActivity(oIntent2);
	}

	/**
	 * Confirming stores check_updates=false, so later scheduleJobs calls schedule nothing, and
	 * removes the current update notification.
	 */
	public static void createDialogNoCheck(final Context oContext)
	{
		AlertDialog oDlg = new AlertDialog.Builder(oContext, R.style.ThemeUpdateDialog)
				.setTitle(R.string.updates_noupdate_dlg_title)
				.setMessage(R.string.updates_noupdate_dlg_message)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						setUpdatesRestricted(oContext);
						dialog.cancel();
						Notifications.suppressNotify(oContext, ID_NOTIFICATION);//update notifications
					}})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.cancel();
					}
				})
				.create();
		oDlg.show();
	}

	public static void createDialogDownload(final Context oContext, final String sUrl, final long nSize)
	{
		AlertDialog oDlg = new AlertDialog.Builder(oContext, R.style.ThemeUpdateDialog)
				.setTitle(R.string.updates_download_dlg_title)
				.setMessage(oContext.getString(R.string.updates_download_dlg_message, nSize*1.0f/1000/1000, "Mb"))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// The notification is removed only when the user confirms the download;
						// declining leaves it in place.
						downloadUpdate(oContext, sUrl, nSize);
						dialog.cancel();
						Notifications.suppressNotify(oContext, ID_NOTIFICATION);//update notification
					}})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.cancel();
					}
				})
				.create();
		oDlg.show();
	}

	public static void setUpdatesRestricted(Context oContext)
	{
		SharedPreferences oPrefs = oContext.getSharedPreferences("scheduling", Context.MODE_PRIVATE);
		oPrefs.edit().putBoolean("check_updates", false).apply();
	}

	public static boolean getUpdatesAllowed(Context oContext)
	{
		SharedPreferences oPrefs = oContext.getSharedPreferences("scheduling", Context.MODE_PRIVATE);
		// Defaults to true, so checks stay allowed until setUpdatesRestricted has run.
		return oPrefs.getBoolean("check_updates", true);
	}

	private static boolean isUpdateServerUrl(String sUrl)
	{
		if (sUrl == null)
			return false;
		try
		{
			URI oUri = URI.create(sUrl);
			URI oBase = URI.create(SRV_APP_UPDATES_BASE);
			return oBase.getScheme().equalsIgnoreCase(oUri.getScheme())
					&& oBase.getHost().equalsIgnoreCase(oUri.getHost())
					&& oBase.getPort() == oUri.getPort()
					&& oUri.getUserInfo() == null;
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}

	private static void downloadUpdate(final Context oContext, String sUrl, final long nSize)
	{
		// Every download goes through this host check, including URLs taken from intent extras in
		// evaluateIntent.
		if (!isUpdateServerUrl(sUrl)) {
			Log.d("update url is not on the update server: " + sUrl);
			return;
		}
		final ProgressDialog oPBDialog = new ProgressDialog(oContext, R.style.ThemeUpdateDialog);
		oPBDialog.setTitle(R.string.updates_progress_dlg_title);
		oPBDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadFile(sUrl, nSize, new UpdateCallback()
		{
			@Override
			public void onNewVersionDownloaded(String sPath) {
				try
				{
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					// The authority packageName + ".updates" must match a FileProvider declared by
					// the app, or getUriForFile throws and the exception is only logged; the APK
					// MIME type routes the URI to the package installer.
					intent.setDataAndType(FileProvider.getUriForFile(oContext, oContext.getPackageName() + ".updates", new File( sPath )), "application/vnd.android.package-archive");
					ProtoBaseApplication.getContext().startActivity(intent);
				} catch (Exception e) {
					Log.printStackTrace(e);
				}
			}

			@Override
			public void onNewVersionDownloadFail()
			{
				new AlertDialog.Builder(oContext, R.style.ThemeUpdateDialog)
				.setTitle(R.string.updates_progress_dlg_title)
				.setMessage(R.string.updates_progress_dlg_message_failed)
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).create().show();

			}

			@Override
			public void onStartDownload(int nSize)
			{
				// The bar's maximum is the expected size in bytes, so progress values are byte
				// counts.
				oPBDialog.setIndeterminate(false);
				oPBDialog.setMax(nSize);
				oPBDialog.setProgress(0);
			}

			@Override
			public void onProgressDownload(int nNewSize)
			{
				oPBDialog.setProgress(nNewSize);
			}

			@Override
			public void onPrepareDownload() {
				// The dialog appears in indeterminate mode before the size is known and switches
				// modes in onStartDownload.
				oPBDialog.setIndeterminate(true);
				oPBDialog.show();
			}

			@Override
			public void onFinishDownload()
			{
				oPBDialog.cancel();
			}
		});
	}

	/**
	 * onPrepareDownload runs synchronously on the caller's thread; all other callbacks are posted
	 * to the main looper from the background task.
	 */
	public static void downloadFile(final String sUrl, final long nTotal, final UpdateCallback oCallback)
	{
		if(oCallback!=null)
			oCallback.onPrepareDownload();

		final Handler oHandler = new Handler(Looper.getMainLooper());
		ExchangeCommander.execute(new ExchangeCommander.ExchangeRunnable("new_version"){
			@Override
			public void execute() {
				InputStream oInput = null;
				FileOutputStream oOutput = null;
				// If this yields no stream, the first read inside the try throws and the download
				// is reported as failed.
				oInput = ConnectionUnit.getFileGetStream(URI.create(sUrl));				
				boolean bRes = true;
				String s[] = sUrl.split("/");
				// The file is named after the URL's last path segment, so ".../files/app-2.apk" is
				// saved as "APP.app-2.apk" in the app's external downloads directory; an existing
				// file of that name is deleted first.
				String sFilename = ProtoBaseApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
						+ "/APP."+s[s.length-1];
				if(new File(sFilename).exists())
					new File(sFilename).delete();
				try
				{
					oOutput = new FileOutputStream(sFilename);
					// Start and progress events need a positive expected size; with a size of 0
					// only prepare, finish and the result are reported.
					if((nTotal>0)&&(oCallback!=null))
					{
						oHandler.post(new Runnable() {
							public void run()
							{
								oCallback.onStartDownload((int)nTotal);
							}});
					}
					byte[]	arrBuffer = new byte[4096];
					int		nRead = 0;
					int		nPreview = 0;
					int		nShown = 0;
					while((nRead = oInput.read(arrBuffer))!=-1)
					{							
						oOutput.write(arrBuffer, 0, nRead);
						nPreview+=nRead;
						// report progress once more than 20 KB arrived since the last report
						if((oCallback!=null)&&(nTotal>0)&&((nPreview-nShown)>(1024*20)))
						{
							// With 4096-byte reads, five reads make 20,480 bytes, which is not
							// above the limit, so the first report comes after the sixth read at
							// 24,576 bytes; nToShow is a final copy for the posted runnable.
							final int nToShow = nPreview;
							oHandler.post(new Runnable() {
								public void run()
								{
									oCallback.onProgressDownload(nToShow);
								}});
							nShown = nPreview;
						}
					}
					oOutput.flush();
				}
				catch(Exception e)
				{
					// Any exception, including a missing input stream, turns the result into a
					// failure; the partly written file stays on disk.
					bRes = false;
				}
				finally
				{
					if (oInput != null)
					{
						try
						{
							oInput.close();
						}
						catch(IOException e)
						{
						}
					}
					if (oOutput != null)
					{
						try
						{
							oOutput.close();
						}
						catch(IOException e)
						{
						}
					}
				}
				if(oCallback!=null)
				{
					// Both posts go to the same main-looper handler, so finish always runs before
					// the result, closing the progress dialog before the installer or failure
					// dialog appears.
					oHandler.post(new Runnable() {
						public void run()
						{
							oCallback.onFinishDownload();
						}});
				}

				final boolean bOk = bRes;
				if (oCallback != null)
				{
					oHandler.post(() -> {
					if (bOk)
						oCallback.onNewVersionDownloaded(sFilename);
					else
						oCallback.onNewVersionDownloadFail();
					});
				}
			}}, 0);
	}

	/**
	 * Does its network calls on the calling thread. A notification is posted only when the
	 * server's version number is above the installed versionCode, such as 42 against 41, and the
	 * download URL answers 200 with a positive size; equal or lower versions change nothing.
	 */
	public static void checkUpdates(final Context oContext)
	{
		Response oResp = ConnectionUnit.sendPacket(SRV_APP_UPDATES, getPacketCheckUpdate(oContext.getPackageName()));
		if(Response.isResponceCodeOk(oResp))
		{
			JSONObject oObj = Response.getMessage(oResp, ACTION_UPDATE_CHECK);
			if(oObj!=null&&oObj.has("version")){
				int nVer = oObj.optJSONObject("version").optInt("num");
				int nVerCurrent = 0;
				try
				{
					nVerCurrent = oContext.getPackageManager().getPackageInfo(oContext.getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
					// Without the app's own package info there is nothing to compare against, so
					// the check stops silently.
					return;
				}

				String sMessage = oObj.optString("text");
				if(nVerCurrent<nVer){
					String sUrl = SRV_APP_UPDATES_BASE+oObj.optString("url");
					String sVersion = oObj.optJSONObject("version").optString("text");
					ConnectionUnit.URLInfo oInfo = ConnectionUnit.getInfo(sUrl);
					if(oInfo.code==200 && oInfo.size>0)
						createNotification(oContext, nVer, sVersion, sMessage, sUrl, oInfo.size);
				}
			}
		}
	}

	/**
	 * Wraps a single request object {"a": action, "app": package} in an array and hands it to
	 * PacketsCommon; any exception makes the method return null.
	 */
	private static JSONObject getPacketCheckUpdate(String sPackage)
	{
		JSONObject oResult = null;

		try
		{
			JSONObject oObj = new JSONObject();
			oObj.put("a", ACTION_UPDATE_CHECK);
			oObj.put("app", sPackage);

			JSONArray oArr = new JSONArray();
			oArr.put(oObj);

			oResult = PacketsCommon.preparePacket(oArr);
		}
		catch (Exception e) {}

		return oResult;
	}

	/**
	 * Ignores null intents, missing actions and any action other than the three constants. Missing
	 * extras become a null URL, which downloadUpdate refuses, and a size of 0, which shows 0.0 in
	 * the download dialog.
	 */
	public static void evaluateIntent(Context oActivityContext, Intent oIntent)
	{
		if (oIntent == null || oIntent.getAction() == null)
			return;
		switch (oIntent.getAction())
		{
		case ACTION_NO_CHECK:
			createDialogNoCheck(oActivityContext);
			break;
		case ACTION_DOWNLOAD:
			createDialogDownload(oActivityContext, oIntent.getStringExtra("url"), oIntent.getLongExtra("size", 0));
			break;
		case ACTION_SHOW:
			createDialogCommon(oActivityContext, oIntent.getStringExtra("whatsnew"), oIntent.getStringExtra("url"), oIntent.getLongExtra("size", 0));
			break;
		}
	}
}
