/*
 * Runs an asynchronous packets-available call from Rust on the delegate registered under the given
 * handle. The delegate call is wrapped in a task, which is launched on the global scope, and the
 * method returns at once. The success and error handlers report the outcome later through
 * completeCallback. The launched job's handle and uniffiForeignFutureDroppedCallbackImpl are
 * written into droppedCallback, so Rust can reach the job again through that struct.
 */
package io.livekit.ffi;

import unnamed.CoroutineLauncher;
import kotlinx.coroutines.GlobalScope;
import unnamed.InternalFfiException;
import kotlinx.coroutines.Job;
import unnamed.OutgoingDataStreamDelegate;

public final class uniffiCallbackInterfaceOutgoingDataStreamManagerDelegate$onPacketsAvailable
        implements UniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0 {
    public static final uniffiCallbackInterfaceOutgoingDataStreamManagerDelegate$onPacketsAvailable INSTANCE =
            new uniffiCallbackInterfaceOutgoingDataStreamManagerDelegate$onPacketsAvailable();

    private uniffiCallbackInterfaceOutgoingDataStreamManagerDelegate$onPacketsAvailable() {
    }

    @Override
    public void callback(long handle, RustBuffer.ByValue rustBuffer,
                         UniffiForeignFutureCompleteVoid completeCallback, long callbackData,
                         UniffiForeignFutureDroppedCallbackStruct droppedCallback) throws InternalFfiException {
        // Each getClass call throws NullPointerException on a null argument, so nothing is looked
        // up or launched if an argument is null.
        rustBuffer.getClass();
        completeCallback.getClass();
        droppedCallback.getClass();
        OutgoingDataStreamDelegate delegate =
                (OutgoingDataStreamDelegate) OutgoingDataStreamManagerDelegateRegistry.handleMap.get(handle);
        PacketsAvailableCall call = new PacketsAvailableCall(delegate, rustBuffer, null);
        // Both handlers capture the same completeCallback and callbackData, so whichever path ends
        // the task reports to the same waiter on the Rust side.
        VoidFutureErrorHandler errorHandler = new VoidFutureErrorHandler(completeCallback, callbackData);
        VoidFutureSuccessHandler successHandler = new VoidFutureSuccessHandler(completeCallback, callbackData);
        ForeignFutureTask task = new ForeignFutureTask(call, successHandler, errorHandler, null);
        Job job = CoroutineLauncher.launch(GlobalScope.INSTANCE, null, task, 3);
        // The launched job is kept so Rust can cancel it through the dropped callback.
        long jobHandle = FfiSupport.foreignFutureHandles.insert(job);
        // This comes after the insert, because jobHandle exists only once the job is in the shared
        // table.
        droppedCallback.uniffiSetValue$livekit_ffi_android_release(
                new UniffiForeignFutureDroppedCallbackStruct(
                        jobHandle,
                        uniffiForeignFutureDroppedCallbackImpl.INSTANCE));
    }
}
