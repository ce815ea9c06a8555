/*
 * Maps a permission name to the string resources for a dialog row's title and text. Only four
 * permissions are recognised; any other name leaves all three fields at 0, and the icon is 0 in
 * every case. A null name throws a NullPointerException at the first equals call.
 */
package com.ixmeno.lib.wifi.permissions;

import android.Manifest.permission;

import com.ixmeno.wifimapandreviews.R;

public class PermissionsListItem {

    public int nResIcon;
    public int nResTitle;
    public int nResText;

    public PermissionsListItem(String permissionName){
        if (permissionName.equals(permission.ACCESS_COARSE_LOCATION)){
            nResTitle = R.string.permissions_tile_location;
            nResText = R.string.permissions_text_locaton;
            nResIcon = 0;
        } else if (permissionName.equals(permission.READ_PHONE_STATE)){
            nResTitle = R.string.permissions_tile_phone;
            nResText = R.string.permissions_text_phone;
            nResIcon = 0;
        } else if (permissionName.equals(permission.WRITE_EXTERNAL_STORAGE)){
            nResTitle = R.string.permissions_tile_storage;
            nResText = R.string.permissions_text_storage;
            nResIcon = 0;
        } else if (permissionName.equals(permission.CAMERA)) {
            nResTitle = R.string.permissions_tile_camera;
            nResText = R.string.permissions_text_camera;
            nResIcon = 0;
        }
    }
}
