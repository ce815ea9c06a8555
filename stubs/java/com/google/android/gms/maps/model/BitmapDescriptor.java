// Stand-in for Google Play services maps' BitmapDescriptor (the Play services host app is not available here).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** An icon: a bitmap, or a drawable resource read when the map draws it. */
public final class BitmapDescriptor {
    private Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The icon's bitmap (null when the resource cannot be decoded). */
    public Bitmap getBitmap(Context context) {
        if (bitmap == null && resourceId != 0 && context != null)
            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        return bitmap;
    }
}
