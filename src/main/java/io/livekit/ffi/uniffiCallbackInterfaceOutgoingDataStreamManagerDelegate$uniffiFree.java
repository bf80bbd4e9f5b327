/*
 * Releases a delegate handle for Rust by removing it from the outgoing-data-stream delegate
 * registry's handle map. This ends the mapping that onPacketsAvailable and uniffiClone look up by
 * that handle.
 */
package io.livekit.ffi;

import unnamed.HandleMap;

public final class uniffiCallbackInterfaceOutgoingDataStreamManagerDelegate$uniffiFree implements UniffiCallbackInterfaceFree {
    public static final uniffiCallbackInterfaceOutgoingDataStreamManagerDelegate$uniffiFree INSTANCE = new uniffiCallbackInterfaceOutgoingDataStreamManagerDelegate$uniffiFree();

    private uniffiCallbackInterfaceOutgoingDataStreamManagerDelegate$uniffiFree() {
    }

    @Override
    public void callback(long handle) {
        HandleMap map =
                OutgoingDataStreamManagerDelegateRegistry.handleMap;
        OutgoingDataStreamManagerDelegateRegistry.handleMap.remove(handle);
    }
}
