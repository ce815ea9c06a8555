// Stand-in for Google Play services tasks' OnSuccessListener (the Play services host app is not available here).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
