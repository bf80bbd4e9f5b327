/*
 * Free hook for delegates in LocalDataTrackManagerDelegateRegistry.handleMap: callback removes the handle's entry from the map the local track
 * callbacks read.
 */
package io.livekit.ffi;

import unnamed.HandleMap;

public final class uniffiCallbackInterfaceLocalDataTrackManagerDelegate$uniffiFree
   implements UniffiCallbackInterfaceFree {
   public static final uniffiCallbackInterfaceLocalDataTrackManagerDelegate$uniffiFree INSTANCE = new uniffiCallbackInterfaceLocalDataTrackManagerDelegate$uniffiFree();

   private uniffiCallbackInterfaceLocalDataTrackManagerDelegate$uniffiFree() {
   }

   @Override
   public void callback(long handle) {
      HandleMap handles = LocalDataTrackManagerDelegateRegistry.handleMap;
      handles.remove(handle);
   }
}
