/*
 * Answers a Rust request to duplicate a delegate handle through the remote-data-track delegate
 * registry's handle map. The new handle refers to the same delegate and can be released on its own
 * through the matching free callback.
 */
package io.livekit.ffi;

import unnamed.HandleMap;
import unnamed.InternalFfiException;

public final class uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$uniffiClone implements UniffiCallbackInterfaceClone {
    public static final uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$uniffiClone INSTANCE = new uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$uniffiClone();

    private uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$uniffiClone() {
    }

    @Override
    public long callback(long handle) throws InternalFfiException {
        HandleMap map =
                RemoteDataTrackManagerDelegateRegistry.handleMap;
        return RemoteDataTrackManagerDelegateRegistry.handleMap.cloneHandle(handle);
    }
}
