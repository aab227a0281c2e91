// Stand-in for com.google.android.gms.tasks.OnSuccessListener (Play services Tasks, which no registry serves).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
