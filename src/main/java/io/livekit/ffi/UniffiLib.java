/*
 * The native functions of liblivekit_ffi, loaded through JNA, and the cleaner that releases native
 * handles once their Java owners are closed or collected.
 */
package io.livekit.ffi;

import com.sun.jna.Library;
import com.sun.jna.Native;

import unnamed.Cleaner;

/**
 * Each native call here takes a UniffiRustCallStatus as its last argument. The native side writes
 * the outcome of the call into it.
 */
public interface UniffiLib extends Library {
    /**
     * JNA resolves the library by its short name when this interface is first initialized. If the
     * library cannot be found, Native.load throws, and the interface is then unusable.
     */
    UniffiLib INSTANCE = Native.load("livekit_ffi", UniffiLib.class);

    /**
     * Returns the one shared Registrar, so every owner registers its cleanup action on the same
     * java.lang.ref.Cleaner and its single thread.
     */
    static Cleaner.Registrar getCleaner() {
        return Cleaner.REGISTRAR;
    }

    /**
     * Allocates a native buffer of size bytes and returns it by value as a RustBuffer struct. The
     * free call below releases it.
     */
    RustBuffer.ByValue ffi_livekit_ffi_rustbuffer_alloc(long size, UniffiRustCallStatus status);

    void ffi_livekit_ffi_rustbuffer_free(RustBuffer.ByValue buf, UniffiRustCallStatus status);

    RustBuffer.ByValue ffi_livekit_ffi_rust_future_complete_rust_buffer(long handle, UniffiRustCallStatus status);

    /**
     * A clone returns a new handle to the same native object. HandleCleanup calls the free
     * function that matches its kind byte.
     */
    long uniffi_livekit_ffi_fn_clone_bytestreamreader(long handle, UniffiRustCallStatus status);

    void uniffi_livekit_ffi_fn_free_bytestreamreader(long handle, UniffiRustCallStatus status);

    long uniffi_livekit_ffi_fn_clone_textstreamreader(long handle, UniffiRustCallStatus status);

    void uniffi_livekit_ffi_fn_free_textstreamreader(long handle, UniffiRustCallStatus status);

    long uniffi_livekit_ffi_fn_clone_textstreamwriter(long handle, UniffiRustCallStatus status);

    void uniffi_livekit_ffi_fn_free_textstreamwriter(long handle, UniffiRustCallStatus status);

    long uniffi_livekit_ffi_fn_clone_remotedatatrackmanager(long handle, UniffiRustCallStatus status);

    void uniffi_livekit_ffi_fn_free_remotedatatrackmanager(long handle, UniffiRustCallStatus status);

    /**
     * The delegate is a handle such as ObjectConverter makes for kind 2. The options are a
     * serialized buffer, and the call returns the new manager's native handle.
     */
    long uniffi_livekit_ffi_fn_constructor_remotedatatrackmanager_new(long delegate, RustBuffer.ByValue options,
            UniffiRustCallStatus status);

    void uniffi_livekit_ffi_fn_method_remotedatatrackmanager_handle_packet_received(long handle,
            RustBuffer.ByValue payload, UniffiRustCallStatus status);

    void uniffi_livekit_ffi_fn_method_remotedatatrackmanager_handle_sfu_join_response(long handle,
            RustBuffer.ByValue response, UniffiRustCallStatus status);

    /**
     * The updates and the local identity are serialized separately and each is passed by value as
     * its own buffer.
     */
    void uniffi_livekit_ffi_fn_method_remotedatatrackmanager_handle_sfu_participant_update(long handle,
            RustBuffer.ByValue updates, RustBuffer.ByValue localIdentity, UniffiRustCallStatus status);

    void uniffi_livekit_ffi_fn_method_remotedatatrackmanager_handle_subscriber_handles(long handle,
            RustBuffer.ByValue updates, UniffiRustCallStatus status);

    void uniffi_livekit_ffi_fn_method_remotedatatrackmanager_resend_subscription_updates(long handle,
            UniffiRustCallStatus status);
}
