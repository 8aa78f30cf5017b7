/*
 * Stand-in for Google Play services (com.google.android.gms) in this project.
 * Callback that a Task calls once it is complete.
 */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnCompleteListener<T> {

    void onComplete(@NonNull Task<T> task);
}
