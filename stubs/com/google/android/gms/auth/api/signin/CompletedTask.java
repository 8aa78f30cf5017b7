/*
 * Stand-in for Google Play services (com.google.android.gms) in this project.
 * The already complete Task that the stand-in's sign-in calls hand back: it holds either the
 * result or the ApiException the call failed with.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class CompletedTask<T> extends Task<T> {

    private final T result;
    private final ApiException exception;

    private CompletedTask(T result, ApiException exception) {
        this.result = result;
        this.exception = exception;
    }

    static <T> CompletedTask<T> forResult(T result) {
        return new CompletedTask<>(result, null);
    }

    static <T> CompletedTask<T> forFailure(ApiException exception) {
        return new CompletedTask<>(null, exception);
    }

    @Override
    public boolean isSuccessful() {
        return exception == null;
    }

    @Override
    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (exception != null) {
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            throw new IllegalStateException("The task failed", exception);
        }
        return result;
    }

    @Override
    public Task<T> addOnCompleteListener(Activity activity, final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
