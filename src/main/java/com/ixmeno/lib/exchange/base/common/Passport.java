/*
 * Describes the device, app and user as a JSON object, built from values gathered once by init and
 * from static state shared by every instance. init reads build, package, screen, network and
 * locale data plus stored preferences. The static setters for location, UTM data and server-issued
 * ids update the shared fields and raise a shared change counter. getJson caches its object and
 * rebuilds it when that counter moves, when the shared flag is set, or when included coordinates
 * age past ten minutes. It also refreshes the connection type every three minutes, and it relies
 * on fields that init fills in.
 */
package com.ixmeno.lib.exchange.base.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;

import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class Passport {
	
	/**
	 * Cached result of getJson. init sets it to null so the next getJson call rebuilds it, and the
	 * connection-type refresh edits it in place.
	 */
	private JSONObject oJson;
	
	//параметры паспорта, сохраненные для ускорения генерации
	private String sGid;
	private String sWid;
	private String sHid;
	private String sDev;
	private String sOs;
	private String sApp;
	private String sVer;
	private String sCtype;
	private String sAS;
	private String sASHash;
	private String sEdit;
	private String sUID;
	private String sScreen;
	private String sLoc;
	private String sCoun;
	private String sPlid;
	private String sVendor;

	/**
	 * Time of the last connection-type lookup, which getJson compares against a three-minute
	 * window.
	 */
	private long nConnInfoTS;
	/**
	 * Whole hours from getTimeZone.
	 */
	private int nTZ;
	private int nVer;
	/**
	 * Location, its country, UTM data and the change flag and counter are static, so a setter call
	 * affects every Passport instance.
	 */
	private static double nLocLat;
	private static double nLocLon;
	private static long nLocTS;
	private static String sLocCountry;
	private static JSONObject oUtmJson;
	/**
	 * Cleared by whichever instance rebuilds its JSON first, so the other instances rely on the
	 * counter comparison to notice the same change.
	 */
	private static boolean bChanged;
	private static final AtomicInteger oChangeCount = new AtomicInteger();
	/**
	 * Value of oChangeCount at this instance's last successful build. It starts at 0, like the
	 * counter.
	 */
	private int nBuiltCount;

	
	/**
	 * Заполнение паспорта по данным Context
	 * @param oContext	Context
	 * @return	ссылка на сам себя
	 */
	@SuppressWarnings("deprecation")
	public Passport init (Context oContext) {
		sGid = getDefaultMail(oContext);
		sLoc = Locale.getDefault().getLanguage();
		sCoun = Locale.getDefault().getCountry();
		sWid = getWifiMacHash(oContext);
		sHid = getHidHash(oContext);
		sPlid = SettingsExchange.IDENT_PLATFORM;
		sDev = Build.MANUFACTURER + " " + Build.MODEL;
		sOs = Build.VERSION.RELEASE;
		sApp = SettingsExchange.IDENT_APP;
		sVer = getAppVersion(oContext);
		nVer = getAppVersionNum(oContext);
		sVendor = SettingsExchange.VENDOR;
		sASHash = getAppSign(oContext);
		sEdit = SettingsExchange.IDENT_EDITION;

		sCtype = getCurConnection(oContext);
		nConnInfoTS = Dates.getTimeNow();
		
		nTZ = getTimeZone();
		sScreen = getScreenData(oContext);
		// These two lines overwrite the static UTM data and location country with the stored
		// copies, so calling init on any instance reloads them for all instances.
		oUtmJson = getSavedUtm(oContext);
		sUID = getUserID(oContext);
		sLocCountry = getSavedLocationCountry(oContext);
		// Dropping the cached JSON forces getJson to rebuild from the fields just read.
		oJson = null;
		return this;
	}

	private String getSavedLocationCountry(Context oContext) {
		String sCountry = oContext.getSharedPreferences("common", Context.MODE_PRIVATE).getString("loccountry", "");
		// An empty stored value is returned as null, so getJson leaves out lcountry until a
		// geocoder lookup has stored one.
		if (!TextUtils.isEmpty(sCountry)) return sCountry;
		return null;
	}

	private JSONObject getSavedUtm(Context oContext) {
		String sUtm = oContext.getSharedPreferences("common", Context.MODE_PRIVATE).getString("utm", "");
		if (!TextUtils.isEmpty(sUtm)) {
			try {
				// A stored string that fails to parse is logged and treated as if no UTM data were
				// stored.
				return new JSONObject(sUtm);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private static void putSavedUtm() {
		// Null UTM data is persisted as an empty string, which getSavedUtm later reads back as
		// null.
		String sUtm = oUtmJson != null ? oUtmJson.toString() : "";
		ProtoBaseApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE).edit().putString("utm", sUtm).apply();
	}

	@SuppressWarnings("deprecation")
	private String getScreenData(Context oContext) {
		WindowManager oWM = (WindowManager) oContext.getSystemService(Context.WINDOW_SERVICE);

		int width, height;

		// API 13 and newer use Display.getSize, while older versions read the width and height
		// separately.
		if (Build.VERSION.SDK_INT >= 13) {
			Point size = new Point();
			oWM.getDefaultDisplay().getSize(size);
			width = size.x;
			height = size.y;
		} else {
			width = oWM.getDefaultDisplay().getWidth();
			height = oWM.getDefaultDisplay().getHeight();
		}
		
		try {
			oWM.getDefaultDisplay().getPixelFormat();
		}
		catch (Exception e) {
		}

		// color depth is always reported as 32
		return width + "*" + height + "*32";
	}
	
	
	public static void setLocation(double nLat, double nLon) {
		nLocLat = nLat;
		nLocLon = nLon;
		// The timestamp lets getJson include these coordinates for only ten minutes. The counter
		// is raised before the country lookup runs.
		nLocTS = Dates.getTimeNow();
		bChanged = true;
		oChangeCount.incrementAndGet();

		setCountryByLocation(nLat, nLon);
	}

	private static void setCountryByLocation (final double nLat, final double nLon) {
		// On the main thread the lookup is handed to ExchangeCommander.execute as a call back into
		// this method. The blocking Geocoder request runs only when the current thread is not the
		// main looper. Without a context or a network connection, the method just logs.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			ExchangeCommander.execute(() -> setCountryByLocation(nLat, nLon));
		} else if (ProtoBaseApplication.getContext() != null && ConnectionUnit.isNetworkConnected()) {
			try {
				Geocoder oCoder = new Geocoder(ProtoBaseApplication.getContext());
				List<Address> aAddr = oCoder.getFromLocation(nLat, nLon, 1);
				if (aAddr != null && aAddr.size() > 0) {
					Address oAddr = aAddr.get(0);
					// Only a non-empty country code that differs from the current one is stored,
					// counted as a change and persisted, so repeated fixes in the same country
					// cause no rebuild.
					if (oAddr != null && !TextUtils.isEmpty(oAddr.getCountryCode()) && !TextUtils.equals(sLocCountry, oAddr.getCountryCode())) {
						sLocCountry = oAddr.getCountryCode();
						bChanged = true;
						oChangeCount.incrementAndGet();
						ProtoBaseApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE).edit().putString("loccountry", sLocCountry).apply();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e("PASSPORT: Can't get country.");
		}
	}

	public static void setLocation(Location oLoc) {
		// A null location only zeroes the timestamp and does not raise the counter. getLocation
		// then returns null. getJson still rebuilds, because a cached object with x fails the age
		// test (0 is older than ten minutes), and the rebuilt object leaves the coordinates out.
		if (oLoc != null)
			setLocation(oLoc.getLatitude(), oLoc.getLongitude());
		else
			nLocTS = 0;
	}

	
	public static Location getLocation() {
		// A zero timestamp means there is no location. Any location that has been set is returned
		// whatever its age, unlike in getJson.
		if (nLocTS != 0) {
			Location oLoc = new Location("");
			oLoc.setLatitude(nLocLat);
			oLoc.setLongitude(nLocLon);
			return oLoc;
		}
		return null;
	}
	
	public static void setUTM(HashMap<String, String> oUtmValues) {
		// A null map clears the UTM data. Otherwise the map is copied into a new JSON object, and
		// a key whose put fails is skipped. Either way the result is persisted and counted as a
		// change.
		if (oUtmValues == null)
			oUtmJson = null;
		else {
			oUtmJson = new JSONObject();
			for (String sKey : oUtmValues.keySet()) {
				try {
					oUtmJson.put(sKey, oUtmValues.get(sKey));
				} catch (JSONException e) {
				}
			}
		}
		putSavedUtm();
		bChanged = true;
		oChangeCount.incrementAndGet();
	}
	
	
	/**
	 * возвращает часовой пояс в часах от гринвича
	 */
	private int getTimeZone() {
		TimeZone oTZ = TimeZone.getDefault();
		// Integer division truncates toward zero and the raw offset excludes daylight saving, so a
		// +5:30 zone (19800000 ms) reports 5 and a -3:30 zone reports -3.
		return (int) (oTZ.getRawOffset() / 3600000L);
	}
	
	
    private static String getDefaultMail(Context oContext) {
    	return null;
    }
    
	public synchronized JSONObject getJson() {
		// The object is cached and rebuilt only on first use, after a setter raised the shared
		// change count, or once the included coordinates have gone stale.
		int nCount = oChangeCount.get();
		// Coordinates are stale once nLocTS is at least 600000 ms behind now. For example, a
		// location set at time T and a call at T plus 11 minutes causes a rebuild that no longer
		// adds x and y.
		if(oJson == null || bChanged || nBuiltCount != nCount || (oJson.has("x") && nLocTS <= Dates.getTimeNow() - 1000 * 60 * 10)) {
			oJson = new JSONObject();
		    try {
		    	// Null string fields are left out rather than written as null.
		    	if(sGid != null) oJson.put("gid", sGid);
		    	if(sLoc != null) oJson.put("loc", sLoc);
		    	if(sWid != null) oJson.put("wid", sWid);
		    	// The hid and uid are reread on rebuild because setClient may have stored new ones in
		    	// preferences.
		    	if(nBuiltCount != nCount) sHid = getHidHash(ProtoBaseApplication.getContext());
		    	if(nBuiltCount != nCount) sUID = getUserID(ProtoBaseApplication.getContext());
		    	// getHidHash and getUserID return an empty string when nothing is stored, so hid
		    	// and uid can be sent empty. They are null only if the preference read threw.
		    	if(sHid != null) oJson.put("hid", sHid);
		    	if(sPlid != null) oJson.put("plid", sPlid);
		    	if(sDev != null) oJson.put("dev", sDev);
		    	if(sOs != null) oJson.put("os", sOs);
		    	if(sApp != null) oJson.put("app", sApp);
		    	// verid and tz are always written, and verid is 0 when the package lookup failed.
		    	oJson.put("verid", nVer);
		    	if(sVer != null) oJson.put("ver", sVer);
				if(sCtype != null) oJson.put("ctype", sCtype);
		    	if(sVendor != null) oJson.put("vendor", sVendor);
		    	if(sASHash != null) oJson.put("as", sASHash);
		    	if(sEdit != null) oJson.put("edition", sEdit);
		    	if(sUID != null) oJson.put("uid", sUID);
		    	oJson.put("tz", nTZ);
		    	if(!TextUtils.isEmpty(sCoun)) oJson.put("country", sCoun);
		    	if(!TextUtils.isEmpty(sLocCountry)) oJson.put ("lcountry", sLocCountry);
                if(!TextUtils.isEmpty(sScreen)) oJson.put ("screen", sScreen);

                if(nLocTS > Dates.getTimeNow() - 1000 * 60 * 10) {
			    	oJson.put("x", nLocLon);
			    	oJson.put("y", nLocLat);
		    	}
		    	if (oUtmJson != null) oJson.put ("utm", oUtmJson);

				// The flag and count are updated only after every put succeeds. A JSONException
				// leaves them unchanged, so the next call tries a full rebuild again.
				bChanged = false;
				// Since bChanged is shared, this per-instance count is what makes each instance
				// rebuild after a change.
				nBuiltCount = nCount;
		    } catch (JSONException e) {
		    	e.printStackTrace();
		    }
		}
	    //если c момента обновления инфо о типе соединения прошло много времени
	    if(nConnInfoTS < Dates.getTimeNow() - 3 * 60 * 1000) {
			// This runs even right after a rebuild. A null type removes the key rather than
			// leaving an old value behind.
			sCtype = getCurConnection(ProtoBaseApplication.getContext());
			nConnInfoTS = Dates.getTimeNow();
			if (sCtype != null) {
			    try {
			    	oJson.put("ctype", sCtype);
			    } catch (JSONException e) {
			    	e.printStackTrace();
			    }
			} else {
				oJson.remove("ctype");
			}
	    }
	    return oJson;
	}
    
    private static String getWifiMacHash (Context oContext) {
    	String sMacHash = null;
    	try {
			// Any failure, including a missing Wi-Fi service, leaves the hash null. The MAC is
			// hashed with the unpadded getHashOld.
			WifiManager oWi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo oInfo = oWi.getConnectionInfo();
			String sMac = oInfo.getMacAddress();
			if (sMac != null) {
				sMac.toLowerCase(Locale.ENGLISH);
			}
			if (sMac != null) {
				sMacHash = Crypto.getHashOld(sMac);
			}
    	} catch (Exception e) {
    		Log.e("Exception: Bad WifiManager " + e.getMessage());
    	}
		return sMacHash;
    }
    
    
    private static String getHidHash(Context oContext) {
    	String sHidHash = null;
    	try {
    		// This reads the same preference file and key that setClient writes.
    		SharedPreferences oPref = oContext.getSharedPreferences("ixmeno_ex", Context.MODE_PRIVATE);
    		sHidHash = oPref.getString("hid", "");
		} catch (Exception e) {
		}
    	return sHidHash;
    }


	/**
	 * Returns the stored uid, an empty string when none has been stored, or null if reading the
	 * preferences fails.
	 */
	public static String getUserID (Context oContext) {
		String sUID;
		try {
			SharedPreferences oPref = oContext.getSharedPreferences("ixmeno_ex", Context.MODE_PRIVATE);
			sUID = oPref.getString("uid", "");
			return sUID;
		} catch (Exception e) {
		}
		return null;
	}

	
	/**
	 * Each of the three package lookups swallows failures and returns null, or 0 for the version
	 * code.
	 */
	public static String getAppVersion(Context oContext) {
		String sVer = null;
		PackageInfo info = null;
		try {
			PackageManager manager = oContext.getPackageManager();
			info = manager.getPackageInfo(oContext.getPackageName(), 0);
			sVer = info.versionName;
		}
		catch (Exception e) {
		}
		return sVer;
	}
	
	public static int getAppVersionNum(Context oContext) {
		int nVer = 0;
		PackageInfo info = null;
		try {
			PackageManager manager = oContext.getPackageManager();
			info = manager.getPackageInfo(oContext.getPackageName(), 0);
			nVer = info.versionCode;
		}
		catch (Exception e) {
		}
		return nVer;
	}
	
	public static String getAppPackage(Context oContext) {
		String sPackage = null;
		PackageInfo info = null;
		try {
			PackageManager manager = oContext.getPackageManager();
			info = manager.getPackageInfo(oContext.getPackageName(), 0);
			sPackage = info.packageName;
		}
		catch (Exception e) {
		}
		return sPackage;
	}
	
	
	private String getAppSign(Context oContext) {
		try {
			PackageManager manager = oContext.getPackageManager();            
			PackageInfo pkgInfo = manager.getPackageInfo(oContext.getPackageName(), PackageManager.GET_SIGNATURES);
			// Only the first signing certificate is hashed, and sAS keeps its raw string for
			// getSign. A package without signatures gives null, like a failed lookup.
			if (pkgInfo.signatures == null || pkgInfo.signatures.length == 0) return null;
			sAS = pkgInfo.signatures[0].toCharsString();
			// The certificate string is hashed with the padded getHash, which gives a 32-character
			// hex value.
			return Crypto.getHash(sAS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	private static String getCurConnection(Context oContext) {
		// Without a context the type is reported as "unkn". With a context, no active network or
		// an unlisted network type gives null.
		if(oContext == null)
			return "unkn";
		String sType = null;
		
		try {
			ConnectivityManager oCM = (ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo oNI = oCM.getActiveNetworkInfo();
			if(oNI != null)
			switch (oNI.getType()) {
	        	case ConnectivityManager.TYPE_WIFI:
	        		sType = "wifi";
	        		break;
	        	case ConnectivityManager.TYPE_MOBILE:
	        	// All mobile network subtypes are reported as "mobile".
	        	case ConnectivityManager.TYPE_MOBILE_DUN:
	        	case ConnectivityManager.TYPE_MOBILE_HIPRI:
	        	case ConnectivityManager.TYPE_MOBILE_MMS:
	        	case ConnectivityManager.TYPE_MOBILE_SUPL:
	        		sType = "mobile";
	        		break;
	        	case ConnectivityManager.TYPE_BLUETOOTH:
	        		sType = "bluetooth";
	        		break;
	        	case ConnectivityManager.TYPE_ETHERNET:
	        		sType = "ethernet";
	        		break;
	        	case ConnectivityManager.TYPE_WIMAX:
	        		sType = "wimax";
	        		break;
			}
        } catch (Exception e) {
    		Log.e("Exception: Bad ConnectivityManager " + e.getMessage());
        }
		return sType;		
	}
	
	
	/**
	 * Null until init has read a signed package, and also null when the package had no signatures.
	 */
	public String getSign() {
		return sAS;
	}

    
    public static void setClient(JSONObject oSrvPassport) {
        // Acts only when the server object has __hid or uid. Empty values are not written, a
        // non-empty uid also goes to SettingsExchange.UID, and any failure is swallowed without
        // counting a change.
        if (oSrvPassport != null && (oSrvPassport.has("__hid") || oSrvPassport.has("uid")))
            try {
                String sHid = oSrvPassport.optString("__hid");
                String sUID = oSrvPassport.optString("uid");
                SharedPreferences.Editor oPref = ProtoBaseApplication.getContext().getSharedPreferences("ixmeno_ex", Context.MODE_PRIVATE).edit();
                if (!TextUtils.isEmpty(sHid)) {
                    oPref.putString("hid", sHid);
                }
                if (!TextUtils.isEmpty(sUID)) {
                    oPref.putString("uid", sUID);
                    SettingsExchange.UID = sUID;
                }
                oPref.apply();
                bChanged = true;
                // Raising the counter makes every instance reread hid and uid from the preferences
                // on its next getJson call.
                oChangeCount.incrementAndGet();
            } catch (Exception oException) {
            }
    }
}
