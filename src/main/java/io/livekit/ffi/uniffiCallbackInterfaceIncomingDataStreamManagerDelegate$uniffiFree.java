/*
 * Free hook for delegates in IncomingDataStreamManagerDelegateRegistry.handleMap: callback drops the handle's entry from the map that the stream
 * callbacks look up.
 */
package io.livekit.ffi;

import unnamed.HandleMap;

public final class uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$uniffiFree
   implements UniffiCallbackInterfaceFree {
   public static final uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$uniffiFree INSTANCE = new uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$uniffiFree();

   private uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$uniffiFree() {
   }

   @Override
   public void callback(long handle) {
      HandleMap handles = IncomingDataStreamManagerDelegateRegistry.handleMap;
      handles.remove(handle);
   }
}
