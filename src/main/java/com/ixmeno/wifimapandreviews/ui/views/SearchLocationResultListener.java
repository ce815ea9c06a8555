/*
 * Receives the address chosen from the location search results.
 */
package com.ixmeno.wifimapandreviews.ui.views;

import android.location.Address;

public interface SearchLocationResultListener {
    void onSelect(Address address);
}
