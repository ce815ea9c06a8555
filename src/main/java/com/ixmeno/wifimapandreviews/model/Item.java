/*
 * Base model for items that carry a type code, a key, one main image, an image array of up to
 * MAX_PIC_COUNT slots and an icon, and that can be saved to and rebuilt from an Android Bundle.
 * getState writes the fields under fixed keys and the Bundle constructor reads the same keys back,
 * so both must change together. The expanded flag is used only by expandToolbar.
 */
package com.ixmeno.wifimapandreviews.model;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.ixmeno.lib.exchange.files.Image;

public abstract class Item {
	public static final int MAX_PIC_COUNT = 3;
	
	public interface OnClickListener {
		void onClick(ItemTag oTag);
	}
	public interface OnLongClickListener {
		void onLongClick(ItemTag oTag);
	}
	int i_eType = 0;
	String i_sKey = "";
	Image i_oImage;
	Image[] i_oImages;
	/**
	 * Number of used slots at the front of i_oImages; getState and getImages ignore slots past it.
	 */
	int nImageCount;
	Image i_oIcon;
	private boolean i_bExpanded = false;

	public Item() {
	}
	
	/**
	 * Rebuilds from a Bundle written by getState; absent images stay null.
	 */
	public Item(Bundle oBundle) {
		i_eType = oBundle.getInt("i_eType");
		i_sKey = oBundle.getString("i_sKey");
		i_oImages = new Image[MAX_PIC_COUNT];
		if (oBundle.containsKey("oImage"))
			i_oImage = new Image(oBundle.getBundle("oImage")); 
		if (oBundle.containsKey("oImageListSize"))
		{
			int nSize = oBundle.getInt("oImageListSize");
			nImageCount = 0;
			// missing entries are skipped, the stored images are packed to the front
			for (int i = 0; i < nSize; i++)
			{
				Bundle oImageState = oBundle.getBundle("oImage"+i);
				if (oImageState != null)
				{
					i_oImages[nImageCount] = new Image(oImageState);
					nImageCount++;
				}
			}
		}
		if (oBundle.containsKey("oIcon"))
			i_oIcon = new Image(oBundle.getBundle("oIcon")); 
	}

	public int getType() {
		return i_eType;		
	}
	
	public String getKey() {
		return i_sKey;
	}
	
	public boolean getExpanded() {
		return i_bExpanded;
	}
	
	public void setExpanded(boolean bExpanded) {
		i_bExpanded = bExpanded;
	}
	
	public Bundle getState() {
		Bundle ret = new Bundle();
		ret.putInt("i_eType", i_eType);
		ret.putString("i_sKey", i_sKey);
		if (i_oImage != null) 
			ret.putBundle("oImage", i_oImage.getState());
		// Only non-null slots are written, renumbered from oImage0, while the size holds
		// nImageCount: slots [A, null, B] give oImage0=A, oImage1=B and size 3, and the
		// constructor skips the missing oImage2.
		if (i_oImages != null && nImageCount > 0)
		{
			ret.putInt("oImageListSize", nImageCount);
			int nCount = 0;
			for (int i = 0; i < nImageCount; i++) {
				Image oImage = i_oImages[i];
				if (oImage != null) {
					ret.putBundle("oImage"+nCount, oImage.getState());
					nCount++;
				}
			}	
		}
		if (i_oIcon != null) 
			ret.putBundle("oIcon", i_oIcon.getState());
		return ret;
	}

	public Image getImage() {
		return i_oImage;
	}

	public void setImage(Image mImage) {
		this.i_oImage = mImage;
	}
	
	public Image[] getImages() {
		// Returns a new array, but the Image objects in it are shared.
		Image[] ret = new Image[nImageCount];
		for (int i = 0; i < nImageCount; i++) {
			ret[i] = i_oImages[i];
		}
		return ret;
	}

	public void setImages(Image[] oImages) {
		// Keeps the caller's array itself, so later changes to it show through.
		i_oImages = oImages;
		nImageCount = oImages != null ? oImages.length : 0;
	}

	public Image getIcon() {
		return i_oIcon;
	}

	public void setIcon(Image mIcon) {
		this.i_oIcon = mIcon;
	}
	
	/**
	 * Allocates MAX_PIC_COUNT slots on first use and raises the count to cover pos: pos 2 on an
	 * empty item gives count 3 with slots 0 and 1 null.
	 */
	public void setImageToImages(Image oImage, int pos) {
		if (i_oImages == null)
			i_oImages = new Image[MAX_PIC_COUNT];
		i_oImages[pos] = oImage;
		if (pos >= nImageCount)
			nImageCount = pos + 1;
	}

	public void expandToolbar(View toolbar) {
		LinearLayout.LayoutParams oParams = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
		if (i_bExpanded) {
			toolbar.setVisibility(View.VISIBLE);
			oParams.bottomMargin = 0;
		}
		else {
			toolbar.setVisibility(View.VISIBLE);
			// Collapsed pulls the toolbar up by a negative margin that leaves one pixel showing:
			// height 48 gives margin -47.
			oParams.bottomMargin = -oParams.height + 1;
		}
	}
	
	/**
	 * Leaves the icon unchanged and returns this for chaining.
	 */
	public Item setImageSize(Image.EImageSize eSize) {
		if(i_oImage!=null) i_oImage.setSize(eSize);
		if(i_oImages!=null && i_oImages.length>0){
			for(Image oImage:i_oImages)
				if(oImage!=null) oImage.setSize(eSize);
		}
		return this;
	}
	
    @Override
    public int hashCode() 
    {
   		// i_sKey and each present image key must be non-null, and slots past nImageCount still
   		// count.
   		int nHash = 17 * 31 + i_eType;
   		nHash = nHash * 31 + i_sKey.hashCode();
   		nHash = nHash * 31 + (i_oImage!=null ? i_oImage.getKey().hashCode():0);
   		nHash = nHash * 31 + (i_oIcon!=null ? i_oIcon.getKey().hashCode():0);
   		nHash = nHash * 31 + nImageCount;
   		if(i_oImages!=null && i_oImages.length>0){
   			for(Image oImage:i_oImages)
   	   			nHash = nHash * 31 + (oImage!=null ? oImage.getKey().hashCode():0);   			
   		}   			
   		return nHash;
    }
}
