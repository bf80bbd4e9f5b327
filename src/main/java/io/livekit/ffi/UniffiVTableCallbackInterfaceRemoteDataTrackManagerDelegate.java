/*
 * A JNA Structure mirroring a native table of five callback slots: uniffiFree, uniffiClone, then
 * onSignalRequest, onTrackPublished and onTrackUnpublished, in the order FieldOrder fixes. A full
 * constructor fills all five slots. A bitmask constructor lets callers null any subset, and the
 * no-argument form uses it to start with every slot null. uniffiSetValue overwrites all five slots
 * from another table. UniffiByValue has the same layout but implements Structure.ByValue, so JNA
 * hands it to native code by value instead of as a pointer.
 */
package io.livekit.ffi;

import com.sun.jna.Structure;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * The names here must match the public fields, and their order must match the native table, since
 * JNA computes each field's offset from this list.
 */
@Structure.FieldOrder({"uniffiFree", "uniffiClone", "onSignalRequest", "onTrackPublished", "onTrackUnpublished"})
public class UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate extends Structure {
    public UniffiCallbackInterfaceFree uniffiFree;
    public UniffiCallbackInterfaceClone uniffiClone;
    // The Method0, Method1 and Method2 types follow the order of these three fields, and
    // FieldOrder places them third, fourth and fifth after the free and clone slots.
    public UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0 onSignalRequest;
    public UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1 onTrackPublished;
    public UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2 onTrackUnpublished;

    public UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate(
            UniffiCallbackInterfaceFree uniffiFree,
            UniffiCallbackInterfaceClone uniffiClone,
            UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0 onSignalRequest,
            UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1 onTrackPublished,
            UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2 onTrackUnpublished
    ) {
        super();
        this.uniffiFree = uniffiFree;
        this.uniffiClone = uniffiClone;
        this.onSignalRequest = onSignalRequest;
        this.onTrackPublished = onTrackPublished;
        this.onTrackUnpublished = onTrackUnpublished;
    }

    // Each bit of i nulls one argument in field order: 1 uniffiFree, 2 uniffiClone, 4
    // onSignalRequest, 8 onTrackPublished and 16 onTrackUnpublished. For example, i = 24 keeps the
    // first three as passed and nulls the last two.
    public /* synthetic */ UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate(UniffiCallbackInterfaceFree uniffiCallbackInterfaceFree, UniffiCallbackInterfaceClone uniffiCallbackInterfaceClone, UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0 uniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0, UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1 uniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1, UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2 uniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2, int i, DefaultConstructorMarker constructorMarker) {
        this((i & 1) != 0 ? null : uniffiCallbackInterfaceFree, (i & 2) != 0 ? null : uniffiCallbackInterfaceClone, (i & 4) != 0 ? null : uniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0, (i & 8) != 0 ? null : uniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1, (i & 16) != 0 ? null : uniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2);
    }

    // Copies every slot reference from other, so both tables then point at the same callback
    // objects; other itself is not modified.
    public final void uniffiSetValue$livekit_ffi_android_release(UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate other) {
        this.uniffiFree = other.uniffiFree;
        this.uniffiClone = other.uniffiClone;
        this.onSignalRequest = other.onSignalRequest;
        this.onTrackPublished = other.onTrackPublished;
        this.onTrackUnpublished = other.onTrackUnpublished;
    }

    public UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate() {
        // 31 is 1 + 2 + 4 + 8 + 16, so all five slots start null.
        this(null, null, null, null, null, 31, null);
    }

    // Same five-slot layout, marked Structure.ByValue so JNA copies the struct into a native call
    // instead of passing its address.
    public final static class UniffiByValue extends UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate implements Structure.ByValue {
        public /* synthetic */ UniffiByValue(UniffiCallbackInterfaceFree uniffiCallbackInterfaceFree, UniffiCallbackInterfaceClone uniffiCallbackInterfaceClone, UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0 uniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0, UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1 uniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1, UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2 uniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2, int i, DefaultConstructorMarker constructorMarker) {
            // Uses the same bit-to-slot mapping as the outer masked constructor, then delegates to
            // the three-way full constructor below.
            this((i & 1) != 0 ? null : uniffiCallbackInterfaceFree, (i & 2) != 0 ? null : uniffiCallbackInterfaceClone, (i & 4) != 0 ? null : uniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0, (i & 8) != 0 ? null : uniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1, (i & 16) != 0 ? null : uniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2);
        }

        public UniffiByValue() {
            // Mask 31 again nulls all five slots before delegating to the masked constructor
            // above.
            this(null, null, null, null, null, 31, null);
        }

        public UniffiByValue(UniffiCallbackInterfaceFree uniffiCallbackInterfaceFree, UniffiCallbackInterfaceClone uniffiCallbackInterfaceClone, UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0 uniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0, UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1 uniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1, UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2 uniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2) {
            super(uniffiCallbackInterfaceFree, uniffiCallbackInterfaceClone, uniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0, uniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1, uniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2);
        }
    }
}
