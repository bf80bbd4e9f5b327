/*
 * Base of the function objects of io.livekit.ffi: a Kotlin lambda of the given arity.
 */
package unnamed;

import kotlin.jvm.internal.Lambda;

@SuppressWarnings("rawtypes")
public abstract class FunctionBase extends Lambda {
    public FunctionBase(int arity) {
        super(arity);
    }
}
