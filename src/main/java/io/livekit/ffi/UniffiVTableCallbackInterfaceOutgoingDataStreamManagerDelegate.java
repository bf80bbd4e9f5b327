/*
 * Describes, as a JNA Structure, a native table of three callback slots: uniffiFree, uniffiClone
 * and onPacketsAvailable, laid out in the order FieldOrder gives. Instances are built either with
 * all three callbacks or through a bitmask constructor that nulls selected slots. uniffiSetValue
 * copies every slot from another table into this one. The nested UniffiByValue subclass has the
 * same layout but is marked Structure.ByValue, so JNA passes it as the struct itself rather than
 * as a pointer to it.
 */
package io.livekit.ffi;

import com.sun.jna.Structure;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * JNA lays out native fields in exactly this order, so the list must match the native table and
 * name each public field below.
 */
@Structure.FieldOrder({"uniffiFree", "uniffiClone", "onPacketsAvailable"})
public class UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate extends Structure {
    public UniffiCallbackInterfaceFree uniffiFree;
    public UniffiCallbackInterfaceClone uniffiClone;
    public UniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0 onPacketsAvailable;

    public UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate(
            UniffiCallbackInterfaceFree uniffiFree,
            UniffiCallbackInterfaceClone uniffiClone,
            UniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0 onPacketsAvailable
    ) {
        super();
        this.uniffiFree = uniffiFree;
        this.uniffiClone = uniffiClone;
        this.onPacketsAvailable = onPacketsAvailable;
    }

    // Bit 1 of i replaces uniffiFree with null, bit 2 replaces uniffiClone and bit 4 replaces
    // onPacketsAvailable; for example i = 5 keeps only uniffiClone as passed.
    public /* synthetic */ UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate(UniffiCallbackInterfaceFree uniffiCallbackInterfaceFree, UniffiCallbackInterfaceClone uniffiCallbackInterfaceClone, UniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0 uniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0, int i, DefaultConstructorMarker constructorMarker) {
        this((i & 1) != 0 ? null : uniffiCallbackInterfaceFree, (i & 2) != 0 ? null : uniffiCallbackInterfaceClone, (i & 4) != 0 ? null : uniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0);
    }

    // Assigns each of the three slots from other, leaving other unchanged, so both tables then
    // refer to the same callback objects.
    public final void uniffiSetValue$livekit_ffi_android_release(UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate other) {
        this.uniffiFree = other.uniffiFree;
        this.uniffiClone = other.uniffiClone;
        this.onPacketsAvailable = other.onPacketsAvailable;
    }

    public UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate() {
        // Mask 7 sets bits 1, 2 and 4, so every slot starts null.
        this(null, null, null, 7, null);
    }

    // Same three-slot layout, marked Structure.ByValue so JNA copies the struct into a native call
    // instead of passing its address.
    public final static class UniffiByValue extends UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate implements Structure.ByValue {
        public /* synthetic */ UniffiByValue(UniffiCallbackInterfaceFree uniffiCallbackInterfaceFree, UniffiCallbackInterfaceClone uniffiCallbackInterfaceClone, UniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0 uniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0, int i, DefaultConstructorMarker constructorMarker) {
            this((i & 1) != 0 ? null : uniffiCallbackInterfaceFree, (i & 2) != 0 ? null : uniffiCallbackInterfaceClone, (i & 4) != 0 ? null : uniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0);
        }

        public UniffiByValue() {
            this(null, null, null, 7, null);
        }

        public UniffiByValue(UniffiCallbackInterfaceFree uniffiCallbackInterfaceFree, UniffiCallbackInterfaceClone uniffiCallbackInterfaceClone, UniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0 uniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0) {
            super(uniffiCallbackInterfaceFree, uniffiCallbackInterfaceClone, uniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0);
        }
    }
}
