/*
 * A JNA Structure mirroring a native table of five callback slots: uniffiFree, uniffiClone, then
 * remoteClientProtocol, remoteCapabilities and remoteIdentities, in the order FieldOrder fixes. A
 * full constructor fills every slot. A bitmask constructor nulls chosen slots, and the no-argument
 * form relies on it to start with all five null. uniffiSetValue overwrites all five slots from
 * another table. UniffiByValue keeps the same layout but implements Structure.ByValue, so JNA
 * passes it to native code as the struct itself rather than as a pointer.
 */
package io.livekit.ffi;

import com.sun.jna.Structure;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * JNA derives each field's native offset from this list, so it must name every public field below
 * and keep the order the native table expects.
 */
@Structure.FieldOrder({"uniffiFree", "uniffiClone", "remoteClientProtocol", "remoteCapabilities", "remoteIdentities"})
public class UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate extends Structure {
    public UniffiCallbackInterfaceFree uniffiFree;
    public UniffiCallbackInterfaceClone uniffiClone;
    // The Method0, Method1 and Method2 types match these three fields in order, and FieldOrder
    // places them after the free and clone slots.
    public UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0 remoteClientProtocol;
    public UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1 remoteCapabilities;
    public UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2 remoteIdentities;

    public UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate(
            UniffiCallbackInterfaceFree uniffiFree,
            UniffiCallbackInterfaceClone uniffiClone,
            UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0 remoteClientProtocol,
            UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1 remoteCapabilities,
            UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2 remoteIdentities
    ) {
        super();
        this.uniffiFree = uniffiFree;
        this.uniffiClone = uniffiClone;
        this.remoteClientProtocol = remoteClientProtocol;
        this.remoteCapabilities = remoteCapabilities;
        this.remoteIdentities = remoteIdentities;
    }

    // Each bit of i nulls one argument in field order: 1 uniffiFree, 2 uniffiClone, 4
    // remoteClientProtocol, 8 remoteCapabilities and 16 remoteIdentities. For example, i = 4 nulls
    // only remoteClientProtocol and keeps the other four as passed.
    public /* synthetic */ UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate(UniffiCallbackInterfaceFree uniffiCallbackInterfaceFree, UniffiCallbackInterfaceClone uniffiCallbackInterfaceClone, UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0 uniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0, UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1 uniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1, UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2 uniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2, int i, DefaultConstructorMarker constructorMarker) {
        this((i & 1) != 0 ? null : uniffiCallbackInterfaceFree, (i & 2) != 0 ? null : uniffiCallbackInterfaceClone, (i & 4) != 0 ? null : uniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0, (i & 8) != 0 ? null : uniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1, (i & 16) != 0 ? null : uniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2);
    }

    // Copies all five slot references from other into this table, so both then share the same
    // callback objects, and other is left unchanged.
    public final void uniffiSetValue$livekit_ffi_android_release(UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate other) {
        this.uniffiFree = other.uniffiFree;
        this.uniffiClone = other.uniffiClone;
        this.remoteClientProtocol = other.remoteClientProtocol;
        this.remoteCapabilities = other.remoteCapabilities;
        this.remoteIdentities = other.remoteIdentities;
    }

    public UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate() {
        // 31 sets every bit from 1 to 16, so every slot starts null.
        this(null, null, null, null, null, 31, null);
    }

    // Same five-slot layout, marked Structure.ByValue so JNA copies the struct into a native call
    // instead of handing over its address.
    public final static class UniffiByValue extends UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate implements Structure.ByValue {
        public /* synthetic */ UniffiByValue(UniffiCallbackInterfaceFree uniffiCallbackInterfaceFree, UniffiCallbackInterfaceClone uniffiCallbackInterfaceClone, UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0 uniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0, UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1 uniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1, UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2 uniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2, int i, DefaultConstructorMarker constructorMarker) {
            // Applies the same bit-to-slot mapping as the outer masked constructor, then passes
            // the result to the full constructor below.
            this((i & 1) != 0 ? null : uniffiCallbackInterfaceFree, (i & 2) != 0 ? null : uniffiCallbackInterfaceClone, (i & 4) != 0 ? null : uniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0, (i & 8) != 0 ? null : uniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1, (i & 16) != 0 ? null : uniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2);
        }

        public UniffiByValue() {
            // Mask 31 nulls all five slots before delegating to the masked constructor above.
            this(null, null, null, null, null, 31, null);
        }

        public UniffiByValue(UniffiCallbackInterfaceFree uniffiCallbackInterfaceFree, UniffiCallbackInterfaceClone uniffiCallbackInterfaceClone, UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0 uniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0, UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1 uniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1, UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2 uniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2) {
            super(uniffiCallbackInterfaceFree, uniffiCallbackInterfaceClone, uniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0, uniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1, uniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2);
        }
    }
}
