/*
 * Clone hook for delegates in x.a: callback asks the handle map for a new handle to the same entry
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
      HandleMap handles = x.a;
      return handles.cloneHandle(handle);
   }
}
