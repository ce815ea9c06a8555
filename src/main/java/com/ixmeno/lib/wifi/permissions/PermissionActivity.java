/*
 * An activity that shows the explanation dialog, asks the system for permissions when Next is
 * pressed, and returns the answers to its caller as a JSON string. On every resume it reads the
 * request code, single name, array and tag from the launching intent. onRequestPermissionsResult
 * turns the system's answer into a permission-to-boolean JSON object, puts it and the tag into the
 * result intent, and finishes. Orientation is forced to landscape on tablets and portrait
 * otherwise.
 */
package com.ixmeno.lib.wifi.permissions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionActivity extends FragmentActivity {

    private int MY_PERMISSIONS_REQUEST_CODE;
    private String MY_PERMISSIONS_REQUEST_NAME;
    private String[] MY_PERMISSIONS_REQUEST_ARRAY;
    private String MY_PERMISSIONS_REQUEST_TAG;
    private String TAG = "PermissionActivity";

    /**
     * Collects permission-to-granted pairs. It is recreated empty on every resume, so answers
     * gathered before a resume are dropped.
     */
    private JSONObject resultResponce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each branch skips setRequestedOrientation when the requested orientation already
        // matches.
        if (isTablet()) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // Resume shows a fresh dialog when none is shown, so the one saved before a restart (rotation) is not
        // restored: it could not be rebuilt without its permissions array.
        super.onCreate(null);
    }

    /**
     * Converts pixel sizes to dp (px * 160 / densityDpi, integer division), then adds 48 to the
     * shorter side and compares with 600. For 1200x1920 at 320 dpi: 600x960 dp, 600 + 48 = 648, so
     * it is a tablet. For 1080x1920 at 480 dpi: 360x640 dp, 360 + 48 = 408, so it is a phone. Any
     * shortest side of 552 dp or more counts as a tablet.
     */
    public final boolean isTablet() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int dens = dm.densityDpi;
        int wi = dm.widthPixels * 160 / dens;
        int he = dm.heightPixels * 160 / dens;
        Log.d(TAG, "display size: w=" + wi + " h=" + he);
        return Math.min(wi, he) + 48 >= 600;
    }

    @Override
    protected void onResume() {
        // Every resume clears the collected answers, rereads the extras and shows a fresh dialog
        // unless the dialog is still shown.
        resultResponce = new JSONObject();

        // A missing code extra defaults to 200, which is not ARRAY_REQUEST_CODE, so Next then
        // requests only the single name.
        MY_PERMISSIONS_REQUEST_CODE = getIntent().getIntExtra(CommonData.EXTRA_PERMISSION_CODE, 200);
        MY_PERMISSIONS_REQUEST_NAME = getIntent().getStringExtra(CommonData.EXTRA_PERMISSION_NAME);
        MY_PERMISSIONS_REQUEST_ARRAY = getIntent().getStringArrayExtra(CommonData.EXTRA_PERMISSION_NAME_ARRAY);
        MY_PERMISSIONS_REQUEST_TAG = getIntent().getStringExtra(CommonData.EXTRA_PERMISSION_TAG);
        Log.d(TAG, "Request Array = " + MY_PERMISSIONS_REQUEST_ARRAY);

        // "rate_me" is the tag buildPermissionsDialog uses, so a second dialog is not stacked
        // while one with that tag is attached.
        if (getSupportFragmentManager().findFragmentByTag("rate_me") == null) {
            buildPermissionsDialog();
        }
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d(TAG, "onRequestPermission");

        boolean bResult;
        Intent intent = new Intent();
        // Results with another request code, or with an empty grant array (which the platform
        // delivers when the request is interrupted), are ignored and the activity stays open.
        if ((requestCode == MY_PERMISSIONS_REQUEST_CODE) && (grantResults.length > 0)) {
            for (int i = 0; i < grantResults.length; i++) {
                bResult = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                // permissions and grantResults are parallel arrays. Location granted and CAMERA
                // denied give
                // {"android.permission.ACCESS_COARSE_LOCATION":true,"android.permission.CAMERA":false}.
                convertToJson(permissions[i], bResult);
            }
            intent.putExtra(CommonData.EXTRA_PERMISSION_ANSWER_TAG, MY_PERMISSIONS_REQUEST_TAG);
            intent.putExtra(CommonData.EXTRA_PERMISSION_ANSWER, resultResponce.toString());
            // The result code is ACTIVITY_REQUEST_CODE rather than RESULT_OK, so callers must
            // compare against that value.
            setResult(CommonData.ACTIVITY_REQUEST_CODE, intent);
            finish();
        }
    }

    private void buildDisclamerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("WiFi")
                .setMessage("Примите следующее соглашение")
                .setCancelable(false)
                .setNegativeButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Log.d(TAG, " " + MY_PERMISSIONS_REQUEST_CODE);
                                if (MY_PERMISSIONS_REQUEST_CODE == CommonData.ARRAY_REQUEST_CODE) {
                                    ActivityCompat.requestPermissions(PermissionActivity.this,
                                            MY_PERMISSIONS_REQUEST_ARRAY, MY_PERMISSIONS_REQUEST_CODE);
                                    dialog.cancel();
                                } else {
                                    ActivityCompat.requestPermissions(PermissionActivity.this,
                                            new String[]{MY_PERMISSIONS_REQUEST_NAME}, MY_PERMISSIONS_REQUEST_CODE);
                                }
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void buildPermissionsDialog(){
        // The dialog always lists the array extra. onNextClick separately chooses between the
        // array and the single name by request code.
        CreatePermissionsDialog  permissionsDialog = new CreatePermissionsDialog(MY_PERMISSIONS_REQUEST_ARRAY);
        permissionsDialog.setClickListener(new CreatePermissionsDialog.PermissionsDialogListener() {

            @Override
            public void onNextClick() {
                Log.d(TAG, " " + MY_PERMISSIONS_REQUEST_CODE);
                if (MY_PERMISSIONS_REQUEST_CODE == CommonData.ARRAY_REQUEST_CODE) {
                    ActivityCompat.requestPermissions(PermissionActivity.this,
                            MY_PERMISSIONS_REQUEST_ARRAY, MY_PERMISSIONS_REQUEST_CODE);
                } else {
                    ActivityCompat.requestPermissions(PermissionActivity.this,
                            new String[]{MY_PERMISSIONS_REQUEST_NAME}, MY_PERMISSIONS_REQUEST_CODE);
                }
            }

            @Override
            public void onDetailsClick() {

            }
        });
        // This tag is the one onResume checks before building a new dialog.
        permissionsDialog.show(getSupportFragmentManager(), "rate_me");
    }

    // --------------------------------------------------------------------------
    // Формирование JASON объекта
    // --------------------------------------------------------------------------
    private JSONObject convertToJson(String permissions, boolean result) {
        try {
            // A repeated permission name keeps its last answer. A JSONException (for example from
            // a null name) is only printed, and the object is returned unchanged.
            resultResponce.put(permissions, result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.resultResponce;
    }

}
