package com.ixmeno.lib.wifi.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import com.ixmeno.wifi.LocalServerRule;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    /** the application starts with every server call on the local server */
    @ClassRule
    public static LocalServerRule server = new LocalServerRule();

    private static final String[] PERMS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA};

    /** the explanation dialog lists the permissions, Next requests them, the answer comes back as JSON */
    @Test
    public void listsRequestsAndAnswers() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setClassName("com.ixmeno.wifimapandreviews", PermissionActivity.class.getName())
                .putExtra(CommonData.EXTRA_PERMISSION_CODE, CommonData.ARRAY_REQUEST_CODE)
                .putExtra(CommonData.EXTRA_PERMISSION_NAME_ARRAY, PERMS)
                .putExtra(CommonData.EXTRA_PERMISSION_TAG, "map");
        ActivityController<PermissionActivity> c = Robolectric.buildActivity(PermissionActivity.class, intent).setup();
        PermissionActivity act = c.get();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment dlg = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("rate_me");
        View v = dlg.getView();
        assertEquals(act.getString(com.ixmeno.wifimapandreviews.R.string.app_name),
                ((TextView) v.findViewById(com.ixmeno.wifimapandreviews.R.id.permissions_dialog_title)).getText().toString());
        ListView list = v.findViewById(com.ixmeno.wifimapandreviews.R.id.permissions_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, list.getVisibility());
        v.findViewById(com.ixmeno.wifimapandreviews.R.id.permissions_dialog_btn_details).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1);
        assertEquals(act.getString(com.ixmeno.wifimapandreviews.R.string.permissions_tile_camera), row.getText().toString());

        v.findViewById(com.ixmeno.wifimapandreviews.R.id.permissions_dialog_btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest req = shadowOf(act).getLastRequestedPermission();
        assertEquals(CommonData.ARRAY_REQUEST_CODE, req.requestCode);
        assertArrayEquals(PERMS, req.requestedPermissions);

        act.onRequestPermissionsResult(CommonData.ARRAY_REQUEST_CODE, PERMS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(act.isFinishing());
        assertEquals(CommonData.ACTIVITY_REQUEST_CODE, shadowOf(act).getResultCode());
        Intent res = shadowOf(act).getResultIntent();
        assertEquals("map", res.getStringExtra(CommonData.EXTRA_PERMISSION_ANSWER_TAG));
        String answer = res.getStringExtra(CommonData.EXTRA_PERMISSION_ANSWER);
        JSONObject json = new JSONObject(answer);
        assertTrue(json.getBoolean(Manifest.permission.ACCESS_COARSE_LOCATION));
        PermissionHelper helper = new PermissionHelper(act);
        assertFalse(helper.getPermissionFromResponce(answer, Manifest.permission.CAMERA));
        assertTrue(helper.getPermissionFromResponce(answer, Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    /** the helper starts the permissions screen for what is not granted yet, once per process */
    @Test
    public void helperStartsTheScreenForMissingPermissions() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        CommonData.bPermissionFirstStart = true;

        new PermissionHelper(host).requestPermissionsArray(PERMS, "networks");

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(CommonData.ACTIVITY_REQUEST_CODE, started.requestCode);
        assertEquals(CommonData.ARRAY_REQUEST_CODE, started.intent.getIntExtra(CommonData.EXTRA_PERMISSION_CODE, 0));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                started.intent.getStringArrayExtra(CommonData.EXTRA_PERMISSION_NAME_ARRAY));
        assertEquals("networks", started.intent.getStringExtra(CommonData.EXTRA_PERMISSION_TAG));
        assertTrue(new PermissionHelper(host).isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION));
        assertFalse(new PermissionHelper(host.getApplicationContext()).isPermissionGranted(Manifest.permission.CAMERA));
    }

    /** turning the device while the dialog shows keeps one working dialog */
    @Test
    public void survivesRecreation() {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setClassName("com.ixmeno.wifimapandreviews", PermissionActivity.class.getName())
                .putExtra(CommonData.EXTRA_PERMISSION_CODE, CommonData.ARRAY_REQUEST_CODE)
                .putExtra(CommonData.EXTRA_PERMISSION_NAME_ARRAY, PERMS);
        ActivityController<PermissionActivity> c = Robolectric.buildActivity(PermissionActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        PermissionActivity act = c.get();
        assertEquals(1, act.getSupportFragmentManager().getFragments().size());
        DialogFragment dlg = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("rate_me");
        dlg.getView().findViewById(com.ixmeno.wifimapandreviews.R.id.permissions_dialog_btn_next).performClick();
        assertEquals(CommonData.ARRAY_REQUEST_CODE, shadowOf(act).getLastRequestedPermission().requestCode);
    }
}
