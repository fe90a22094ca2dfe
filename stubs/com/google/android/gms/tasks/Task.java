// Stand-in for Google Play services tasks (not served here): a task that has already completed
// with its result, as the Firebase messaging stand-in hands back. Only the members the app calls.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    private Task(T result) {
        this.result = result;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result);
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }

    /** Always null: a completed task has no failure. */
    public Exception getException() {
        return null;
    }

    /** The task is complete, so the listener runs at once. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
