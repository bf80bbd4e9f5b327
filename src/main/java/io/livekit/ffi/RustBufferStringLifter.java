/*
 * Function object that lifts a RustBuffer into a String by passing it, with StringConverter, to FfiConverterUtils.lift.
 */
package io.livekit.ffi;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

public final class RustBufferStringLifter extends Lambda implements Function1 {
   public static final RustBufferStringLifter INSTANCE = new RustBufferStringLifter(1);

   public RustBufferStringLifter(int arity) {
      super(arity);
   }

   @Override
   public final Object invoke(Object o) {
      RustBuffer.ByValue value = (RustBuffer.ByValue)o;
      return FfiConverterUtils.lift(StringConverter.INSTANCE, value);
   }
}
