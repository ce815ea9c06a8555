/*
 * Callback for a location lookup: matched addresses, or failure.
 */
package com.ixmeno.wifimapandreviews.ui.views;

import android.location.Address;

import java.util.List;

interface AskLocationListener {
    void onResult(List<Address> list);

    void onFail();
}
