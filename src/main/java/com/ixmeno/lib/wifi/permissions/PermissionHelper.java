/*
 * The entry point the app uses to check permissions and to launch PermissionActivity for those
 * still worth asking. requestPermissionsArray filters the given array and, if anything remains,
 * starts the activity for result with ARRAY_REQUEST_CODE. It then clears the first-start flag in
 * CommonData and saves it to preferences. isPermissionGranted checks one permission, and
 * getPermissionFromResponce reads one answer from the JSON string the activity returns.
 */
package com.ixmeno.lib.wifi.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionHelper{

    private Context oContext;
    private Activity oGrandActivity;

    private static final String FIRST_START = "permission_first_start";
    private SharedPreferences sPref;

    public PermissionHelper(Context oContext){
        this.oContext = oContext;
    }

    /**
     * Only this constructor sets the activity and preferences, and requestPermissionsArray needs
     * both.
     */
    public PermissionHelper(Activity oActivity){
        this.oGrandActivity = oActivity;
        sPref = oGrandActivity.getSharedPreferences("rate_pref", 0);
    }

    public void requestPermissionsArray(String[] permissionsArray, String tag){


        ArrayList<String> tempArray = new ArrayList<String>();
        int i = 0;
        for (String permission : permissionsArray) {
            if (oGrandActivity != null) {
                // && binds tighter than ||. A permission is kept when it is not granted and either
                // the system says a rationale should be shown or this is the first start. For
                // example, a permission never asked for is kept on the first call but dropped on
                // later ones, because its rationale flag is false.
                if ((ContextCompat.checkSelfPermission(oGrandActivity, permission) != PackageManager.PERMISSION_GRANTED)
                        && ActivityCompat.shouldShowRequestPermissionRationale(oGrandActivity, permission)
                        || (ContextCompat.checkSelfPermission(oGrandActivity, permission) != PackageManager.PERMISSION_GRANTED)
                        && CommonData.bPermissionFirstStart) {
                    tempArray.add( permission);
                }

            }
        }
        String[] checkedArray = new String[tempArray.size()];
        for (String permission : tempArray){
            checkedArray[i] = permission;
            i++;
        }
        // When nothing is left to ask, no activity is started, but the first-start flag below is
        // still cleared.
        if (checkedArray.length > 0) {
            Intent intent = new Intent(oGrandActivity, com.ixmeno.lib.wifi.permissions.PermissionActivity.class);
            intent.putExtra(CommonData.EXTRA_PERMISSION_CODE, CommonData.ARRAY_REQUEST_CODE);
            intent.putExtra(CommonData.EXTRA_PERMISSION_NAME_ARRAY, checkedArray);
            intent.putExtra(CommonData.EXTRA_PERMISSION_TAG, tag);
            oGrandActivity.startActivityForResult(intent, CommonData.ACTIVITY_REQUEST_CODE);
        }
        // After the first call, only ungranted permissions with a rationale are asked again. The
        // static field starts as true again whenever the process restarts. commit() writes the
        // preference synchronously.
        CommonData.bPermissionFirstStart = false;
        SharedPreferences.Editor sPrefEdt = sPref.edit();
        sPrefEdt.putBoolean(FIRST_START, CommonData.bPermissionFirstStart);
        sPrefEdt.commit();
    }

    public boolean isPermissionGranted(String permissionName){
        boolean bState = true;

        // Below API 23, permissions are granted at install time, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // The context from the first constructor takes precedence; otherwise the activity is
            // checked.
            if (oContext != null){
                if (ContextCompat.checkSelfPermission(oContext, permissionName) != PackageManager.PERMISSION_GRANTED) {
                    bState = false;
                }
            } else {
                if (ContextCompat.checkSelfPermission(oGrandActivity, permissionName) != PackageManager.PERMISSION_GRANTED) {
                    bState = false;
                }
            }
        }

        return bState;
    }

    /**
     * Returns false when the string is not valid JSON or the name is absent, since getBoolean then
     * throws and the exception is only printed. With {"android.permission.CAMERA":false}, CAMERA
     * gives false and any other name also gives false.
     */
    public boolean getPermissionFromResponce(String response, String permissionName){
        boolean bRes = false;
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(response);
            bRes = jObject.getBoolean(permissionName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bRes;
    }
}
