package com.google.android.gms.tasks;

/** Stand-in for the Play services Task completion listener. */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
