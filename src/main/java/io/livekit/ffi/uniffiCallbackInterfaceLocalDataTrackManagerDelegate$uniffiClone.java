/*
 * Clone hook for delegates in LocalDataTrackManagerDelegateRegistry.handleMap: callback returns the new handle the map's clone gives for the
 * same entry, for the native side to hold.
 */
package io.livekit.ffi;

import unnamed.InternalFfiException;
import unnamed.HandleMap;

public final class uniffiCallbackInterfaceLocalDataTrackManagerDelegate$uniffiClone
   implements UniffiCallbackInterfaceClone {
   public static final uniffiCallbackInterfaceLocalDataTrackManagerDelegate$uniffiClone INSTANCE = new uniffiCallbackInterfaceLocalDataTrackManagerDelegate$uniffiClone();

   private uniffiCallbackInterfaceLocalDataTrackManagerDelegate$uniffiClone() {
   }

   @Override
   public long callback(long handle) throws InternalFfiException {
      HandleMap handles = LocalDataTrackManagerDelegateRegistry.handleMap;
      return handles.cloneHandle(handle);
   }
}
