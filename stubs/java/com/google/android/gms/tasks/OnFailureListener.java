// Stand-in for Google Play services tasks' OnFailureListener (the Play services host app is not available here).
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
