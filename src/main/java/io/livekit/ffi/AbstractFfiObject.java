/*
 * Base for handle-backed FFI objects that carry the FfiObject type.
 */
package io.livekit.ffi;

import unnamed.FfiObjectBase;
import unnamed.FfiObject;

public abstract class AbstractFfiObject implements FfiObjectBase, AutoCloseable, FfiObject {
    public abstract long getHandle();
}
