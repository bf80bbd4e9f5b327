/*
 * Clone hook for delegates in IncomingDataStreamManagerDelegateRegistry.handleMap: callback asks the handle map for a new handle to the same entry
 * and returns it to the native side.
 */
package io.livekit.ffi;

import unnamed.InternalFfiException;
import unnamed.HandleMap;

public final class uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$uniffiClone
   implements UniffiCallbackInterfaceClone {
   public static final uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$uniffiClone INSTANCE = new uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$uniffiClone();

   private uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$uniffiClone() {
   }

   @Override
   public long callback(long handle) throws InternalFfiException {
      HandleMap handles = IncomingDataStreamManagerDelegateRegistry.handleMap;
      return handles.cloneHandle(handle);
   }
}
