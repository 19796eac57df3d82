// Stand-in for Google Play services' Task, under the shrunk name the SDK calls.
package com.google.android.gms.tasks;

/**
 * A task that is already complete: it holds either a result or the exception it failed with.
 */
public class g<TResult> {
    private final TResult result;
    private final Exception exception;

    public g(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /**
     * Whether the task is complete.
     */
    public boolean l() {
        return true;
    }

    /**
     * Whether the task succeeded.
     */
    public boolean m() {
        return exception == null;
    }

    /**
     * The result of a successful task.
     */
    public TResult i() {
        return result;
    }

    /**
     * The exception of a failed task, or null.
     */
    public Exception h() {
        return exception;
    }
}
