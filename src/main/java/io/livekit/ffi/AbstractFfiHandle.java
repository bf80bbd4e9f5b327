/*
 * Base for FFI objects backed by a long native handle; the manager constructor passes that handle
 * straight to native code.
 */
package io.livekit.ffi;

import unnamed.FfiObject;
import unnamed.FfiObjectBase;

public abstract class AbstractFfiHandle implements FfiObjectBase, AutoCloseable, FfiObject {
    public abstract long getHandle();
}
