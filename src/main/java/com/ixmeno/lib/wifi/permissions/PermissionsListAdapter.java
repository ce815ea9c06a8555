package com.ixmeno.lib.wifi.permissions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the permissions dialog: the title and text of each PermissionsListItem, in the order added.
 */
public class PermissionsListAdapter extends BaseAdapter {

    private final ArrayList<PermissionsListItem> aItems = new ArrayList<PermissionsListItem>();

    public void add(PermissionsListItem oItem) {
        aItems.add(oItem);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return aItems.size();
    }

    @Override
    public PermissionsListItem getItem(int position) {
        return aItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        PermissionsListItem oItem = getItem(position);
        // an unknown permission name leaves the ids 0: its row stays empty
        TextView tvTitle = (TextView) v.findViewById(android.R.id.text1);
        TextView tvText = (TextView) v.findViewById(android.R.id.text2);
        tvTitle.setText(oItem.nResTitle != 0 ? parent.getContext().getString(oItem.nResTitle) : "");
        tvText.setText(oItem.nResText != 0 ? parent.getContext().getString(oItem.nResText) : "");
        return v;
    }
}
