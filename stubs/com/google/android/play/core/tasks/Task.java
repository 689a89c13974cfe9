package com.google.android.play.core.tasks;

/**
 * Stand-in for Play Core's legacy Task (a result that arrives later). It completes as the Play
 * services Task stand-in does: listeners run on the main looper, also those added after
 * completion.
 */
public class Task<ResultT> extends com.google.android.gms.tasks.Task<ResultT> {
    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        whenDone(() -> {
            if (getException() == null) {
                listener.onSuccess(getResult());
            }
        });
        return this;
    }

    public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
        whenDone(() -> {
            if (getException() != null) {
                listener.onFailure(getException());
            }
        });
        return this;
    }
}
