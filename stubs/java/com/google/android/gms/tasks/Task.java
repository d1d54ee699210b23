/* Stand-in for Google Play services (com.google.android.gms), whose app is absent here and which no registry here serves. */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** A finished result or failure; listeners are called on the main looper unless the activity is gone. */
public class Task<TResult> {
    private final TResult mResult;
    private final Exception mException;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public Task<TResult> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super TResult> listener) {
        if (mException == null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (activity == null || !activity.isDestroyed()) {
                        listener.onSuccess(mResult);
                    }
                }
            });
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(final Activity activity, final OnFailureListener listener) {
        if (mException != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (activity == null || !activity.isDestroyed()) {
                        listener.onFailure(mException);
                    }
                }
            });
        }
        return this;
    }
}
