// Stand-in for Google Play services tasks' OnCompleteListener (the Play services host app is not available here).
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
