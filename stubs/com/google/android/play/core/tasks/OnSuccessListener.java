package com.google.android.play.core.tasks;

/** Stand-in for Play Core's legacy Task success listener. */
public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
