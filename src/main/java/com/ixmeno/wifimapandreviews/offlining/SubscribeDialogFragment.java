/*
 * Shows a subscription offer dialog without a title. Up to three feature lines come from one
 * pipe-separated string resource. The close button dismisses the dialog, and the subscribe button
 * dismisses it and then calls MapsActivity.sendLocalNotificationStartSubscription.
 */
package com.ixmeno.wifimapandreviews.offlining;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixmeno.lib.exchange.common.CompatUtils;
import com.ixmeno.lib.exchange.common.GoogleAnalyticsDialogFragment;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.ui.MapsActivity;

public class SubscribeDialogFragment extends GoogleAnalyticsDialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run here, before the DialogFragment builds its dialog, or the no-title
        // style and the custom theme do not apply.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_Dialog_Custom);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_purchase_subscription, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_close).setOnClickListener(v -> SubscribeDialogFragment.this.dismiss());
        // split takes a regular expression, so the pipe is escaped; unescaped it would match the
        // empty string and split between every character. Example: "A|B" gives two items, which
        // shows frames 1 and 2 and hides frame 3; any fourth item is ignored.
        String[] items = CompatUtils.getString(R.string.offline_subscription_text).split("\\|");
        if (items.length > 0){
            view.findViewById(R.id.frame_about1).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tv_about1)).setText(items[0]);
        } else view.findViewById(R.id.frame_about1).setVisibility(View.GONE);
        if (items.length > 1){
            view.findViewById(R.id.frame_about2).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tv_about2)).setText(items[1]);
        } else view.findViewById(R.id.frame_about2).setVisibility(View.GONE);
        if (items.length > 2){
            view.findViewById(R.id.frame_about3).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tv_about3)).setText(items[2]);
        } else view.findViewById(R.id.frame_about3).setVisibility(View.GONE);

        view.findViewById(R.id.btn_subscribe).setOnClickListener(v -> {
            // The dialog is closed before the static MapsActivity call runs.
            SubscribeDialogFragment.this.dismiss();
            MapsActivity.sendLocalNotificationStartSubscription();
        });
    }
}
