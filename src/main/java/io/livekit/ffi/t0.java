/*
 * Function object that lifts a RustBuffer into a String by passing it, with StringConverter, to FfiConverterUtils.lift.
 */
package io.livekit.ffi;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

public final class t0 extends Lambda implements Function1 {
   public static final t0 f = new t0(1);

   public t0(int arity) {
      super(arity);
   }

   @Override
   public final Object invoke(Object o) {
      RustBuffer.ByValue value = (RustBuffer.ByValue)o;
      return (String)FfiConverterUtils.lift(StringConverter.INSTANCE, value);
   }
}
