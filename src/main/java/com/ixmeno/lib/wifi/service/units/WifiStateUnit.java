/*
 * Tracks the Wi-Fi radio and connection state on Android and pushes changes to registered
 * listeners. One lazily created instance registers a single broadcast receiver for connectivity,
 * Wi-Fi, supplicant, RSSI and scan-result actions, and that receiver sends each action to
 * fireWifiState, fireNetworkState or fireScanResults. Listeners sit in two static lists of weak
 * references, and every dispatch loop drops entries whose referent has been collected.
 * refreshWifiState caches the last SSID, BSSID, signal level and network state in fields, and
 * network-state callbacks receive those cached values.
 */
package com.ixmeno.lib.wifi.service.units;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.service.ServiceConstants;
import com.ixmeno.lib.service.ServiceConstants.ENetworkState;
import com.ixmeno.lib.wifi.items.Network;
import com.ixmeno.lib.wifi.permissions.PermissionHelper;
import com.ixmeno.lib.wifi.service.WifiStateManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class WifiStateUnit{

	/**
	 * Snapshot built by getCurrentState; ssid, bssid and rssi stay null or 0 unless the supplicant
	 * is in a connecting state or COMPLETED.
	 */
	public static class WifiState{
		public String ssid;
		public String bssid;
		public ServiceConstants.ENetworkState netstate;
		public ServiceConstants.EWifiState wifistate;
		public int rssi;
	}

	public interface WifiStateCallback
	{
		public void OnStateChanged(final ServiceConstants.EWifiState oWState);
		public void OnNetworkStateChanged(final String sSSID, final String sBSSID, final ServiceConstants.ENetworkState oNetState, final int nLevel);
		public void OnAuthenticationError(final String sSSID, final String sBSSID);
	}

	public interface WifiScanResultCallback
	{
		void OnGetScanResult(HashSet<Network> results);
	}


	/**
	 * Static, so these lists outlive a destroyed instance. Entries are weak: a listener that
	 * nothing else references strongly is collected and silently stops receiving callbacks.
	 */
	private static final ArrayList<WeakReference<WifiStateCallback>> oCallbacks = new ArrayList<WeakReference<WifiStateCallback>>();
	private static final ArrayList<WeakReference<WifiScanResultCallback>> oScanCallbacks = new ArrayList<WeakReference<WifiScanResultCallback>>();
	/**
	 * Volatile so the double-checked locking in getInstance sees a fully constructed instance.
	 */
	private volatile static WifiStateUnit oSelf;
	/**
	 * Set only when the instance is created; fireScanResults needs it for the location-permission
	 * check.
	 */
	private static PermissionHelper pHelper;
	private WiFiStateBroadcastReceiver oReceiver;


	private ServiceConstants.EWifiState oLastWifiState;
	private volatile ServiceConstants.ENetworkState oLastNetworkState = ServiceConstants.ENetworkState.NS_NOT_CONNECTED;

	private String sLastWifiSSID;
	private String sLastWifiBSSID;
	/**
	 * -200 means no level is known; the RSSI extra defaults to the same value, and
	 * fireNetworkState treats it as a request for a full refresh.
	 */
	private int nLastLevel = -200;
	private Context oContext;

	/**
	 * Double-checked locking: the unsynchronized read avoids taking the lock once an instance
	 * exists. The instance keeps the application context, but PermissionHelper receives the
	 * context passed in.
	 */
	public static WifiStateUnit getInstance(Context oContext)
	{
		WifiStateUnit oSelfLocal = oSelf;
		if (oSelf == null)
		{
			synchronized(WifiStateUnit.class)
			{
				oSelfLocal = oSelf;
				if(oSelf == null)
				{
					oSelfLocal = oSelf = new WifiStateUnit(oContext.getApplicationContext());
					pHelper = new PermissionHelper(oContext);
				}
			}
		}
		return oSelfLocal;
	}

	/**
	 * Replays the last Wi-Fi state at once when one is known, so a late listener doesn't wait for
	 * the next broadcast. Adding the same listener twice makes it get every callback twice.
	 */
	public void addCallback(WifiStateCallback oCallback)
	{
		oCallbacks.add(new WeakReference<WifiStateCallback>(oCallback));
		if(oLastWifiState != null) oCallback.OnStateChanged(oLastWifiState);
	}

	/**
	 * Triggers a full scan-result dispatch, which reaches every scan listener and not only the new
	 * one.
	 */
	public void addCallback(WifiScanResultCallback oCallback)
	{
		oScanCallbacks.add(new WeakReference<WifiScanResultCallback>(oCallback));
		fireScanResults();
	}

	/**
	 * Public, and it registers a receiver, so building an instance directly bypasses getInstance
	 * and adds a second receiver.
	 */
	public WifiStateUnit(Context oContext)
	{
		this.oContext = oContext;
		init();
	}

	/**
	 * Guarded by oReceiver so the receiver is registered at most once per instance.
	 * refreshWifiState fills the cached network fields but not oLastWifiState.
	 */
	private void init() {

		if(oReceiver == null)
		{
			IntentFilter theFilter = new IntentFilter();
			theFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			theFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			theFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			theFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			theFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
			theFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
			theFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

			oReceiver = new WiFiStateBroadcastReceiver();
			oContext.registerReceiver(oReceiver, theFilter);

			refreshWifiState();

			for(int i = 0; i< oCallbacks.size(); i++)
			{
				// remove shifts later entries down one slot; decrementing i keeps the loop from
				// skipping the entry that moved into this slot.
				if(oCallbacks.get(i).get() == null) oCallbacks.remove(i--);
				else oCallbacks.get(i).get().OnStateChanged(oLastWifiState);
			}
		}
	}




	/**
	 * Does nothing while either list has entries, and cleared weak references that haven't been
	 * pruned yet still count. On success it clears oSelf, so the next getInstance builds a new
	 * instance with a new receiver.
	 */
	public void destroy()
	{
		Log.d("TRY DESTROY WifiStateUnit");
		if (oCallbacks.size() + oScanCallbacks.size() == 0)
		{
			Log.d("DESTROY WifiStateUnit");
			if(oReceiver != null)
			{
				oContext.unregisterReceiver(oReceiver);
				oReceiver = null;
			}
			oSelf = null;
		}
	}

	/**
	 * Notifies only when the freshly computed state differs from the cached one, unless bForced is
	 * set. All calls shown here pass false.
	 */
	private void fireWifiState(boolean bForced)
	{
		ServiceConstants.EWifiState oNewState = getWifiState(oContext);
		if(oLastWifiState != oNewState || bForced)
		{
			oLastWifiState = oNewState;

			for(int i = 0; i< oCallbacks.size(); i++)
			{
				if(oCallbacks.get(i).get() == null) oCallbacks.remove(i--);
				else oCallbacks.get(i).get().OnStateChanged(oNewState);
			}
		}
	}

	/**
	 * WS_CONNECTED needs Wi-Fi enabled, the active network to be of Wi-Fi type and the Wi-Fi
	 * NetworkInfo to report connected. For example, Wi-Fi on but mobile data active gives
	 * WS_SEARCH. Wi-Fi off gives WS_OFF.
	 */
	public static ServiceConstants.EWifiState getWifiState(Context oContext)
	{
		ServiceConstants.EWifiState oNewState;
		WifiManager oWifiManager = (WifiManager)oContext.getSystemService(Context.WIFI_SERVICE);
		boolean bWifiEnabled = oWifiManager.isWifiEnabled();
		if(bWifiEnabled)
		{
			ConnectivityManager oManager = ((ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE));

			NetworkInfo oWifiNetInfo = oManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo oActNetInfo = oManager.getActiveNetworkInfo();

			if(oWifiNetInfo != null && oActNetInfo != null && oActNetInfo.getType() == ConnectivityManager.TYPE_WIFI && oWifiNetInfo.isConnected())
			{
				oNewState = ServiceConstants.EWifiState.WS_CONNECTED;
			}
			else
			{
				oNewState = ServiceConstants.EWifiState.WS_SEARCH;
			}
		}
		else
			oNewState = ServiceConstants.EWifiState.WS_OFF;
		return oNewState;
	}

	/**
	 * A null or -200 level, or any missing cached field, forces a full refresh and a broadcast
	 * with the refreshed level. Otherwise it notifies only on a change: cached -60 and incoming
	 * -60 sends nothing, while incoming -72 stores and sends -72.
	 */
	private void fireNetworkState(Integer nLevel)
	{
		if(nLevel == null || nLevel == -200 || sLastWifiBSSID == null || sLastWifiSSID == null || oLastNetworkState == null)
		{
			refreshWifiState();

			for(int i = 0; i< oCallbacks.size(); i++)
			{
				if(oCallbacks.get(i).get() == null) oCallbacks.remove(i--);
				else oCallbacks.get(i).get().OnNetworkStateChanged(sLastWifiSSID, sLastWifiBSSID, oLastNetworkState, nLastLevel);
			}
		}
		else if(nLastLevel != nLevel)
		{
			nLastLevel = nLevel;
			for(int i = 0; i< oCallbacks.size(); i++)
			{
				if(oCallbacks.get(i).get() == null) oCallbacks.remove(i--);
				else oCallbacks.get(i).get().OnNetworkStateChanged(sLastWifiSSID, sLastWifiBSSID, oLastNetworkState, nLevel);
			}
		}
	}

	/**
	 * Does nothing while Wi-Fi is disabled, so the cached values keep whatever they held before.
	 */
	private void refreshWifiState()
	{
		Log.d("WIFISTATECHECK method on");
		WifiManager oWifiManager = (WifiManager)oContext.getSystemService(Context.WIFI_SERVICE);
		if (oWifiManager.isWifiEnabled())
		{
			WifiInfo oWifiInfo = oWifiManager.getConnectionInfo();
			SupplicantState ss = oWifiInfo.getSupplicantState();

			sLastWifiBSSID = oWifiInfo.getBSSID();
			sLastWifiSSID = Network.RemoveQuotation(oWifiInfo.getSSID());
			nLastLevel = oWifiInfo.getRssi();
			Log.d("Current supplicantState "+ss);
			if(sLastWifiSSID == null)
			{
				oLastNetworkState = ENetworkState.NS_NOT_CONNECTED;
			}
			else
				switch(ss)
				{
				case ASSOCIATED:
				case FOUR_WAY_HANDSHAKE:
				case ASSOCIATING:
				case GROUP_HANDSHAKE:
					oLastNetworkState = ENetworkState.NS_CONNECTING;
					break;
				// COMPLETED counts as connected only when the active network is Wi-Fi; otherwise
				// it is still treated as connecting.
				case COMPLETED:
					ConnectivityManager oConnManager = ((ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE));
					NetworkInfo oActNet = oConnManager.getActiveNetworkInfo();
					if(oActNet != null && oActNet.getType() == ConnectivityManager.TYPE_WIFI)
						oLastNetworkState = ENetworkState.NS_CONNECTED;
					else oLastNetworkState = ENetworkState.NS_CONNECTING;
					break;
				case DORMANT:
				case INACTIVE:
				case SCANNING:
				case DISCONNECTED:

					// Only logs this case; the state becomes NS_NOT_CONNECTED either way.
					if(oLastNetworkState == ENetworkState.NS_CONNECTING && oLastWifiState == ServiceConstants.EWifiState.WS_SEARCH)
					{
						Log.d("jorin can not connect to the network");
					}
					oLastNetworkState = ENetworkState.NS_NOT_CONNECTED;
					break;
				default:
					oLastNetworkState = ENetworkState.NS_NOT_CONNECTED;
					break;
				}
			Log.d("Current state "+oLastWifiState +" network state: " + oLastNetworkState + " - " + sLastWifiSSID + " supplicant: " + ss);
		}
	}

	/**
	 * Registered without a Handler, so onReceive runs on the main thread and all listener
	 * callbacks are made there.
	 */
	private class WiFiStateBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String sAction=intent.getAction();
			Log.i("sAction = "+sAction);

			if(sAction.equals(ConnectivityManager.CONNECTIVITY_ACTION) || sAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
				fireWifiState(false);
			else if(sAction.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
			{
				fireScanResults();
			}
			else
				if (sAction.equals(WifiManager.RSSI_CHANGED_ACTION))
				{
					fireNetworkState(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -200));
				}
				else
				{
					// Network-state and supplicant actions land here: the network state is
					// refreshed before the Wi-Fi state is recomputed.
					fireNetworkState(null);
					fireWifiState(false);
				}

			// Checked for every action; broadcasts without the extra read the default -1 and never
			// match. Listeners get the cached SSID and BSSID.
			if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING)
			{
				for(int i = 0; i< oCallbacks.size(); i++)
				{
					if(oCallbacks.get(i).get() == null) oCallbacks.remove(i--);
					else oCallbacks.get(i).get().OnAuthenticationError(sLastWifiSSID, sLastWifiBSSID);
				}
				Log.d("ERROR_AUTHENTICATING!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			}
		}
	}

	/**
	 * Called off the main thread, it reposts itself to the main looper and returns false at once,
	 * so the result of the posted scan is lost. On the main thread it returns startScan's result,
	 * or false if Wi-Fi is off or startScan throws.
	 */
	public static boolean rescan(final Context oContext)
	{
		if(Looper.myLooper() != oContext.getMainLooper())
		{
			Handler h = new Handler(oContext.getMainLooper());
			h.post(new Runnable() {

				@Override
				public void run() {
					rescan(oContext);
					
				}
			});
			
		}
		else
		{
			WifiManager oWifiManager = (WifiManager)oContext.getSystemService(Context.WIFI_SERVICE);
	
			if (oWifiManager.isWifiEnabled())
			{
				try{
					return oWifiManager.startScan();
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Skips all work when no scan listener is registered. Without Wi-Fi or coarse location
	 * permission, listeners get an empty set.
	 */
	private void fireScanResults()
	{
		if(oScanCallbacks.size() == 0) return;
		HashSet<Network> aRes = new HashSet<Network>();
		try{
			WifiManager oWifiManager = (WifiManager)oContext.getSystemService(Context.WIFI_SERVICE);
	
			if (oWifiManager.isWifiEnabled() && pHelper.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				HashSet<String> aAllConfigured = WifiStateManager.getAllConfiguredNetworksKeys(oContext);
				WifiState oState = getCurrentState();
				boolean bFoundConnected = false;
				List<ScanResult> aSRes = oWifiManager.getScanResults();
	
				for(ScanResult oScanRes:aSRes)
				{
					Network oNet = new Network(oScanRes);
					// A network counts as configured when either its SSID or its key appears among
					// the configured network keys.
					if(aAllConfigured.contains(oNet.getSSID()) ||  aAllConfigured.contains(oNet.getKey()))
					{
						oNet.setConfigured(true);
					}
	
					if(oNet.isEqualsTo(oState.ssid, oState.bssid))
					{
						bFoundConnected = true;
						if(oState.netstate != ENetworkState.NS_NOT_CONNECTED)
						{
							oNet.setStatus(oState.netstate);
							Log.d("set status "+oLastNetworkState + " to scan result network " + oNet.getNetworkFullDesc());
						}
					}
					aRes.add(oNet);
				}
				// The connected network may be missing from the latest scan, so a synthesized
				// entry carries its state and level.
				if(!bFoundConnected && oState.ssid != null)
				{
					Network oNet = new Network(oState.ssid,oState.bssid);
					oNet.setSysLevel(oState.rssi);
					oNet.setStatus(oState.netstate);
					aRes.add(oNet);
				}
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
			// Any failure delivers an empty set rather than a partial one.
			aRes.clear();
		}

		for(int i = 0; i< oScanCallbacks.size(); i++)
		{
			if(oScanCallbacks.get(i).get() == null) oScanCallbacks.remove(i--);
			else oScanCallbacks.get(i).get().OnGetScanResult(aRes);
		}
	}

	/**
	 * Queries the system directly and ignores the cached fields. Unlike refreshWifiState, it
	 * counts AUTHENTICATING as connecting and treats COMPLETED as connected without checking the
	 * active network.
	 */
	private WifiState getCurrentState() {
		WifiState oRes = new WifiState();
		oRes.netstate = ENetworkState.NS_NOT_CONNECTED;
		oRes.wifistate = ServiceConstants.EWifiState.WS_OFF;

		WifiManager wifiManager = (WifiManager)oContext.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager != null && wifiManager.isWifiEnabled())
		{
			oRes.wifistate = ServiceConstants.EWifiState.WS_SEARCH;
			WifiInfo oInfo = wifiManager.getConnectionInfo();
			if(oInfo != null && oInfo.getSupplicantState() != null)
			{
				SupplicantState oSuppState = oInfo.getSupplicantState();
				switch(oSuppState)
				{
				case ASSOCIATED:
				case ASSOCIATING:
				case FOUR_WAY_HANDSHAKE:
				case AUTHENTICATING:
				case GROUP_HANDSHAKE:
					oRes.netstate = ENetworkState.NS_CONNECTING;
					oRes.ssid = Network.RemoveQuotation(oInfo.getSSID());
					oRes.bssid = oInfo.getBSSID();
					oRes.rssi = oInfo.getRssi();
					break;
				case COMPLETED:
					oRes.wifistate = ServiceConstants.EWifiState.WS_CONNECTED;
					oRes.netstate = ENetworkState.NS_CONNECTED;
					oRes.ssid = Network.RemoveQuotation(oInfo.getSSID());
					oRes.bssid = oInfo.getBSSID();
					oRes.rssi = oInfo.getRssi();
					break;
				case INTERFACE_DISABLED:
				case DISCONNECTED:
					break;
				case DORMANT:break;
				case INACTIVE:break;
				case INVALID:break;
				case SCANNING:break;
				case UNINITIALIZED:break;
				default:break;
				}
			}
		}
		return oRes;
	}
}
