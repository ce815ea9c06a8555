/*
 * Holds one user review of a network point: its text, signature, moderation status, paid-top
 * window, up to three full-size images with a small thumbnail in the same slot, and an avatar kept
 * as a big image plus a small icon. A review is built in one of three ways: fresh from a point ID,
 * restored from a Bundle that getState wrote, or parsed from a server JSON packet; getJson turns
 * it back into a packet. Images flow in two directions. Slots with no data are listed by
 * getFilesToRequest and getThumbFilesToRequest, and injectImages fills them when bitmaps arrive.
 * Locally added bitmaps get "out_" keys, which getFilesToTransmit collects for upload. i_oImages,
 * i_oThumbImages and nImageCount must stay aligned by index.
 */
package com.ixmeno.wifimapandreviews.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.base.common.Crypto;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Imaginerium;
import com.ixmeno.lib.exchange.files.Image;
import com.ixmeno.lib.exchange.files.ImageCollection;
import com.ixmeno.wifimapandreviews.manage.ImageManager;
import com.ixmeno.wifimapandreviews.utils.SimpleDataCommon;

import java.io.FileOutputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Review extends Item
{
	private static final boolean DEBUG = false;

	/**
	 * Ordinals of these constants are stored as ints in both the Bundle and the JSON, so
	 * reordering them changes the meaning of saved and received values.
	 */
	public enum EReviewStatus {RS_OK, RS_PREMOD, RS_BAN, RS_POSTMOD};
	
	/**
	 * Zero means no author: isEmptyToShow treats such a review as empty, and new reviews keep it
	 * until processMyReviewData sets the current user.
	 */
	private long nAuthor = 0;
	public Point.NetID oNetID;				/**точка, к которой привязан отзыв*/
	public Point.NetProfile oProfile;			/**текущий профиль точки на момент написания отзыва*/
	private String sText;				/**текст отзыва*/
	private String sSign;				/**подпись*/
	/**
	 * Sent in getJson only when non-empty, and a non-empty value alone makes isEmptyToPost return
	 * false.
	 */
	private String sPassword					;  // пароль на точку
	private long nTimestamp;				/**время написания*/
	private EReviewStatus eStatus;		/**статус отзыва: публикация, протест, бан*/
	private boolean bOnTop;
	/**
	 * getState does not write this flag, so a review restored from a Bundle starts with it false.
	 */
	private boolean bSendToServer;		// флаг отправки на сервер
	/**
	 * Start of the paid-top window in milliseconds; nTopDays is its length in days, and
	 * isActivePayment combines the two.
	 */
	private long nTopStart;
	private int nTopDays;

	private boolean archived = false;
	private long id;


	/**
	 * Parallel to i_oImages: slot i holds the small-size copy of full image i and shares its key.
	 */
	private Image[] i_oThumbImages;
	
	/**
	 * Shared setup for the public constructors: three empty slots in each image array and no text.
	 */
	private Review()
	{
		i_eType 		= 201;
		i_oImages 		= new Image[3];
		i_oThumbImages 	= new Image[3];
		nImageCount 	= 0;
		sText 			= "";
	}


	/**
	 * Reverses getState. The thumbnails are rebuilt from i_oImages and nImageCount, so those must
	 * already be filled by the superclass constructor from the same Bundle. A missing status key
	 * reads as 0, which gives RS_OK.
	 */
	public Review(Bundle oData)
	{
		super(oData);
		oNetID 	= new Point.NetID();
		oNetID.setState(oData.getString("oNetID"));
		oProfile = new Point.NetProfile();
		oProfile.setState(oData.getString("oProfile"));
		sText	= oData.getString("text");
		if (sText == null)
			sText = "";
		sSign 	= oData.getString("sign");
		if (sSign == null)
			sSign = "";
		sPassword = oData.getString("password");
		nTimestamp 	= oData.getLong("ts");
		eStatus = EReviewStatus.values()[oData.getInt("status")];
		nAuthor = oData.getLong("author");
		bOnTop  = oData.getBoolean("ontop");
		nTopStart =oData.getLong("top_from");
		nTopDays  = oData.getInt("top_ttl");

		// Each thumbnail is a copy of the full image switched to IS_SMALL, so both slots keep the
		// same key.
		i_oThumbImages = new Image[3];
		for (int i=0; i<nImageCount; i++)
		{
			i_oThumbImages[i] = new Image(i_oImages[i]);
			i_oThumbImages[i].setSize(Image.EImageSize.IS_SMALL);
		}

		// Key format is "author:netKey", for example author 42 and point key "abc" give "42:abc";
		// getKey uses a different format.
		i_sKey = nAuthor + ":" + getNetKey();
		id = oData.getLong("id");
		archived = oData.getBoolean("archived");
	}

	/**
	 * A new draft for a point, pending moderation. With author 0 the key is "0:" plus the point
	 * key until processMyReviewData recomputes it.
	 */
	public Review(Point.NetID oID)
	{
		this();
		oNetID 	 = oID;
		oProfile = new Point.NetProfile();
		eStatus  = EReviewStatus.RS_PREMOD;
		i_sKey = nAuthor + ":" + getNetKey();
	}


	/**
	 * Any exception while parsing stops filling at that point and leaves the later fields at their
	 * defaults, yet the key and trimming below still run.
	 */
	public Review(JSONObject oPacket)
	{
		this();
		oNetID 		= new Point.NetID();	
		oProfile 	= new Point.NetProfile();	
		try
		{
			id = oPacket.optLong("id");
			sText 		= oPacket.optString("text");
			sSign 		= oPacket.optString("sign");
			nTimestamp 	= oPacket.optLong("ts");
			
			// optInt yields 0 when the field is missing, so a missing status becomes RS_OK, while
			// an out-of-range value such as 7 falls back to RS_PREMOD.
			int nStatus = oPacket.optInt("status");
			if ((nStatus >= 0) && (nStatus < EReviewStatus.values().length))
				eStatus = EReviewStatus.values()[nStatus];
			else
				eStatus = EReviewStatus.RS_PREMOD;
			
			if (oPacket.has("point"))
				oNetID.parseJson(oPacket.getJSONObject("point"));
			
			if (oPacket.has("profile"))
				oProfile.parseJson(oPacket.getJSONObject("profile"));
			
			// Only the integer 1 marks the review as on top; any other number clears the flag.
			if (oPacket.has("top"))
				bOnTop = oPacket.getInt("top") == 1;
			else
				bOnTop = false;
			if (oPacket.has("top_from"))
				nTopStart = oPacket.getLong("top_from");
			else
				nTopStart = 0;
			if (oPacket.has("top_ttl"))
				nTopDays = oPacket.getInt("top_ttl");
			else
				nTopDays = 0;
			
			// One avatar key serves both the small icon and the big image; only their requested
			// sizes differ.
			if (oPacket.has("avatar"))
			{
				JSONObject oAvatar = oPacket.getJSONObject("avatar");
				i_oIcon 	= new Image(oAvatar.getString("key"), Image.EImageSize.IS_SMALL);
				i_oImage 	= new Image(oAvatar.getString("key"), Image.EImageSize.IS_BIG);
			}
			
			nImageCount = 0;
			// A present but null "files" value is treated the same as an absent one, leaving zero
			// images.
			if (oPacket.has("files") && !oPacket.isNull("files"))
			{
				JSONArray oArr = oPacket.getJSONArray("files");
				// Files are packed from slot 0 in array order. An entry with an empty key is
				// skipped and not counted.
				for (int i=0; i<oArr.length(); i++)
				{
					JSONObject file = oArr.getJSONObject(i);
					
					String sKey = file.getString("key");
					if ((sKey != null) && (sKey.length() > 0))
					{
						i_oImages[nImageCount] 	 = new Image(file.getString("key"), Image.EImageSize.IS_BIG);
						i_oThumbImages[nImageCount]= new Image(file.getString("key"), Image.EImageSize.IS_SMALL);
						nImageCount ++;
					}
				}
			}
			if (oPacket.has("author"))				
				nAuthor = oPacket.getLong("author");
			
			if (oPacket.has("password"))
			{
				sPassword= oPacket.optString("password");
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Recomputed after parsing because the author and point are only known now.
		i_sKey = nAuthor + ":" + getNetKey();
		trimText();
	}
	
	@Override
	public Bundle getState()
	{
		// Review fields are written only when both the point ID and the profile exist; otherwise
		// only the superclass state is returned.
		Bundle oData = super.getState();
		if (oNetID != null && oProfile != null)
		{
			oData.putString("oNetID", oNetID.getState());
			oData.putString("oProfile", oProfile.getState());
			oData.putString("text", sText);
			oData.putString("sign", sSign);
			oData.putLong("ts", nTimestamp);
			// A null status is skipped, and reading it back in the Bundle constructor then gives
			// ordinal 0, RS_OK.
			if (eStatus != null)
				oData.putInt("status", eStatus.ordinal());
			oData.putLong("author", nAuthor);
			oData.putBoolean("ontop", bOnTop);
			oData.putLong("top_from", nTopStart);
			oData.putInt("top_ttl", nTopDays);
			oData.putString("password", sPassword);
			oData.putLong("id", id);
			oData.putBoolean("archived", archived);
		}
		return oData;
	}
	
	public Image[] getThumbs()
	{
		return i_oThumbImages;
	}
	
	/**получить ID автора*/
	public long getAuthor()
	{
		return nAuthor;
	}
	
	/**получить ключ отзыва*/
	@Override
	public String getKey()
	{
		// Format is pointKey_author, for example "abc_42", which differs from the "42:abc" form
		// stored in i_sKey.
		return oNetID.getKey() + "_" + nAuthor;
	}
	
	/**получить ключ точки, к которой привязан отзыв*/
	public String getNetKey()
	{
		// An empty string stands in for a review with no point, so the key builders never see null
		// here.
		if (oNetID == null)
			return "";
		else
			return oNetID.getKey();
	}
	
	/**получить текст отзыва*/
	public String getText()
	{
		return sText;
	}
	
	/**получить подпись автора*/
	public String getSign()
	{
		return sSign;
	}

	/**получить имя точки*/
	public String getSpotName()
	{
		return oProfile.sSpotName;
	}
	
	/**получить статус отзыва: публикация, протест, бан*/
	public EReviewStatus getStatus()
	{
		return eStatus;
	}
	
	/**получить тип точки*/
	public Point.EPointSpotType getSpotType()
	{
		return oProfile.eSpotType;
	}

	/**получить рейтинг вай-фай*/
	public short getWifiRate()
	{
		return oProfile.nWifiRate;
	}
	
	/**получить надпись: автор - дата*/
	public String getInfo()
	{
		// The signature and a comma come first only when a signature exists. %te is the unpadded
		// day of month, and %<tb and %<tY reuse the same timestamp for the abbreviated month and
		// the year in the default locale.
		return 	(TextUtils.isEmpty(sSign) ? "" : sSign + ", ")
				+ String.format(Locale.getDefault(), "%te %<tb %<tY", nTimestamp);
	}
	
	/**получить дату*/
	public String getDate()
	{
		return String.format(Locale.getDefault(), "%te %<tb %<tY", nTimestamp);
	}
	
	/**получить время*/
	public long getTimestamp()
	{
		return nTimestamp;
	}
	

	public void setTimestamp(long nNewTimestamp) {
		nTimestamp = nNewTimestamp;
	}

	/**корректировка текста*/
	public void trimText()
	{
		// Also trims the spot name held in the profile, since that name is posted and checked for
		// emptiness like the text.
		if (sText != null)
			sText = sText.trim();
		if (sSign != null)
			sSign = sSign.trim();
		if (oProfile != null && oProfile.sSpotName != null)
			oProfile.sSpotName = oProfile.sSpotName.trim();
	}

	/**обновление отзыва, текущее время для актуализации*/
	public void update(Integer nSpotType)
	{
		// The integer is used as an ordinal of EPointSpotType. Each update overload refreshes the
		// timestamp even if no field changed.
		if (nSpotType != null)
			oProfile.eSpotType = Point.EPointSpotType.values()[nSpotType];
		nTimestamp = Dates.getTimeNow();
	}

	/**обновление отзыва, текущее время для актуализации*/
	public void update(Short nWifiRate, Short nSpotRate)
	{
		if (nWifiRate != null)
			oProfile.nWifiRate 	= nWifiRate;
		nTimestamp = Dates.getTimeNow();
	}

	/**обновление отзыва, текущее время для актуализации*/
	public void update(String sSpotName, String sText, String sSign)
	{
		// A null argument leaves its field unchanged, while an empty string replaces it.
		if (sSpotName != null)
			oProfile.sSpotName 	= sSpotName;
		if (sText != null)
			this.sText	= sText;
		if (sSign != null)
			this.sSign	= sSign;
		nTimestamp 	= Dates.getTimeNow();
	}
	
	/**обработка своих данных отзыва*/
	public Review processMyReviewData(Context oParent)
	{
		// Rebuilds each thumbnail from its full image and forces the full image to IS_BIG, so both
		// arrays are consistent before display or upload.
		for (int i=0; i<nImageCount; i++)
		{
			i_oThumbImages[i] = new Image(i_oImages[i]);
			i_oThumbImages[i].setSize(Image.EImageSize.IS_SMALL);
			i_oImages[i].setSize(Image.EImageSize.IS_BIG);
		}
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(oParent);
		// Reads the avatar file that saveMySign writes. The resulting icon has an empty key, so
		// getThumbFilesToRequest never asks the server for it.
		Bitmap oBmp = Imaginerium.loadPhotoFromSD(getMyAvatarPath(oParent));
		if (oBmp != null)
		{
			i_oIcon = new Image("", Image.EImageSize.IS_NO);
			i_oIcon.setBitmap(oBmp);
		}
		sSign = pref.getString("avatar_sign", "");
		nAuthor = SimpleDataCommon.getInstance(oParent).getUid();

		// Recomputed because the author has just changed from whatever it was, typically 0 for a
		// new draft.
		i_sKey = nAuthor + ":" + getNetKey();
		return this;
	}
	
	/**сохранение в настройках подписи*/
	public void saveMySign(Context oParent)
	{
		// apply() writes the preference asynchronously; processMyReviewData reads the same
		// "avatar_sign" key back.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(oParent).edit();
		editor.putString("avatar_sign", sSign);
		editor.apply();
		
		if (i_oImage != null)
		{
			try
			{
				// The JPEG is written at quality 100 to the path that processMyReviewData loads
				// from. Any failure, including a missing bitmap, is printed and swallowed.
				Bitmap oBmp = i_oImage.getBitmap();
				FileOutputStream out = new FileOutputStream(getMyAvatarPath(oParent));
				try
				{
					oBmp.compress(Bitmap.CompressFormat.JPEG, 100, out); 
				}
				finally
				{
					out.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public String getMyAvatarPath(Context oParent)
	{
		// Builds the path as the system data directory, then data/ and the app package name, then
		// avatar.jpg.
		return Environment.getDataDirectory()+"/data/"+oParent.getPackageName()+"/avatar.jpg";
	}

	/**удаляем картинку*/
	public void deleteImage(int nNumPic)
	{
		// Shifts later slots down over the removed one. For example, deleting 0 of three images
		// moves slot 1 to slot 0 and slot 2 to slot 1, clears slot 2, and leaves a count of 2. The
		// count drops on every call, so nNumPic must name an occupied slot.
		for (int i = nNumPic; i<2; i++)
		{
			i_oImages[i] = i_oImages[i+1];
			if (i_oThumbImages != null)
				i_oThumbImages[i] = i_oThumbImages[i+1];
		}
		i_oImages[2] = null;
		if (i_oThumbImages != null)
			i_oThumbImages[2] = null;
		nImageCount--;
	}
	
	/**добавляем картинку из Bitmap*/
	public void addBitmapsToImages(Bitmap oBmp)
	{
		try
		{
			// The new image goes into slot nImageCount, and the count is raised only once both
			// copies are set. The caller must ensure fewer than three images exist.
			byte[] fileContent = Imaginerium.getBitmapFile(oBmp);
			// The key comes from a hash of the encoded bytes, so identical bitmaps produce the
			// same key. The "out_" prefix is what the transmit methods look for.
			String sKey = "out_" + Crypto.getHash(fileContent);
			
			Image oFull = new Image(sKey, Image.EImageSize.IS_BIG);
			oFull.setData(fileContent);
			oFull.setBitmap(oBmp);
			
			// The thumbnail is scaled down to fit 128 by 128 and stored under the same key at
			// IS_SMALL. If anything fails earlier, the count stays unchanged.
			oBmp = Imaginerium.scaleDownImage(oBmp, 128, 128, 0);
			fileContent = Imaginerium.getBitmapFile(oBmp);
			
			Image oThumb = new Image(sKey, Image.EImageSize.IS_SMALL);
			oThumb.setData(oBmp, fileContent);
			i_oImages[nImageCount] = oFull;
			i_oThumbImages[nImageCount] = oThumb;
			nImageCount++;

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
		
	/**установка аватарки*/
	public void setIcon(Bitmap oBmp)
	{
		byte[] fileContent = Imaginerium.getBitmapFile(oBmp);
		String sKey = "out_" + Crypto.getHash(fileContent);
		// An existing avatar keeps its old key and only receives new data; a new one is keyed by
		// the content hash.
		if (i_oImage == null)
			i_oImage = new Image(sKey, Image.EImageSize.IS_BIG);
		else
			sKey= i_oImage.getKey();
		i_oImage.setData(fileContent);

		Bitmap oBmpTmp = Imaginerium.scaleDownImage(oBmp, 128, 128, 0);
		// The icon is a circle-drawn copy of the 128-bound thumbnail, re-encoded as bytes.
		fileContent = Imaginerium.getBitmapFile(ImageManager.drawInCircle(oBmpTmp));
		i_oIcon	= new Image(sKey, Image.EImageSize.IS_SMALL);
		i_oIcon.setData(fileContent);
	}

	
	/**формируем JSON для затыки на сервер*/
	public JSONObject getJson()
	{
		// Empty text, signature and password are left out, and a null status is sent as RS_PREMOD.
		// Images are written as a "files" array that skips null slots.
		JSONObject json = new JSONObject();
		try
		{
			json.put("point", oNetID.getJson());
			json.put("profile", oProfile.getJson());
			if (!TextUtils.isEmpty(sText))
				json.put("text", sText);
			if (!TextUtils.isEmpty(sSign))
				json.put("sign", sSign);
			if (eStatus != null)
				json.put("status", eStatus.ordinal());
			else
				json.put("status", EReviewStatus.RS_PREMOD.ordinal());
			json.put("ts", nTimestamp);
			json.put("author", nAuthor);
			if (i_oImage != null)
				json.put("avatar", i_oImage.getJson());
			if (getImageCount()>0)
			{
				JSONArray arr = new JSONArray();
				for (Image image : getImages())
				{
					if (image != null)
						arr.put(image.getJson());
				}
				json.put("files", arr);
			}
			if (!TextUtils.isEmpty(sPassword))
				json.put("password", sPassword);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}

	public Object getLinkJson()
	{
		// A short reference to the review made of its point, status ordinal and author only.
		JSONObject oJson = new JSONObject();
		try {
			oJson.put("point", oNetID.getJson());
			oJson.put("status", eStatus.ordinal());
			oJson.put("author", nAuthor);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return oJson;
	}



	@Override
	public String toString()
	{
		// Gives the full upload JSON, so the result includes the password when one is set.
		return getJson().toString();
	}
	
	/**проверка на незаполненность*/
	public boolean isEmptyToPost()
	{
		// A draft counts as empty only if it has no images, an unknown spot type, no spot name,
		// text or password, and a WiFi rate of zero or less.
		if (getImageCount() > 0)
			return false;
		if (oProfile.eSpotType.ordinal() != Point.EPointSpotType.PST_UNKNOWN.ordinal())
			return false;
		if (!TextUtils.isEmpty(getSpotName()) || !TextUtils.isEmpty(getText()))
			return false;
		if (!TextUtils.isEmpty(sPassword))
			return false;

		return oProfile.nWifiRate <= 0;
	}
	
	/**проверка на пустоту и на бан*/
	public boolean isEmptyToShow(Context oParent)
	{
		if (getAuthor() == 0)
			return true;
		
		if (getStatus() == EReviewStatus.RS_BAN && getAuthor() != SimpleDataCommon.getInstance(oParent).getUid())
			return true;
		
		if (getAuthor() != SimpleDataCommon.getInstance(oParent).getUid())
		{
			// Slots are checked from 2 down to 0, so each step sees the count already reduced by
			// the one before. For example, thumbnails [a, ban, ban] with a count of 3 first drop
			// slot 2 (count 2), then slot 1 (count 1), leaving [a].
			if ((getImageCount() > 2)&&(getThumbs()[2].getKey().trim().equalsIgnoreCase("ban")))
			{
				nImageCount = 2;
				getThumbs()[2] = null;			
			}
			
			if ((getImageCount() > 1)&&(getThumbs()[1].getKey().trim().equalsIgnoreCase("ban")))
			{
				if (getImageCount() > 2)
				{
					nImageCount = 2;
					getThumbs()[1] = getThumbs()[2];
					getThumbs()[2] = null;
				}
				else
				{
					nImageCount = 1;
					getThumbs()[1] = null;
				}	
			}
			
			if ((getImageCount() > 0)&&(getThumbs()[0].getKey().trim().equalsIgnoreCase("ban")))
			{
				if (getImageCount() > 2)
				{
					nImageCount = 2;
					getThumbs()[0] = getThumbs()[1];
					getThumbs()[1] = getThumbs()[2];
					getThumbs()[2] = null;
				}
				else 
				{
					if (getImageCount() > 1)
					{
						nImageCount = 1;
						getThumbs()[0] = getThumbs()[1];
						getThumbs()[1] = null;
					}
					else
					{
						nImageCount = 0;
						getThumbs()[0] = null;
					}	
				}	
			}
		}
		
		// After the filtering, a review is empty when it has no spot name, no text and no
		// remaining images.
		return (TextUtils.isEmpty(getSpotName())&&TextUtils.isEmpty(getText())&&(getImageCount() == 0));
	}


	/**Оплачен ли отзыв*/
	public boolean isPaid()
	{
		return bOnTop;
	}
	
	/**проверка на активность платежа*/
	public boolean isActivePayment()
	{
		// The 24L makes the multiplication use long arithmetic: 30 days is 2,592,000,000 ms, which
		// is more than an int can hold. The check ignores bOnTop.
		return nTopStart + (nTopDays * 24L * 60 * 60 * 1000) >= Dates.getTimeNow();
	}
	
	public int getImageCount()
	{
		return nImageCount;
	}

	/**есть ли файлы*/
	public boolean hasFiles()
	{
		return ((nImageCount > 0) || (i_oImage != null));
	}

	/**сколько файлов нужно передать*/
	public int countFilesToTransmit()
	{
		// Counts full images and the avatar with "out_" keys, meaning content made on this device;
		// getFilesToTransmit also adds "out_" thumbnails, so its size can be larger than this
		// count.
		int nCount = 0;
		
		for (int i=0; i < nImageCount; i++)
			if (i_oImages[i].getKey().startsWith("out_"))
				nCount++;
		
		if (i_oImage != null && i_oImage.getKey().startsWith("out_"))
			nCount++;

		return nCount;
	}
	
	/**получить файлы для выгрузки на сервер*/
	public ImageCollection getFilesToTransmit()
	{
		ImageCollection aImages = new ImageCollection();
		try
		{
	
			for (int i=0; i < nImageCount; i++)
				if (i_oImages[i].getKey() != null && i_oImages[i].getKey().startsWith("out_"))
					aImages.add(i_oImages[i]);
			
			if (i_oImage != null && i_oImage.getKey().startsWith("out_"))
				aImages.add(i_oImage);
			
			for (Image image : getThumbs())
				if (image != null && image.getKey() != null && image.getKey().startsWith("out_"))
					aImages.add(image);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return aImages;
	}

	/**получить файлы для запроса к серверу*/
	public ImageCollection getFilesToRequest()
	{
		// Lists images that have a key but no data yet. It scans all three slots, not only the
		// first nImageCount, and skips null slots.
		ImageCollection aImages = new ImageCollection();
		
		if (i_oImages != null)
			for (Image image : i_oImages)
				if (image != null && image.getData() == null)
					aImages.add(image);
		
		if (i_oImage != null && !TextUtils.isEmpty(i_oImage.getKey()) && i_oImage.getData() == null)
			aImages.add(i_oImage);
			
		return aImages;
	}

	/**получить маленькие файлы для запроса к серверу*/
	public ImageCollection getThumbFilesToRequest()
	{
		ImageCollection aImages = new ImageCollection();
		
		if (i_oThumbImages != null)
			for (Image image : i_oThumbImages)
				if (image != null && image.getData() == null)
					aImages.add(image);
		
		if (i_oIcon != null && !TextUtils.isEmpty(i_oIcon.getKey()) && i_oIcon.getData() == null)
			aImages.add(i_oIcon);
			
		return aImages;
	}


	/**заполнение картинок*/
	public boolean injectImages(ImageCollection aImages)
	{
		// Delivered images are matched by full key. A full image that matches gets the bitmap, and
		// its thumbnail gets a 128-bound scaled copy if it has no data. Matching thumbnails take
		// the bitmap as is. An avatar match calls setIcon when the icon has no data, and an icon
		// match is drawn in a circle. Returns true if anything matched.
		boolean bUpdated = false;
		for (Image oImage : aImages)
		{
			for (int i=0; i<i_oImages.length; i++)
				if ((i_oImages[i] != null) && oImage.getFullKey().equals(i_oImages[i].getFullKey()))
				{
					i_oImages[i].setBitmap(oImage.getBitmap());
					if (i_oThumbImages[i].getData() == null)
						i_oThumbImages[i].setBitmap(Imaginerium.scaleDownImage(oImage.getBitmap(), 
											128, 128, 0));
					bUpdated = true;
				}
			
			for (Image oTImage : i_oThumbImages)
				if ((oTImage != null) && oImage.getFullKey().equals(oTImage.getFullKey()))
				{
					oTImage.setBitmap(oImage.getBitmap());
					bUpdated = true;
				}
			
			if (i_oImage != null && oImage.getFullKey().equals(i_oImage.getFullKey()))
			{				
				if (i_oIcon.getData() == null)
					setIcon(oImage.getBitmap());
				else
					i_oImage.setBitmap(oImage.getBitmap());
				bUpdated = true;
			}

			if (i_oIcon != null && oImage.getFullKey().equals(i_oIcon.getFullKey()))
			{				
				i_oIcon.setBitmap(ImageManager.drawInCircle(oImage.getBitmap()));
				bUpdated = true;
			}
		}
		return bUpdated;
	}


	/**заменяем только ключ на старом в картинках на ключ на новый, даннне не изменяем*/
	public void replaceImageKey(String sKeyOld, String sKeyNew)
	{
		// Passes the old and new keys to every non-null image in both arrays and to the avatar and
		// icon, so full images and thumbnails that share a key stay paired.
		for (Image image : i_oImages)
        	if (image != null)
        		image.tryToReplaceKey(sKeyOld, sKeyNew);
		
		for (Image image : i_oThumbImages)
        	if (image != null)
        		image.tryToReplaceKey(sKeyOld, sKeyNew);

        if (i_oImage != null)
            i_oImage.tryToReplaceKey(sKeyOld, sKeyNew);

        if (i_oIcon != null)
            i_oIcon.tryToReplaceKey(sKeyOld, sKeyNew);
	}    
	



	@Override
	public int hashCode()
	{
		int nHash = super.hashCode();
		// Combines the superclass hash with the point and the author, folding the long's high and
		// low 32 bits together in the usual way.
		nHash = 31 * nHash + oNetID.hashCode();
		nHash = 31 * nHash + (int) (nAuthor^(nAuthor>>>32));
		return nHash;
	}

	/**возвращает картинку по индексу*/
	public Image getImage(int i)
	{
		// An index past the three slots returns null instead of throwing.
		return i_oImages.length > i ? i_oImages[i] : null;
	}

	public Bitmap getIconBitmap()
	{
		if (i_oIcon != null && i_oIcon.getBitmap() != null)
			return i_oIcon.getBitmap();
		else
			return null;
	}

	public Bitmap getImageBitmap()
	{
		if (i_oImage != null && i_oImage.getBitmap() != null)
			return i_oImage.getBitmap();
		else
			return null;
	}

	public Bitmap getImagesBitmap(int i)
	{
		// Returns null if the index is out of range, the slot is empty, or no bitmap has been
		// loaded yet.
		if (i_oImages.length > i && i_oImages[i] != null && i_oImages[i].getBitmap() != null)
			return i_oImages[i].getBitmap();
		else
			return null;
	}

	public Bitmap getThumbsBitmap(int i)
	{
		if (i_oThumbImages.length > i && i_oThumbImages[i] != null && i_oThumbImages[i].getBitmap() != null)
			return i_oThumbImages[i].getBitmap();
		else
			return null;
	}


	public boolean isSendToServer() {
		return bSendToServer;
	}


	public void setSendToServer(boolean bSendToServer) {
		this.bSendToServer = bSendToServer;
	}


	public String getPassword() {
		return sPassword;
	}

	public void setPassword(String sPswd)
	{
		this.sPassword = sPswd;
	}

	public long getId()
	{
		return id;
	}
}
