/*
 * Shared constants for the permission flow: intent extra keys, request codes, the permission sets
 * the app asks for, and one mutable static flag. PermissionHelper writes extras under these keys
 * when it starts PermissionActivity. The activity reads them back and returns its answer under the
 * two ANSWER keys.
 */
package com.ixmeno.lib.wifi.permissions;

import android.Manifest.permission;

public class CommonData {

    public static final int REQUEST_CURRENT_LOCATION = 0;
    public static final int REQUEST_EXTERNAL_STORAGE = 1;
    public static final int REQUEST_USE_CAMERA = 2;
    public static final int REQUEST_PHONE_STATE = 3;

    public static final String EXTRA_PERMISSION_NAME = "extra_perm_name";
    public static final String EXTRA_PERMISSION_NAME_ARRAY = "extra_perm_name_array";
    public static final String EXTRA_PERMISSION_TAG = "extra_perm_tag";
    public static final String EXTRA_PERMISSION_ANSWER = "perm_answer";
    public static final String EXTRA_PERMISSION_ANSWER_TAG = "perm_answer_tag";

    /**
     * ACTIVITY_REQUEST_CODE serves both as the startActivityForResult request code and as the
     * result code PermissionActivity sets. With ARRAY_REQUEST_CODE the activity requests the whole
     * array; with any other code it requests only the single permission name.
     */
    public static final int ACTIVITY_REQUEST_CODE = 111;
    public static final int ARRAY_REQUEST_CODE = 113;
    public static final int COMMON_REQUEST_CODE = 112;
    public static final String EXTRA_PERMISSION_CODE = "extra_perm_code";

    /**
     * массив переданных разрешений для запросов
     */
    public static final String[] WIFILITE_PERMISSIONS_ARRAY = new String[]{
            permission.ACCESS_COARSE_LOCATION,
            permission.WRITE_EXTERNAL_STORAGE,
            permission.READ_PHONE_STATE};

    /**
     * Holds the same three permissions as the array above, plus CAMERA. Each entry needs a
     * matching case in PermissionsListItem, or its dialog row gets no text.
     */
    public static final String[] OSMINOWIFI_PERMISSIONS_ARRAY = new String[]{
            permission.ACCESS_COARSE_LOCATION,
            permission.WRITE_EXTERNAL_STORAGE,
            permission.READ_PHONE_STATE,
            permission.CAMERA};

    /**
     * признак первго запуска диалога с разрешениями
     */
    public static boolean bPermissionFirstStart = true;
}
