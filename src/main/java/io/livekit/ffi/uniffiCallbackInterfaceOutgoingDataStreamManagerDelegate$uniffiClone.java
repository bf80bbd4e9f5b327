/*
 * Answers a Rust request to duplicate a delegate handle by asking the outgoing-data-stream
 * delegate registry's handle map for a new handle to the same entry. Each copy can then be
 * released on its own through the matching free callback.
 */
package io.livekit.ffi;

import unnamed.HandleMap;
import unnamed.InternalFfiException;

public final class uniffiCallbackInterfaceOutgoingDataStreamManagerDelegate$uniffiClone implements UniffiCallbackInterfaceClone {
    public static final uniffiCallbackInterfaceOutgoingDataStreamManagerDelegate$uniffiClone INSTANCE = new uniffiCallbackInterfaceOutgoingDataStreamManagerDelegate$uniffiClone();

    private uniffiCallbackInterfaceOutgoingDataStreamManagerDelegate$uniffiClone() {
    }

    @Override
    public long callback(long handle) throws InternalFfiException {
        HandleMap map =
                OutgoingDataStreamManagerDelegateRegistry.handleMap;
        return OutgoingDataStreamManagerDelegateRegistry.handleMap.cloneHandle(handle);
    }
}
