/*
 * A title-less dialog fragment that cannot be cancelled, shows one explanation row per permission
 * it is given, and forwards its two buttons to a listener. The owner builds it with the permission
 * array, must call setClickListener before any button is pressed, and then shows it. Next reports
 * to the listener and dismisses the dialog. Details makes the list visible, hides itself and
 * reports to the listener.
 */
package com.ixmeno.lib.wifi.permissions;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmeno.wifimapandreviews.R;

public class CreatePermissionsDialog extends DialogFragment {

    private String[] permissionsArray;
    private PermissionsListAdapter oAdapter;
    private ListView oListView;


    /**
     * The array is stored as given and only read later, in onCreateView through initListView.
     */
    public CreatePermissionsDialog(String[] permissonsArray){
        this.permissionsArray = permissonsArray;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature must be requested before content is attached, which is why this runs
        // first in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps do not close the dialog, so the Next button is the only
        // way out.
        setCancelable(false);

        View v = inflater.inflate(R.layout.create_permissions_dialog, container);

        TextView title = (TextView)v.findViewById(R.id.permissions_dialog_title);
        title.setText(R.string.app_name);

        TextView tv_preview = (TextView)v.findViewById(R.id.permissions_preview_text);
        tv_preview.setText(R.string.permissions_text_preview);

        // The adapter must exist before initListView, which adds rows to it, and is filled before
        // it is attached to the list.
        oAdapter = new PermissionsListAdapter();
        initListView();

        oListView = (ListView)v.findViewById(R.id.permissions_listview);
        oListView.setAdapter(oAdapter);

        Button btnNext = (Button)v.findViewById(R.id.permissions_dialog_btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           // The listener is called before dismiss(). A listener
                                           // that was never set would throw a NullPointerException
                                           // here.
                                           mCallbacks.onNextClick();
                                           dismiss();
                                       }
                                   }
        );

        final Button btnDetails = (Button)v.findViewById(R.id.permissions_dialog_btn_details);
        btnDetails.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              // INVISIBLE, unlike GONE, keeps the button's space
                                              // in the layout, so the rest of the dialog does not
                                              // shift.
                                              oListView.setVisibility(View.VISIBLE);
                                              btnDetails.setVisibility(View.INVISIBLE);
                                              mCallbacks.onDetailsClick();
                                          }
                                      }
        );

        return v;
    }

    private void initListView(){

        // One row per entry, in array order, so a duplicate permission gives a duplicate row.
        for (String permission : permissionsArray){
            oAdapter.add(new PermissionsListItem(permission));
        }
    }

    private PermissionsDialogListener mCallbacks;

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public CreatePermissionsDialog setClickListener(PermissionsDialogListener mCallbacks){
        this.mCallbacks = mCallbacks;
        return this;
    }

    public interface PermissionsDialogListener{
        void onNextClick();
        void onDetailsClick();
    }
}
