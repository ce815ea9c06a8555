/*
 * RecyclerView view holder that passes only its item view to the base holder.
 */
package com.ixmeno.wifimapandreviews.adv;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class AdvertViewHolder extends RecyclerView.ViewHolder
{
    public AdvertViewHolder(View itemView, String adId)
    {
        super(itemView);
    }

    public void updateAdvert() {
    }
}
