/*
 * Holds one label placed on the app grid: an icon name, a title, a link and a type code, with an
 * optional Drawable that only one constructor sets. It can be built from a JSONObject under the
 * LINK, TITLE, TYPE and ICON keys and written back by toJsonObject, which toString also uses. It
 * passes through a Parcel as the same four fields in a fixed order. Equality rests on the link
 * alone.
 */
package com.ixmeno.lib.gui.drag_drop;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** класс хранит информацию о метке, перемещаемой на сетке приложения, строится, в основном, из жсона
 */
public class DragListItem implements Parcelable
{
	/* параметры с указанными именами ожидаются в жсоне */
	public static final String LINK = "link";    /** имя параметра в жсоне - ссылка на метку */
	public static final String TITLE = "title";    /** имя параметра в жсоне - заголовок метки */
	public static final String TYPE = "type";    /** имя параметра в жсоне - тип метки */
	public static final String ICON = "icon";    /** имя параметра в жсоне - иконка метки */

	public static final int TYPE_APPLICATION = 0;
	public static final int TYPE_ACTIVITY = 1;
	public static final int TYPE_PLUS = 2;

	String sTitle;
	int sType;
	/**
	 * Starts empty, but every constructor reassigns it.
	 */
	String sLink = "";
	String sIcon;

	/**
	 * Kept only in memory: neither the parcel nor the JSON form carries it, so a copy rebuilt from
	 * either has it null.
	 */
	private Drawable oIconDrawable;

	public DragListItem (String sIcon, String sTitle, String sLink, int iType)
	{
		this.sIcon = sIcon;
		this.sTitle = sTitle;
		this.sLink = sLink;
		sType = iType;
	}

	public DragListItem (Drawable oDrawable, String sTitle, String sLink, int iType)
	{
		oIconDrawable = oDrawable;
		this.sTitle = sTitle;
		this.sLink = sLink;
		sType = iType;
	}

	public DragListItem (JSONObject obj)
	{
		// optString and optInt do not throw on a missing key, so {"title":"Mail"} gives an icon
		// and link of "" and a type of 0, which equals TYPE_APPLICATION.
		sIcon = obj.optString(ICON);
		sTitle = obj.optString(TITLE);
		sLink = obj.optString(LINK);
		sType = obj.optInt(TYPE);
	}

	/**
	 * Reads the fields in the same order that writeToParcel writes them; changing one order
	 * without the other mixes the fields up.
	 */
	private DragListItem(Parcel in) {
		sIcon = in.readString();
		sTitle = in.readString();
		sLink = in.readString();
		sType = in.readInt();
	}

	public String getIcon()
	{
		return sIcon;
	}

	public void setIcon(String sIcon)
	{
		this.sIcon = sIcon;
	}

	public String getTitle()
	{
		return sTitle;
	}

	public void setTitle(String sTitle)
	{
		this.sTitle = sTitle;
	}

	public String getLink()
	{
		return sLink;
	}

	public void setLink(String sLink)
	{
		this.sLink = sLink;
	}

	public int getType()
	{
		return sType;
	}

	public void setType(int sType)
	{
		this.sType = sType;
	}

	public Drawable getIconDrawable()
	{
		return oIconDrawable;
	}

	public static Parcelable.Creator<DragListItem> CREATOR = new Parcelable.Creator<DragListItem>() {
		public DragListItem createFromParcel(Parcel in) {
			return new DragListItem(in);
		}

		public DragListItem[] newArray(int size) {
			return new DragListItem[size];
		}
	};

	public String toString()
	{
		return toJsonObject().toString();
	}



	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sIcon);
		dest.writeString(sTitle);
		dest.writeString(sLink);
		dest.writeInt(sType);
	}

	public JSONObject toJsonObject()
	{
		JSONObject oObj = new JSONObject();
		try
		{
			oObj.put(LINK, sLink);
			oObj.put(TITLE, sTitle);
			oObj.put(TYPE, sType);
			oObj.put(ICON, sIcon);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return oObj;
	}

	/**
	 * Items are equal whenever their links match, whatever their title, icon or type; hashCode
	 * uses the same link, so the two agree in sets and maps.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof DragListItem))
			return false;
		return ((DragListItem)o).sLink.equals(sLink);
	}

	@Override
	public int hashCode()
	{
		return sLink.hashCode();
	}
}
