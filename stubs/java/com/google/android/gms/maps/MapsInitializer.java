// Stand-in for Google Play services maps' MapsInitializer (the Play services host app is not available here).
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Nothing to load: the stand-in map needs no renderer; answers SUCCESS. */
    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
