/*
 * Models a map point that is either a Wi-Fi network or a bulk marker, with coordinates, network
 * identity, a profile, the last review, address text and display state for distance and bearing.
 * It converts to and from an Android Bundle (getState and the Bundle constructor) and to and from
 * a compact short-key JSON form (getJson and the JSON constructor). NetID and NetProfile are
 * nested inside both forms as their own JSON. equals and hashCode use only the NetID, while getKey
 * depends on eType. calculateLocationFrom refreshes the distance and angle fields against a user
 * location, and fillProfile rebuilds the profile from reviews in the geo cache.
 */
package com.ixmeno.wifimapandreviews.model;

import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.wifimapandreviews.db.DbGeoArchiveCache;

import org.json.JSONException;
import org.json.JSONObject;

public class Point extends Item 
{
	public static enum EPointType
	{
		PT_UNKNOWN,
		PT_NETWORK,
		PT_BULK,
	}
	
	public static enum EPointAccessType
	{
		AT_UNKNOWN, AT_FREE, AT_PAY, AT_TRIAL, AT_SHAREWARE,
	}

	//спот
	public String 			sText;			/** (debug)текст спота */
	/**
	 * fX is longitude and fY is latitude, as getPosition, getLocation and the Network constructor
	 * show; updateBy treats a zero value as "no coordinate".
	 */
	public double 			fX					= 0;
	public double 			fY					= 0;
	
	//описание сети
	public int				nType				= 2;
	/**
	 * The JSON constructor clamps nStrength into 1..3 (falling back to 3) and nType into 0..3
	 * (falling back to 0).
	 */
	public int 				nCount				= 0;
	public int				nStrength			= 3;
	public EPointType		eType				= EPointType.PT_UNKNOWN;
	public EPointAccessType	eAccessType			= EPointAccessType.AT_UNKNOWN;
	public NetID			oID					= new NetID();
	public NetProfile	 	oProfile			= new NetProfile();
	public Review 			oLastReview 		= null;
	public String			sAddress			= "";
	public String			sShortAddress		= "...";
	public boolean			bIsNewAddress		= false;
	/**
	 * -1 means unknown speed; getState and getJson omit the key in that case, so the restoring
	 * constructors keep the -1 default.
	 */
	public long 			nSpeed				= -1;
	public String			sDist				= "--";
	public float			fDist;
	/**
	 * The -1000 starting value differs from any real angle by more than 3, so the first
	 * calculateLocationFrom call always stores a bearing and reports a change.
	 */
	public float 			fAngle				= -1000;
	public String 			squareId;
	public boolean			isOfflined			= false;
	public Object			oTag;
	private long 			ts_last_connect		= -1;
	/**
	 * Holds the Dates.getTimeNow value recorded by setUpdated or copied in by updateBy; 0 lets
	 * isTimeToRequest pass on the first check.
	 */
	private long			nLastUpdate			= 0;
	private boolean			isCurrentConnection	= false;
	
	/**
	 * пустой конструктор
	 */
	private Point()
	{
		i_eType		= 202;	// item type: point
	}
	
	/**
	 * Восстановление из состояния
	 * @param oState состояние точки
	 */
	public Point(Bundle oState)
	{
		super(oState);
		i_eType		= 202;
		sText 		= oState.getString("text");
		fX 			= oState.getDouble("x");
		fY 			= oState.getDouble("y");
		nType 		= oState.getInt("type");
		nCount 		= oState.getInt("cnt");
		nStrength	= oState.getInt("strength");
		// Restores the ordinal that getState wrote, so reordering EPointType would change what old
		// saved states mean.
		eType 		= EPointType.values()[oState.getInt("etype")];
		sAddress	= oState.getString("addr");
		sShortAddress = oState.getString("saddr");
		sDist		= oState.getString("sdist");
		fDist		= oState.getFloat("fdist");
		fAngle		= oState.getFloat("angle");
		bIsNewAddress = oState.getBoolean("newaddr");
		nLastUpdate	= oState.getLong("last_update");
		oID.setState(oState.getString("oNetID"));
		oProfile.setState(oState.getString("oProfile"));
		// The optional keys below are present only when getState wrote them; when a key is absent,
		// the field keeps its default.
		if (oState.containsKey("oLastReview")) oLastReview = new Review(oState.getBundle("oLastReview"));
		if (oState.containsKey("speed")) nSpeed = oState.getLong("speed", -1);
		if (oState.containsKey("speed")) nSpeed = oState.getLong("speed", -1);
		if (oState.containsKey("nLastTimeConnect")) ts_last_connect = oState.getLong("nLastTimeConnect", -1);
		if (oState.containsKey("access")) {
			int access = oState.getInt("access", 0);
			// An out-of-range stored ordinal leaves eAccessType at AT_UNKNOWN.
			if(access<EPointAccessType.values().length)
				eAccessType = EPointAccessType.values()[access];
		}
		isCurrentConnection = oState.getBoolean("isCur", false);
		isOfflined = oState.getBoolean("isOfflined", false);
	}
	
	public Point(Network n) {
		i_eType		= 202;
		eType		= EPointType.PT_NETWORK;
		oID = new NetID(n.getSSID(), n.getBSSID());
		Location loc = n.getLocation();
		if(loc!=null){
			fX = loc.getLongitude();
			fY = loc.getLatitude();
		}
		nType = n.getType();
		ts_last_connect = n.getLastTimeConnected();
		nSpeed = n.getSpeedDown();
	}

	public Point(JSONObject json) {
		super();
		i_eType		= 202;
		try	{
			fX		= json.optDouble("x", 0);	
			fY		= json.optDouble("y", 0);
			// Only "b" gives PT_BULK; any other value, including the "p" default, gives
			// PT_NETWORK.
			String sType = json.optString("t", "p");
			if(sType.equals("b")) eType = EPointType.PT_BULK;
			else eType = EPointType.PT_NETWORK;
			
			nStrength	= json.optInt("r", 0);			
			nType		= json.optInt("p", 0);
			nCount		= json.optInt("c", 0);
			sText 		= json.optString("n", "");
			// The display text doubles as the SSID unless an "id" object supplies one below.
			oID.sSSID	= sText;
			
			if(nStrength<1 || nStrength>3) nStrength = 3;
			if(nType<0 || nType>3) nType = 0;
			
			if(json.has("id") && json.optJSONObject("id")!=null)
				oID.parseJson(json.optJSONObject("id"));
			else
				oID.sSSID = sText;
			
			// getJSONObject and getString throw on a wrong value type; the catch below then ends
			// parsing, leaving the remaining fields at their defaults.
			if(json.has("pr")) oProfile.parseJson(json.getJSONObject("pr"));
			if(json.has("addr")) sAddress = json.getString("addr");
			if(json.has("saddr")) sShortAddress = json.getString("saddr");
			if(json.has("lr")) oLastReview = new Review(json.getJSONObject("lr"));
			if(json.has("sp")) nSpeed = json.optLong("sp", -1);
			if(json.has("cnf")) ts_last_connect = json.optLong("cnf", -1);
			if(json.has("acs")) {
				int access = json.optInt("acs", 0);
				if(access<EPointAccessType.values().length)
					eAccessType = EPointAccessType.values()[access];
			}
			// Only the value 1 marks the point as offline.
			isOfflined = json.optInt("offline", 0)==1;
			
		}
		catch (Exception e)	{
            Log.e("Exception:"+e.getMessage());
            e.printStackTrace();
		}
	}
	
	public int getNetworkType() {
		return nType;
	}
	
	/**
	 * получить состояние точки
	 * @return состояние
	 */
	@Override
	public Bundle getState()
	{
		Bundle oState	= super.getState();
		oState.putString("text", 		sText);
		oState.putDouble("x", 			fX);
		oState.putDouble("y", 			fY);
		oState.putInt("type",			nType);
		oState.putInt("cnt",			nCount);
		oState.putInt("strength",		nStrength);
		oState.putInt("etype",			eType.ordinal());		
		oState.putString("addr",		sAddress);
		oState.putString("saddr",		sShortAddress);
		oState.putString("sdist",		sDist);
		oState.putFloat("fdist",		fDist);
		oState.putFloat("angle",		fAngle);
		oState.putBoolean("newaddr",	bIsNewAddress);
		oState.putLong("last_update",	nLastUpdate);
		oState.putString("oNetID",		oID.getState());
		oState.putString("oProfile",	oProfile.getState());
		if (oLastReview != null) oState.putBundle("oLastReview", oLastReview.getState());
		if (nSpeed != -1) oState.putLong("speed", nSpeed);
		if (ts_last_connect>0) oState.putLong("nLastTimeConnect", ts_last_connect);
		oState.putInt("access", eAccessType.ordinal());
		oState.putBoolean("isCur", isCurrentConnection);
		oState.putBoolean("isOfflined", isOfflined);
		return oState;
	}
	
	public JSONObject getJson(){
		JSONObject json = new JSONObject();
		try {
			json.put("x",	fX);
			json.put("y",	fY);
			// PT_UNKNOWN is written as "p" here and so reads back as PT_NETWORK.
			json.put("t",	eType==EPointType.PT_BULK?"b":"p");
			json.put("r",	nStrength);			
			json.put("p",	nType);
			json.put("c",	nCount);
			json.put("n",	sText);
			json.put("id",	oID.getJson());
			json.put("pr",	oProfile.getJson());
			json.put("saddr",sShortAddress);
			json.put("addr",	sAddress);
			json.put("offline", isOfflined?1:0);
			if(oLastReview!=null) json.put("lr", oLastReview.getJson());
			if (nSpeed != -1) json.put("sp", nSpeed);
			if (ts_last_connect>0) json.put("cnf", ts_last_connect);
			json.put("acs", eAccessType.ordinal());
		}catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public String toString(){
		return getJson().toString();
	}
	
	/**
	 * Network points key on "SSID:BSSID". Other points key on their coordinates; for example
	 * fX=30.5 and fY=50.4 give "30.5-50.4".
	 */
	public String getKey(){
		if(eType == EPointType.PT_NETWORK) return oID.getKey();
		else return (fX+"-"+fY);
	}
	public LatLng getPosition(){
		return new LatLng(fY, fX);
	}
	
	public boolean isTimeToRequest(){
		// Offlined points never ask for a refresh. Other points ask once more than 60*1000 units
		// of Dates.getTimeNow have passed since nLastUpdate.
		return !isOfflined && (Dates.getTimeNow()-nLastUpdate)>60*1000;
	}
	
	public void setUpdated(){
		nLastUpdate = Dates.getTimeNow();
	}
	
	public Location getLocation(){
		// The provider name is left empty because the Location serves only as a coordinate holder
		// for distanceTo and bearingTo.
		Location l = new Location("");
		l.setLatitude(fY);
		l.setLongitude(fX);
		return l;
	}
	
	@Override
	public boolean equals(Object oObj1) {
		if (this == oObj1) return true;
		if (oObj1 == null)	return false;
		if (getClass() != oObj1.getClass())	return false;
		return oID.equals(((Point)oObj1).oID);
	}

	@Override
	public int hashCode() {
		return oID.hashCode();
	}

	/**
	 * описание идентификатора сети
	 */
	public static class NetID
	{
		public String sSSID;
		public String sBSSID;
		
		/**
		 * пустой конструктор
		 */
		public NetID()
		{
		}
		
		/**
		 * создание идентификатора сети
		 * @param sNewSSID
		 * @param sNewBSSID
		 */
		public NetID(String sNewSSID, String sNewBSSID)
		{
			sSSID	= sNewSSID;
			sBSSID	= sNewBSSID;
		}
		
		public String getKey(){
			// A null part prints as "null"; for example SSID "Cafe" with a null BSSID gives
			// "Cafe:null".
			return (sSSID+":"+sBSSID);
		}

		public NetID parseJson(JSONObject json){
			try
			{
				if(json.has("ssid")) sSSID = json.getString("ssid");
				if(json.has("bssid")) sBSSID = json.getString("bssid");
			}
			catch(Exception e){
				Log.e(e.getMessage());
				e.printStackTrace();
			}
			return this;
		}
		
		public JSONObject getJson(){
			JSONObject json = new JSONObject();
			try
			{
				json.put("ssid",	sSSID);
				// A null BSSID is written as "". After a getState/setState round trip it is
				// therefore "", which equals and hashCode treat as different from null.
				json.put("bssid",	sBSSID==null?"":sBSSID);
			}
			catch (JSONException e)
			{
				Log.e(e.getMessage());
				e.printStackTrace();
			}
			return json;
		}
		public String getState(){
			return getJson().toString();
		}
		public NetID setState(String s){
			try
			{
				// Malformed JSON is ignored and leaves the current fields as they were.
				parseJson(new JSONObject(s));
			}
			catch (JSONException e){}
			return this;
		}
		/**
		 * установить значение SSID
		 * @param sNewSSID
		 */
		public NetID setSSID(String sNewSSID)
		{
			sSSID	= sNewSSID;
			return this;
		}
		
		/**
		 * Установить значение BSSID
		 * @param sNewBSSID
		 */
		public NetID setBSSID(String sNewBSSID)
		{
			sBSSID	= sNewBSSID;
			return this;
		}
		
		/**
		 * сравнение на равенство
		 * @param oOther
		 * @return равны ли идентификаторы
		 */
		@Override
		public boolean equals(Object oOther)
		{
			if (oOther != null && oOther instanceof NetID)
			{
				// TextUtils.equals counts two nulls as equal, matching hashCode mapping null to 0.
				return TextUtils.equals(sSSID, ((NetID)oOther).sSSID) && TextUtils.equals(sBSSID, ((NetID)oOther).sBSSID);
			}
			return false;
		}
		/**
		 * вычисление hash-кода
		 * @return hash-код идентификатора
		 */
		@Override
		public int hashCode()
		{
			int nPrime	= 31;
			int nResult	= 0;
			nResult = nPrime * nResult + (sSSID == null ? 0 : sSSID.hashCode());
			nResult = nPrime * nResult + (sBSSID == null ? 0 : sBSSID.hashCode());
			return nResult;
		}
		@Override
		public String toString(){
			return getKey();
		}
	}
	
	/**
	 * профилб сети
	 */
	public static class NetProfile
	{
		public short			nWifiRate		= 0;
		public EPointSpotType	eSpotType 		= EPointSpotType.PST_UNKNOWN;
		public String			sSpotName		= "";
		public String			sImageKey		= "";
		public int 				nReviewsCount	= 0;
		
		public NetProfile parseJson(JSONObject json){
			try
			{
				// The rating is capped at 5 from above only.
				if(json.has("wifi rate")) nWifiRate = (short) Math.min(json.getInt("wifi rate"),5);
				// An out-of-range spot type index is swallowed and keeps the previous value.
				if(json.has("spot type")) try{eSpotType = EPointSpotType.values()[json.getInt("spot type")];}catch(Exception e){}
				if(json.has("spot name")) sSpotName = json.getString("spot name");
				if(json.has("image")) sImageKey = json.getString("image");
				if(json.has("reviews")) nReviewsCount = json.getInt("reviews");
			}
			catch(Exception e){
				Log.e(e.getMessage());
				e.printStackTrace();
			}
			return this;
		}
		public JSONObject getJson(){
			JSONObject json = new JSONObject();
			try
			{
				json.put("wifi rate", nWifiRate);
				json.put("spot type", eSpotType.ordinal());
				json.put("spot name", sSpotName);
				// An empty image key is left out, so parseJson keeps its "" default.
				if(!TextUtils.isEmpty(sImageKey)) json.put("image", sImageKey);
				json.put("reviews", nReviewsCount);
			} catch (JSONException e)
			{
				e.printStackTrace();
				// Returns null when building fails, so callers of getJson get no object in that
				// case.
				return null;
			}
			return json;
		}
		public String toString(){
			return getJson().toString();
		}
		public String getState(){
			return toString();
		}
		public void setState(String s){
			try
			{
				parseJson(new JSONObject(s));
			}
			catch (JSONException e){}
		}

		/**
		 * вычисление hash-кода
		 * @return hash-код профиля сети
		 */
		@Override
		public int hashCode()
		{
			int nPrime	= 31;
			int nResult	= 0;
			// Combines only the rating, the spot type and the name; the image key and the review
			// count do not affect the hash.
			nResult = nPrime * nResult + nWifiRate;
			nResult = nPrime * nResult + eSpotType.ordinal();
			nResult = nPrime * nResult + sSpotName.hashCode();
			return nResult;
		}
	}

	public static enum EPointSpotType
	{
		PST_UNKNOWN,	
		PST_CAFE,	
		PST_CINEMA, 
		PST_HOTEL, 
		PST_HOME, 
		PST_BUSINESS, 
		PST_AIRPORT, 
		PST_SHOP, 
		PST_BAR,
		PST_CONCERT,
		PST_FITNESS,
		PST_LIBRARY,
		PST_MUSEUM,
		PST_PARK,
		PST_POST,
		PST_RAILWAY,
		PST_SALON,
		PST_SCHOOL,
		PST_BANK,
		PST_GLOBAL;
	}
	
	/**
	 * Prefers the reviewed spot name and falls back to the SSID.
	 */
	public String getName(){
		if(oProfile!=null && !TextUtils.isEmpty(oProfile.sSpotName)) {
			return oProfile.sSpotName;
		}
		return oID.sSSID;
	}
	
	public EPointSpotType getSpotType(){
		if(oProfile!=null) return oProfile.eSpotType;
		else return EPointSpotType.PST_UNKNOWN;
	}
	
	public long getLastTimeConnected() {
		return ts_last_connect;
	}

	public boolean calculateLocationFrom(Location oLocation, float fOrientation) {

		// Starts from bIsNewAddress. The result is therefore true if the address was flagged new,
		// the distance text changed, or the angle moved by more than 3 degrees.
		boolean isNew = bIsNewAddress;
		Location oPosition = getLocation();
		fDist = oLocation.distanceTo(oPosition);
		String sNewDist;
		// Above 200 m the text shows kilometres to one decimal: 1234 m gives round(12.34)=12, then
		// 1.2 km. Otherwise it shows metres rounded to tens: 187 m gives round(18.7)=19, then 190
		// m.
		if (fDist > 200)
		{
			sNewDist = "" + ((float)Math.round(fDist / 100)*1.0f/10) + " km";
		}
		else
		{
			sNewDist = "" + 10*Math.round(fDist / 10) + " m";
		}
		
		if (!sDist.equals(sNewDist))
		{
			sDist = sNewDist;
			isNew = true;
		}
		
		// Magnetic declination is taken at the user's position and fix time to convert between
		// magnetic and true bearings.
		GeomagneticField oGmf = new GeomagneticField(
				Double.valueOf(oLocation.getLatitude()).floatValue(),
				Double.valueOf(oLocation.getLongitude()).floatValue(),
				Double.valueOf(oLocation.getAltitude()).floatValue(),
				oLocation.getTime());
		// Relative angle = orientation − true bearing to the point + declination, shifted into
		// 0..360. For example 90 − 30 + 5 gives (360+65)%360 = 65.
		float fAngleToPoint = (360 + fOrientation - oLocation.bearingTo(oPosition) + oGmf.getDeclination())%360;
		// The plain difference has no wraparound, so 359 to 1 counts as a change.
		if (Math.abs(fAngle - fAngleToPoint) > 3) //относительно прошлого значения
		{
			fAngle = fAngleToPoint;
			isNew = true;
		}
		return isNew;
	}

	public int compareDistanceTo(Point oSpot)
	{
		float fOtherDist = 0;
		if (oSpot != null) fOtherDist = oSpot.fDist;
			return ((int)(fOtherDist-fDist));
	}
	public int compareNameTo(Point oSpot)
	{
		String sKey = "";
		if (oSpot != null) sKey = oSpot.getKey();
			return (getKey().compareTo(sKey));
	}

	/**
	 * Takes the review and profile objects by reference, so both points share them afterwards.
	 * Coordinates are copied only when both are non-zero, and speed only when positive.
	 */
	public void updateBy(Point update) {
		oLastReview = update.oLastReview;
		oProfile = update.oProfile;
		if(update.fX!=0 && update.fY!=0) {
			fX = update.fX;
			fY = update.fY;
		}
		if(update.nSpeed>0) nSpeed = update.nSpeed;
		nLastUpdate = update.nLastUpdate;
	}
	
	public void setIsCurrent() {
		isCurrentConnection = true;
	}
	public boolean isCurrent() {
		return isCurrentConnection;
	}
	/**
	 * Walks the cached reviews in order: the last non-null spot type, the last non-empty name and
	 * the last review win. The rating becomes the truncated mean of positive rates, so 4 and 5
	 * give 4.5, which is stored as 4. With no rated reviews, 0f/0 is NaN, which casts to 0.
	 */
	public void fillProfile(DbGeoArchiveCache db){
		Review[] arr = db.getReviews(getKey());
		int sum = 0; int count = 0;
		for(Review r : arr) {
			if(r.getSpotType()!=null) oProfile.eSpotType = r.getSpotType();
			if(r.getWifiRate()>0) {
				sum += r.getWifiRate();
				count++;
			}
			if(!TextUtils.isEmpty(r.getSpotName())) oProfile.sSpotName = r.getSpotName();
			oLastReview = r;
		}
		oProfile.nWifiRate = (short) (int) (sum*1.0f/count);
		oProfile.nReviewsCount = arr.length;
	}
	
	public boolean hasProfile() {
		// Only a known spot type counts as having a profile.
		return oProfile.eSpotType != null && oProfile.eSpotType != EPointSpotType.PST_UNKNOWN;
	}
	
	public boolean isInPosition(LatLng p){
		// Matches within 1e-7 degrees on each axis, so effectively only at the same stored
		// coordinates.
		return Math.abs(fX-p.longitude)<1e-7 &&
				Math.abs(fY-p.latitude)<1e-7;
	}
}
