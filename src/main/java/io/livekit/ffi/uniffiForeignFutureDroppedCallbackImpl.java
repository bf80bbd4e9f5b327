/*
 * Cancels a launched job when Rust drops a foreign future. The job is taken out of the shared
 * foreignFutureHandles table, where onPacketsAvailable stored it, and cancelled unless it has
 * already completed.
 */
package io.livekit.ffi;

import kotlinx.coroutines.Job;

public final class uniffiForeignFutureDroppedCallbackImpl implements UniffiForeignFutureDroppedCallback {
    public static final uniffiForeignFutureDroppedCallbackImpl INSTANCE = new uniffiForeignFutureDroppedCallbackImpl();

    private uniffiForeignFutureDroppedCallbackImpl() {
    }

    @Override
    public void callback(long handle) {
        Object removed = FfiSupport.foreignFutureHandles.remove(handle);
        Job task = (Job) removed;
        // The removal above happens first, so the table entry is released even for a job that has
        // already finished.
        if (task.isCompleted()) {
            return;
        }
        task.cancel(null);
    }
}
