/*
 * Stand-in for the media client's native library (liblivekit_ffi), which cannot be had here. The
 * build compiles it with gcc and UniffiLib loads it through JNA. It holds only the functions the
 * Java code calls: RustBuffers are really allocated and freed, object handles are created, cloned
 * and freed in a small table, and methods check their handle and take ownership of their
 * arguments. It has no media engine behind it.
 */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct { uint64_t capacity; uint64_t len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

#define MAX_HANDLES 4096
/* kind of each live handle, 0 when free; handle n is slot n */
static int handle_kind[MAX_HANDLES];

static RustBuffer buffer_alloc(uint64_t size) {
    RustBuffer buf = { size, size, calloc(size ? size : 1, 1) };
    return buf;
}

static void fail(RustCallStatus *status, const char *message) {
    status->code = 2;
    status->error_buf = buffer_alloc(strlen(message));
    memcpy(status->error_buf.data, message, strlen(message));
}

static uint64_t handle_new(int kind) {
    for (uint64_t h = 1; h < MAX_HANDLES; h++) {
        if (!handle_kind[h]) { handle_kind[h] = kind; return h; }
    }
    return 0;
}

static int handle_check(uint64_t h, int kind, RustCallStatus *status) {
    if (h == 0 || h >= MAX_HANDLES || handle_kind[h] != kind) { fail(status, "invalid handle"); return 0; }
    return 1;
}

static uint64_t handle_clone(uint64_t h, int kind, RustCallStatus *status) {
    if (!handle_check(h, kind, status)) return 0;
    uint64_t clone = handle_new(kind);
    if (!clone) fail(status, "handle table full");
    return clone;
}

static void handle_free(uint64_t h, int kind, RustCallStatus *status) {
    if (handle_check(h, kind, status)) handle_kind[h] = 0;
}

enum { BYTE_STREAM_READER = 1, TEXT_STREAM_READER, TEXT_STREAM_WRITER, REMOTE_DATA_TRACK_MANAGER };

RustBuffer ffi_livekit_ffi_rustbuffer_alloc(uint64_t size, RustCallStatus *status) { return buffer_alloc(size); }
void ffi_livekit_ffi_rustbuffer_free(RustBuffer buf, RustCallStatus *status) { free(buf.data); }

/* No Rust future is ever started here, so every handle is unknown. */
RustBuffer ffi_livekit_ffi_rust_future_complete_rust_buffer(uint64_t handle, RustCallStatus *status) {
    fail(status, "unknown future");
    RustBuffer empty = { 0, 0, NULL };
    return empty;
}

/* Used by tests to stand for a handle that Rust hands to Java. */
uint64_t livekit_ffi_stub_new_handle(int kind) { return handle_new(kind); }
int livekit_ffi_stub_live_handles(int kind) {
    int n = 0;
    for (int h = 1; h < MAX_HANDLES; h++) n += handle_kind[h] == kind;
    return n;
}

#define HANDLE_FUNCS(name, kind) \
    uint64_t uniffi_livekit_ffi_fn_clone_##name(uint64_t h, RustCallStatus *s) { return handle_clone(h, kind, s); } \
    void uniffi_livekit_ffi_fn_free_##name(uint64_t h, RustCallStatus *s) { handle_free(h, kind, s); }
HANDLE_FUNCS(bytestreamreader, BYTE_STREAM_READER)
HANDLE_FUNCS(textstreamreader, TEXT_STREAM_READER)
HANDLE_FUNCS(textstreamwriter, TEXT_STREAM_WRITER)
HANDLE_FUNCS(remotedatatrackmanager, REMOTE_DATA_TRACK_MANAGER)

uint64_t uniffi_livekit_ffi_fn_constructor_remotedatatrackmanager_new(uint64_t delegate, RustBuffer options, RustCallStatus *s) {
    free(options.data);
    return handle_new(REMOTE_DATA_TRACK_MANAGER);
}

/* Each method consumes the cloned handle and the buffers it is given. */
#define MANAGER_METHOD(name) \
    void uniffi_livekit_ffi_fn_method_remotedatatrackmanager_##name(uint64_t h, RustBuffer payload, RustCallStatus *s) { \
        free(payload.data); handle_free(h, REMOTE_DATA_TRACK_MANAGER, s); }
MANAGER_METHOD(handle_packet_received)
MANAGER_METHOD(handle_sfu_join_response)
MANAGER_METHOD(handle_subscriber_handles)

void uniffi_livekit_ffi_fn_method_remotedatatrackmanager_handle_sfu_participant_update(uint64_t h, RustBuffer updates, RustBuffer identity, RustCallStatus *s) {
    free(updates.data);
    free(identity.data);
    handle_free(h, REMOTE_DATA_TRACK_MANAGER, s);
}

void uniffi_livekit_ffi_fn_method_remotedatatrackmanager_resend_subscription_updates(uint64_t h, RustCallStatus *s) {
    handle_free(h, REMOTE_DATA_TRACK_MANAGER, s);
}
