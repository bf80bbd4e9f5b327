/*
 * Serializes DataTrackInfo records to and from a flat byte buffer. Fields appear in a fixed order:
 * sid, name, pubHandle, optional ttl, attribute map, publisherIdentity, mimeType and state. read
 * consumes them in exactly the order write produces them. allocationSize gives an upper bound on
 * the bytes that write needs, and lift passes a RustBuffer to the shared helper, which calls back
 * into read.
 */
package io.livekit.ffi;

import java.nio.ByteBuffer;
import java.util.Map;

import kotlin.text.Charsets;
import unnamed.DataTrackInfo;
import unnamed.LongHolder;
import unnamed.MapUtils;
import unnamed.Preconditions;
import unnamed.StringMap;
import unnamed.TrackState;

public final class DataTrackInfoConverter implements FfiConverter {
    public static final DataTrackInfoConverter INSTANCE = new DataTrackInfoConverter();

    @Override
    public final long allocationSize(Object value) {
        DataTrackInfo dataTrackInfo = (DataTrackInfo) value;

        // Each string reserves a 4-byte length prefix plus 3 bytes per UTF-16 char, an upper bound
        // on its UTF-8 size. Example: a 4-char sid reserves 16 bytes.
        long sizeSid = dataTrackInfo.sid.length() * 3L + 4L;
        long sizeName = dataTrackInfo.name.length() * 3L + 4L;
        long sizePubHandle = 8L;

        LongHolder value_ = dataTrackInfo.ttl;
        // An absent ttl costs only its 1-byte marker; a present one costs the marker plus an
        // 8-byte long.
        long sizeTtl = (value_ == null) ? 1L : 9L;

        long sizeAttributes = SizeHelper.sizeOf(dataTrackInfo.attributes);
        long sizePublisherId = dataTrackInfo.publisherIdentity.length() * 3L + 4L;
        long sizeMimeType = dataTrackInfo.mimeType.length() * 3L + 4L;
        // The state is written as a single 4-byte int.
        long sizeState = 4L;

        return sizeSid + sizeName + sizePubHandle + sizeTtl + sizeAttributes + sizePublisherId + sizeMimeType
                + sizeState;
    }

    @Override
    public final void write(Object value, ByteBuffer buffer) {
        DataTrackInfo dataTrackInfo = (DataTrackInfo) value;

        StringConverter stringConverter = StringConverter.INSTANCE;

        String field = dataTrackInfo.sid;
        stringConverter.writeString(field, buffer);

        String field2 = dataTrackInfo.name;
        stringConverter.writeString(field2, buffer);

        long pubHandle = dataTrackInfo.pubHandle;
        buffer.putLong(pubHandle);

        LongHolder field3 = dataTrackInfo.ttl;
        if (field3 == null) {
            // A marker byte of 0 means no ttl follows; 1 is followed by the 8-byte value.
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            long nativeValue = field3.value;
            buffer.putLong(nativeValue);
        }

        StringMap field4 = dataTrackInfo.attributes;
        // The entry count comes first, then each key and value as consecutive strings.
        buffer.putInt(field4.size);
        for (Map.Entry entry : (Iterable<Map.Entry>) field4.entrySet()) {
            String key = (String) entry.getKey();
            String stringValue = (String) entry.getValue();
            stringConverter.writeString(key, buffer);
            stringConverter.writeString(stringValue, buffer);
        }

        String field5 = dataTrackInfo.publisherIdentity;
        stringConverter.writeString(field5, buffer);

        String field6 = dataTrackInfo.mimeType;
        stringConverter.writeString(field6, buffer);

        TrackState field7 = dataTrackInfo.state;
        // One-based ordinal, matching the minus-one decode in read.
        int stateOrdinal = field7.ordinal() + 1;
        buffer.putInt(stateOrdinal);
    }

    @Override
    public final Object lift(RustBuffer.ByValue rbuf) {
        return FfiConverterUtils.lift(this, rbuf);
    }

    @Override
    public final Object read(ByteBuffer buffer) {
        int sidLen = buffer.getInt();
        byte[] sidBytes = new byte[sidLen];
        buffer.get(sidBytes);
        String sid = new String(sidBytes, Charsets.UTF_8);

        int nameLen = buffer.getInt();
        byte[] nameBytes = new byte[nameLen];
        buffer.get(nameBytes);
        String name = new String(nameBytes, Charsets.UTF_8);

        long pubHandle = buffer.getLong();

        byte optionMarker = buffer.get();
        // Any nonzero marker is treated as present, not only 1.
        LongHolder ttl = (optionMarker == 0) ? null : new LongHolder(buffer.getLong());

        int attrSize = buffer.getInt();
        // The map is created with the decoded entry count; duplicate keys are left to
        // StringMap.put.
        StringMap stringMap = new StringMap(attrSize);
        for (int i = 0; i < attrSize; i++) {
            int keyLen = buffer.getInt();
            byte[] keyBytes = new byte[keyLen];
            buffer.get(keyBytes);
            String key = new String(keyBytes, Charsets.UTF_8);

            int valLen = buffer.getInt();
            byte[] valBytes = new byte[valLen];
            buffer.get(valBytes);
            String value_ = new String(valBytes, Charsets.UTF_8);

            stringMap.put(key, value_);
        }
        // The object receives the result of MapUtils.immutableCopy, not the map filled by the loop
        // above.
        StringMap immutableMap = MapUtils.immutable(stringMap);

        int publisherLen = buffer.getInt();
        byte[] publisherBytes = new byte[publisherLen];
        buffer.get(publisherBytes);
        String publisherIdentity = new String(publisherBytes, Charsets.UTF_8);

        int mimeLen = buffer.getInt();
        byte[] mimeBytes = new byte[mimeLen];
        buffer.get(mimeBytes);
        String mimeType = new String(mimeBytes, Charsets.UTF_8);

        TrackState state;
        try {
            // Wire value 0 or anything past the last constant triggers the index exception.
            state = TrackState.values()[buffer.getInt() - 1];
        } catch (IndexOutOfBoundsException e) {
            Preconditions.error("invalid enum value, something is very wrong!!", e);
            // If Preconditions.error returns, the whole record decodes to null and no
            // DataTrackInfo is built.
            return null;
        }

        DataTrackInfo dataTrackInfo = new DataTrackInfo();
        dataTrackInfo.sid = sid;
        dataTrackInfo.name = name;
        dataTrackInfo.pubHandle = pubHandle;
        dataTrackInfo.ttl = ttl;
        dataTrackInfo.attributes = immutableMap;
        dataTrackInfo.publisherIdentity = publisherIdentity;
        dataTrackInfo.mimeType = mimeType;
        dataTrackInfo.state = state;
        return dataTrackInfo;
    }
}
