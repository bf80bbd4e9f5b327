/*
 * Base for handle-backed FFI objects that carry the FfiObjectMarker type.
 */
package io.livekit.ffi;

import unnamed.FfiObjectBase;
import unnamed.FfiObjectMarker;

public abstract class AbstractFfiObject implements FfiObjectBase, AutoCloseable, FfiObjectMarker {
    public abstract long getHandle();
}
