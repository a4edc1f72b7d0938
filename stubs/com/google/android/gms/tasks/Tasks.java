/*
 * Stand-in for Google Play services (play-services-tasks): makes the completed Tasks that the
 * stand-in's clients return.
 * Written from the quinoa SDK's calls, not from the maker's source.
 */
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new CompletedTask<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new CompletedTask<>(null, e);
    }

    private static final class CompletedTask<TResult> extends Task<TResult> {
        private final TResult result;
        private final Exception exception;

        CompletedTask(TResult result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public Task<TResult> addOnFailureListener(OnFailureListener listener) {
            if (exception != null) {
                // Runs inline; real Tasks post listeners to the main thread.
                listener.onFailure(exception);
            }
            return this;
        }

        @Override
        public String toString() {
            return exception != null ? "Task{failed: " + exception + "}" : "Task{result: " + result + "}";
        }
    }
}
