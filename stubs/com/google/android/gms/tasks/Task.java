// Stand-in for Google Play services' com.google.android.gms.tasks.Task, which is not served here:
// an asynchronous result with only the members the app calls.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    /** Calls the listener once the task is complete; at once when it already is. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
