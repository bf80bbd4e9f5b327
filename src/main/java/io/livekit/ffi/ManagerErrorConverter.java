/*
 * Converts ManagerError variants to and from a flat byte buffer. Each variant is written as a
 * 4-byte tag from 1 to 15, followed only by its own fields. allocationSize, write and read must
 * use the same tag for each variant. Tags 2, 3 and 9 carry a message string. Tag 11 carries the
 * local and remote TrackState as one-based ordinals. Every other tag has no payload.
 */
package io.livekit.ffi;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;

import unnamed.AlreadyExistsError;
import unnamed.BusyError;
import unnamed.ByteBufferUtils;
import unnamed.CancelledError;
import unnamed.ClosedError;
import kotlin.text.Charsets;
import unnamed.InternalError;
import unnamed.InternalStateError;
import unnamed.InvalidArgumentError;
import unnamed.InvalidStateError;
import unnamed.ManagerError;
import unnamed.NotConnectedError;
import unnamed.NotFoundError;
import unnamed.PairedStateError;
import unnamed.PermissionError;
import unnamed.Preconditions;
import unnamed.ProtocolError;
import unnamed.TimeoutError;
import unnamed.TrackState;
import unnamed.UnsupportedError;

public final class ManagerErrorConverter implements FfiConverter {
    public static final ManagerErrorConverter INSTANCE = new ManagerErrorConverter();

    @Override
    public final long allocationSize(Object value) {
        ManagerError error = (ManagerError) value;

        // Variants without fields need only the 4-byte tag.
        if (error instanceof NotConnectedError || error instanceof TimeoutError
                || error instanceof CancelledError || error instanceof ClosedError
                || error instanceof PermissionError || error instanceof UnsupportedError
                || error instanceof NotFoundError || error instanceof AlreadyExistsError
                || error instanceof InvalidArgumentError || error instanceof BusyError
                || error instanceof InternalError) {
            return 4L;
        }

        if (error instanceof InvalidStateError) {
            String msg = ((InvalidStateError) error).message;
            // Adds 4 bytes for the tag and 4 for the string length to 3 bytes per char. Example: a
            // 5-char message reserves 23 bytes.
            return msg.length() * 3L + 8L;
        }

        if (error instanceof InternalStateError) {
            String msg = ((InternalStateError) error).message;
            return msg.length() * 3L + 8L;
        }

        if (error instanceof ProtocolError) {
            String msg = ((ProtocolError) error).message;
            return msg.length() * 3L + 8L;
        }

        if (error instanceof PairedStateError) {
            // The tag plus two 4-byte state values.
            return 4L + 4L + 4L;
        }

        // An unknown ManagerError subclass ends here; 0 is returned only if unreachable returns.
        Preconditions.unreachable();
        return 0L;
    }

    @Override
    public final void write(Object value, ByteBuffer buffer) {
        ManagerError error = (ManagerError) value;

        if (error instanceof NotConnectedError) {
            buffer.putInt(1);
        } else if (error instanceof InvalidStateError) {
            buffer.putInt(2);
            String msg = ((InvalidStateError) error).message;
            ByteBuffer encoded = ByteBufferUtils.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, msg);
            ByteBufferUtils.put(encoded, buffer, encoded);
        } else if (error instanceof InternalStateError) {
            buffer.putInt(3);
            String msg = ((InternalStateError) error).message;
            ByteBuffer encoded = ByteBufferUtils.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, msg);
            ByteBufferUtils.put(encoded, buffer, encoded);
        } else if (error instanceof TimeoutError) {
            buffer.putInt(4);
        } else if (error instanceof CancelledError) {
            buffer.putInt(5);
        } else if (error instanceof ClosedError) {
            buffer.putInt(6);
        } else if (error instanceof PermissionError) {
            buffer.putInt(7);
        } else if (error instanceof UnsupportedError) {
            buffer.putInt(8);
        } else if (error instanceof ProtocolError) {
            buffer.putInt(9);
            String msg = ((ProtocolError) error).message;
            ByteBuffer encoded = ByteBufferUtils.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, msg);
            ByteBufferUtils.put(encoded, buffer, encoded);
        } else if (error instanceof NotFoundError) {
            buffer.putInt(10);
        } else if (error instanceof PairedStateError) {
            buffer.putInt(11);
            TrackState localState = ((PairedStateError) error).localState;
            buffer.putInt(localState.ordinal() + 1);
            TrackState remoteState = ((PairedStateError) error).remoteState;
            buffer.putInt(remoteState.ordinal() + 1);
        } else if (error instanceof AlreadyExistsError) {
            buffer.putInt(12);
        } else if (error instanceof InvalidArgumentError) {
            buffer.putInt(13);
        } else if (error instanceof BusyError) {
            buffer.putInt(14);
        } else if (error instanceof InternalError) {
            buffer.putInt(15);
        } else {
            // Same case as in allocationSize: an unrecognized subclass writes nothing.
            Preconditions.unreachable();
        }
    }

    @Override
    public final Object lift(RustBuffer.ByValue rbuf) {
        return FfiConverterUtils.lift(this, rbuf);
    }

    @Override
    public final Object read(ByteBuffer buffer) {
        // The tag selects the variant, and any payload follows immediately after it in the buffer.
        int code = buffer.getInt();

        switch (code) {
            case 1:
                return new NotConnectedError();
            case 2: {
                int len = buffer.getInt();
                byte[] bytes = new byte[len];
                buffer.get(bytes);
                String msg = new String(bytes, Charsets.UTF_8);
                return new InvalidStateError(msg);
            }
            case 3: {
                int len = buffer.getInt();
                byte[] bytes = new byte[len];
                buffer.get(bytes);
                String msg = new String(bytes, Charsets.UTF_8);
                return new InternalStateError(msg);
            }
            case 4:
                return new TimeoutError();
            case 5:
                return new CancelledError();
            case 6:
                return new ClosedError();
            case 7:
                return new PermissionError();
            case 8:
                return new UnsupportedError();
            case 9: {
                int len = buffer.getInt();
                byte[] bytes = new byte[len];
                buffer.get(bytes);
                String msg = new String(bytes, Charsets.UTF_8);
                return new ProtocolError(msg);
            }
            case 10:
                return new NotFoundError();
            case 11: {
                TrackState localState;
                try {
                    // A state value of 0 or past the last constant is caught and reported as
                    // below.
                    localState = TrackState.values()[buffer.getInt() - 1];
                } catch (IndexOutOfBoundsException e) {
                    Preconditions.error("invalid enum value, something is very wrong!!", e);
                    // If Preconditions.error returns, this yields null instead of a
                    // PairedStateError.
                    return null;
                }

                TrackState remoteState;
                try {
                    remoteState = TrackState.values()[buffer.getInt() - 1];
                } catch (IndexOutOfBoundsException e) {
                    Preconditions.error("invalid enum value, something is very wrong!!", e);
                    return null;
                }

                return new PairedStateError(localState, remoteState);
            }
            case 12:
                return new AlreadyExistsError();
            case 13:
                return new InvalidArgumentError();
            case 14:
                return new BusyError();
            case 15:
                return new InternalError();
            default:
                // Any tag outside 1 to 15 is rejected; null is returned only if fail returns.
                Preconditions.fail("invalid error enum value, something is very wrong!!");
                return null;
        }
    }
}
