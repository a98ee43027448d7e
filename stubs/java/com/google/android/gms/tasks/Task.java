package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' Task (the served client jars need Google Play services, which
 * is not on this machine): the result of an asynchronous call. It completes once, with a result
 * or an exception; listeners run on the main thread after completion, also when added later.
 * A listener added with an Activity is dropped once that activity is destroyed.
 */
public class Task<TResult> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    /** A task already completed with this result. */
    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.setResult(result);
        return task;
    }

    /**
     * The real Task has no public setter for its result; it is completed through
     * TaskCompletionSource.
     */
    public void setResult(TResult result) {
        complete(result, null);
    }

    public void setException(Exception exception) {
        complete(null, exception);
    }

    private void complete(TResult result, Exception exception) {
        List<Runnable> listeners;
        synchronized (this) {
            if (complete) throw new IllegalStateException("Task is already complete");
            this.complete = true;
            this.result = result;
            this.exception = exception;
            listeners = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable listener : listeners) handler.post(listener);
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(null, listener);
    }

    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        whenComplete(activity, () -> {
            if (exception == null) listener.onSuccess(result);
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return addOnFailureListener(null, listener);
    }

    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        whenComplete(activity, () -> {
            if (exception != null) listener.onFailure(exception);
        });
        return this;
    }

    private void whenComplete(Activity activity, Runnable listener) {
        Runnable call = () -> {
            // The listener is skipped only once the activity is destroyed; the real Task drops an
            // activity-scoped listener at onStop, so a completion after onStop runs it here but
            // not there.
            if (activity == null || !activity.isDestroyed()) listener.run();
        };
        synchronized (this) {
            if (!complete) {
                pending.add(call);
                return;
            }
        }
        handler.post(call);
    }
}
