/*
 * Stand-in for Google Play services (com.google.android.gms) in this project.
 * The result of an asynchronous call: either a result or the exception it failed with. The
 * stand-in's calls hand back tasks that are already complete.
 */
package com.google.android.gms.tasks;

import android.app.Activity;

public abstract class Task<T> {

    public abstract boolean isSuccessful();

    /**
     * Returns the result, or throws the exception the task failed with when it is an instance of
     * exceptionType.
     */
    public abstract <X extends Throwable> T getResult(Class<X> exceptionType) throws X;

    /**
     * Calls the listener on the main thread, posted to the main looper.
     */
    public abstract Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener);
}
