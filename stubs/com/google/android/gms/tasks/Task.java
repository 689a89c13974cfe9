package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play services Task (a result that arrives later). The stand-ins complete it
 * with setResult or setException; listeners then run on the main looper, as do listeners added
 * after completion.
 */
public class Task<TResult> {
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            // A plain RuntimeException here; Play services throws RuntimeExecutionException, a
            // subclass of it.
            throw new RuntimeException(exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    /** Activity-scoped: skipped if the activity is finishing or destroyed when it would run. */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        if (activity == null) {
            throw new NullPointerException("Activity must not be null");
        }
        whenDone(() -> {
            // Checked only when the listener runs; Play services removes the listener once the
            // activity stops.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                listener.onComplete(this);
            }
        });
        return this;
    }

    public void setResult(TResult result) {
        finish(result, null);
    }

    public void setException(Exception exception) {
        finish(null, exception);
    }

    private synchronized void finish(TResult result, Exception exception) {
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

    protected synchronized void whenDone(Runnable r) {
        if (complete) {
            new Handler(Looper.getMainLooper()).post(r);
        } else {
            pending.add(r);
        }
    }
}
