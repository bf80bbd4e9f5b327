/*
 * Releases a delegate handle for Rust by removing it from the remote-data-track delegate
 * registry's handle map. This ends the mapping that the onSignalRequest, onTrackPublished and
 * onTrackUnpublished callbacks look up.
 */
package io.livekit.ffi;

import unnamed.HandleMap;

public final class uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$uniffiFree implements UniffiCallbackInterfaceFree {
    public static final uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$uniffiFree INSTANCE = new uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$uniffiFree();

    private uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$uniffiFree() {
    }

    @Override
    public void callback(long handle) {
        HandleMap map =
                RemoteDataTrackManagerDelegateRegistry.handleMap;
        RemoteDataTrackManagerDelegateRegistry.handleMap.remove(handle);
    }
}
