/*
 * Serializes a RoomRecord to a byte buffer and back. Fields go in one fixed order: name, metadata,
 * items, description, kind, count, title, tags, enabled, active and note. allocationSize, write
 * and read all walk that same order, so changing one means changing all three. Strings are
 * length-prefixed UTF-8, and each optional field starts with a flag byte, 0 for null and 1 for
 * present, followed by the value only when it is present. lift hands the RustBuffer to
 * FfiConverterUtils.lift with this converter.
 */
package io.livekit.ffi;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.ByteBufferUtils;
import kotlin.text.Charsets;
import unnamed.Kind;
import unnamed.MapUtils;
import unnamed.Preconditions;
import unnamed.RoomRecord;
import unnamed.StringMap;

public final class RecordConverter implements FfiConverter {
    public static final RecordConverter INSTANCE = new RecordConverter();

    @Override
    public final long allocationSize(Object obj) {
        RoomRecord roomRecord = (RoomRecord) obj;

        // The name costs a 4-byte length plus at most 3 UTF-8 bytes per char, so a 5-char name
        // reserves up to 4 + 15 = 19 bytes. The metadata size from SizeHelper is added on top.
        long value = ((long) 4) + ( (long) 3 * (long) roomRecord.name.length() ) + SizeHelper.sizeOf(roomRecord.metadata);

        value += ListConverter.INSTANCE.allocationSize(
                roomRecord.items
        );

        String itemsDescription = roomRecord.description;
        if (itemsDescription == null) {
            value += 1;
        } else{
            // Covers one flag byte, a 4-byte length and up to 3 bytes per char, so a 10-char
            // description reserves 5 + 30 = 35 bytes.
            value += 5 + 3 * (long) itemsDescription.length();
        }

        Kind itemsKind = roomRecord.kind;
        if (itemsKind == null) {
            value += 1;
        } else {
            // A present kind costs the flag byte plus a 4-byte int, hence 5.
            value += 5;
        }

        Integer itemsCount = roomRecord.count;
        if (itemsCount == null) {
            value += 1;
        } else {
            value += 5;
        }

        String title = roomRecord.title;
        if (title == null){
            value +=1;
        } else {
            value += 5 + 3 * (long) title.length();
        }

        value += ListConverter.INSTANCE.allocationSize(
                roomRecord.tags
        );

        Boolean enabled = roomRecord.enabled;
        if (enabled == null) {
            value += 1;
        } else {
            // A present Boolean costs the flag byte plus one value byte, hence 2; null costs only
            // the flag.
            value += 2;
        }

        Boolean active = roomRecord.active;
        if (active == null) {
            value += 1;
        } else {
            value += 2;
        }

        String note = roomRecord.note;
        if (note == null) {
            value += 1;
        } else {
            value += 5 + 3 * (long) note.length();
        }

        return value;
    }

    @Override
    public final void write(Object obj, ByteBuffer buffer) {
        RoomRecord roomRecord = (RoomRecord) obj;
        String roomRecordNameStr = roomRecord.name;
        ByteBuffer roomRecordNameEncoded = ByteBufferUtils.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, roomRecordNameStr);
        ByteBufferUtils.put(roomRecordNameEncoded, buffer, roomRecordNameEncoded);
        Map metadata = roomRecord.metadata;
        // The entry count goes first so that read knows how many key-value pairs follow.
        buffer.putInt(metadata.size());
        Iterator iterator = metadata.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();

            // Keys and values are cast to String, so a map holding any other type throws
            // ClassCastException here.
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();

            StringConverter converterKey = StringConverter.INSTANCE;
            converterKey.writeString(key, buffer);

            StringConverter converterVal = StringConverter.INSTANCE;
            converterVal.writeString(value, buffer);
        }

        ArrayList items = roomRecord.items;
        ListConverter.INSTANCE.write(items, buffer);

        String itemsDescription = roomRecord.description;
        OptionalStringConverter.INSTANCE.writeOptional(itemsDescription, buffer);

        Kind itemsKind = roomRecord.kind;
        // Null is written as a single 0 flag byte with no int after it, matching the 1-byte null
        // case in allocationSize.
        if(itemsKind == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            // enum values are written 1-based
            buffer.putInt(itemsKind.ordinal() + 1);
        }

        Integer itemsCount = roomRecord.count;
        if (itemsCount == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            buffer.putInt(itemsCount);
        }

        OptionalStringConverter.INSTANCE.writeOptional(roomRecord.title, buffer);

        ListConverter.INSTANCE.write(roomRecord.tags, buffer);

        Boolean enabled = roomRecord.enabled;
        if (enabled == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            // After the 1 flag, true is written as byte 1 and false as byte 0.
            buffer.put((byte) (enabled ? 1 : 0));
        }

        Boolean active = roomRecord.active;
        if (active == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            buffer.put((byte) (active ? 1 : 0));
        }

        OptionalStringConverter.INSTANCE.writeOptional(roomRecord.note, buffer);
    }

    @Override
    public final Object lift(RustBuffer.ByValue byValue) {
        return FfiConverterUtils.lift(this, byValue);
    }

    @Override
    public final Object read(ByteBuffer buffer) {
        // The name has no presence flag: it is a 4-byte length followed by that many UTF-8 bytes.
        int byteCount = buffer.getInt();
        byte[] bytePointer = new byte[byteCount];
        buffer.get(bytePointer);
        String liftedName = new String(bytePointer, Charsets.UTF_8);

        int metadataSize = buffer.getInt();
        StringMap unmodifiableMetadata = new StringMap(metadataSize);

        for (int i = 0; i < metadataSize; ++i) {
            // Each key and each value is a 4-byte length followed by that many UTF-8 bytes, read
            // in the same key-then-value order that write uses.
            byte[] bytesKey = new byte[buffer.getInt()];
            buffer.get(bytesKey);
            String key = new String(bytesKey, Charsets.UTF_8);

            byte[] bytesVal = new byte[buffer.getInt()];
            buffer.get(bytesVal);
            String value = new String(bytesVal, Charsets.UTF_8);
            unmodifiableMetadata.put(key, value);
        }
        // The filled map is passed through MapUtils.immutable before it goes into the record.
        unmodifiableMetadata = MapUtils.immutable(unmodifiableMetadata);

        List ____ = ListConverter.INSTANCE.read(buffer);

        // Any nonzero flag byte counts as present, not only 1.
        boolean exists = buffer.get() != 0;

        String itemsDescription;
        if (!exists) {
            itemsDescription = null;
        } else {
            byte[] bytecode = new byte[buffer.getInt()];
            buffer.get(bytecode);
            itemsDescription = new String(bytecode, Charsets.UTF_8);
        }

        boolean exists2 = buffer.get() != 0;
        Kind itemsKind = null;
        if(exists2) {
            try {
                // The stored int is 1-based, so 1 maps to Kind.values()[0]. A value of 0, or a
                // number above the count of Kind constants, indexes out of range and falls to the
                // catch.
                itemsKind = Kind.values()[buffer.getInt() - 1];
            } catch (IndexOutOfBoundsException ex) {
                Preconditions.error("invalid enum value, something is very wrong!!", ex);
                // If Preconditions.failWithCause returns, the method yields null rather than a
                // partly read record.
                return null;
            }
        }

        boolean exists3 = buffer.get() != 0;
        Integer itemsCount;
        if (exists3) {
            itemsCount = (Integer) buffer.getInt();
        } else {
            itemsCount = null;
        }

        boolean exists4 = buffer.get() != 0;
        String title;
        if (exists4) {
            byte[] titleLiftedCode = new byte[buffer.getInt()];
            buffer.get(titleLiftedCode);
            title = new String(titleLiftedCode, Charsets.UTF_8);
        } else {
            title = null;
        }

        List tags = ListConverter.INSTANCE.read(buffer);
        boolean exists5 = buffer.get() != 0;
        Boolean enabled;
        if (exists5) {
            // Any nonzero value byte reads as true.
            enabled = (Boolean) (buffer.get() != 0);
        } else {
            enabled = null;
        }

        boolean exists6 = buffer.get() != 0;
        Boolean active;
        if (exists6) {
            active = (Boolean) (buffer.get() != 0);
        } else {
            active = null;
        }

        boolean exists7 = buffer.get() != 0;
        String note;
        if (exists7) {
            byte[] noteLiftedCode = new byte[buffer.getInt()];
            buffer.get(noteLiftedCode);
            note = new String(noteLiftedCode, Charsets.UTF_8);
        } else {
            note = null;
        }

        // The items list is cast to ArrayList, so ListConverter.read must return one or this line
        // throws ClassCastException.
        return new RoomRecord(
                liftedName,
                unmodifiableMetadata,
                (ArrayList) ____,
                itemsDescription,
                itemsKind,
                itemsCount,
                title,
                tags,
                enabled,
                active,
                note
        );
    }
}
