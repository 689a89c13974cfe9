package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Core's legacy Task (a result that arrives later). The stand-ins complete it
 * with setResult or setException; listeners then run on the main looper, as do listeners added
 * after completion.
 */
public class Task<ResultT> {
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private ResultT result;
    private Exception exception;

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        whenDone(() -> {
            if (exception == null) {
                listener.onSuccess(result);
            }
        });
        return this;
    }

    public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
        whenDone(() -> {
            if (exception != null) {
                listener.onFailure(exception);
            }
        });
        return this;
    }

    public void setResult(ResultT result) {
        finish(result, null);
    }

    public void setException(Exception exception) {
        finish(null, exception);
    }

    private synchronized void finish(ResultT result, Exception exception) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        complete = true;
        this.result = result;
        this.exception = exception;
        for (Runnable r : pending) {
            new Handler(Looper.getMainLooper()).post(r);
        }
        pending.clear();
    }

    private synchronized void whenDone(Runnable r) {
        if (complete) {
            new Handler(Looper.getMainLooper()).post(r);
        } else {
            pending.add(r);
        }
    }
}
