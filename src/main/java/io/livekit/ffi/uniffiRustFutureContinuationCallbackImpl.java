/*
 * Resumes a suspended poll when Rust signals progress. The continuation registered under the given
 * value is removed from the shared continuationHandles table and resumed with the poll result
 * byte.
 */
package io.livekit.ffi;

import unnamed.PollContinuation;

public final class uniffiRustFutureContinuationCallbackImpl implements UniffiRustFutureContinuationCallback {
    public static final uniffiRustFutureContinuationCallbackImpl INSTANCE = new uniffiRustFutureContinuationCallbackImpl();

    private uniffiRustFutureContinuationCallbackImpl() {
    }

    @Override
    public void callback(long rustFuturePointer, byte pollResult) {
        Object removed = FfiSupport.continuationHandles.remove(rustFuturePointer);
        PollContinuation continuation = (PollContinuation) removed;
        Byte boxedResult = Byte.valueOf(pollResult);
        // The entry was removed before resuming, so the table no longer holds this continuation
        // once it runs.
        continuation.resumeWith(boxedResult);
    }
}
