/*
 * Releases a delegate handle for Rust by removing it from the remote participant delegate
 * registry's handle map. This ends the mapping used by remoteCapabilities, remoteClientProtocol
 * and remoteIdentities.
 */
package io.livekit.ffi;

import unnamed.HandleMap;

public final class uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$uniffiFree implements UniffiCallbackInterfaceFree {
    public static final uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$uniffiFree INSTANCE = new uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$uniffiFree();

    private uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$uniffiFree() {
    }

    @Override
    public void callback(long handle) {
        HandleMap map =
                RemoteParticipantRegistryDelegateRegistry.handleMap;
        RemoteParticipantRegistryDelegateRegistry.handleMap.remove(handle);
    }
}
