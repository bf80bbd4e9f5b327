/*
 * Lifts a RustBuffer into a ManagerError by decoding it with ManagerErrorConverter through
 * FfiConverterUtils.lift.
 */
package io.livekit.ffi;

import unnamed.ManagerError;

public final class ManagerErrorLifter implements ErrorHandler {
    @Override
    public final Object lift(RustBuffer.ByValue byValue) {
        return FfiConverterUtils.lift(
                ManagerErrorConverter.INSTANCE,
                byValue
        );
    }
}
