/*
 * Answers a Rust request to duplicate a delegate handle through the remote participant delegate
 * registry's handle map. The new handle refers to the same delegate, and each copy is released on
 * its own through the matching free callback.
 */
package io.livekit.ffi;

import unnamed.HandleMap;
import unnamed.InternalFfiException;

public final class uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$uniffiClone implements UniffiCallbackInterfaceClone {
    public static final uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$uniffiClone INSTANCE = new uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$uniffiClone();

    private uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$uniffiClone() {
    }

    @Override
    public long callback(long handle) throws InternalFfiException {
        HandleMap map =
                RemoteParticipantRegistryDelegateRegistry.handleMap;
        return RemoteParticipantRegistryDelegateRegistry.handleMap.cloneHandle(handle);
    }
}
