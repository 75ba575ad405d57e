/*
 * Replacement for libhomm5xz.so, the XZ unpacker of the packed native libraries, which cannot be
 * had here: NativeLibrary.nativeUnpack on Debian's liblzma. It reads the asset through the
 * AssetManager it is handed, decodes each block (one XZ stream per block, compressed sizes as
 * given, each block "limit" bytes but the last) into the output file, and returns the bytes it
 * wrote, or -1 when the asset cannot be read, a block is damaged or decodes to the wrong size.
 */
#include <jni.h>
#include <lzma.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

/* The whole asset in memory; NULL when it cannot be read. */
static uint8_t *read_asset(JNIEnv *env, jobject assets, jstring path, size_t *size) {
    jclass manager = (*env)->GetObjectClass(env, assets);
    jmethodID open = (*env)->GetMethodID(env, manager, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = (*env)->CallObjectMethod(env, assets, open, path);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jclass stream = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, stream, "read", "([B)I");
    jmethodID close = (*env)->GetMethodID(env, stream, "close", "()V");
    jbyteArray chunk = (*env)->NewByteArray(env, 1 << 16);
    uint8_t *data = NULL;
    size_t length = 0, capacity = 0;
    for (;;) {
        jint n = (*env)->CallIntMethod(env, in, read, chunk);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            free(data);
            data = NULL;
            break;
        }
        if (n < 0) break;
        if (length + n > capacity) {
            capacity = (length + n) * 2;
            uint8_t *grown = realloc(data, capacity);
            if (!grown) { free(data); data = NULL; break; }
            data = grown;
        }
        (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *) data + length);
        length += n;
    }
    (*env)->CallVoidMethod(env, in, close);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (data == NULL) data = malloc(1);
    *size = length;
    return data;
}

JNIEXPORT jlong JNICALL Java_org_britevia_port_NativeLibrary_nativeUnpack(JNIEnv *env, jclass cls,
        jobject assets, jstring path, jstring output, jlong output_size, jint limit, jintArray block_sizes) {
    size_t packed_size;
    uint8_t *packed = read_asset(env, assets, path, &packed_size);
    if (!packed) return -1;
    jsize blocks = (*env)->GetArrayLength(env, block_sizes);
    jint *sizes = (*env)->GetIntArrayElements(env, block_sizes, NULL);
    const char *name = (*env)->GetStringUTFChars(env, output, NULL);
    FILE *out = fopen(name, "wb");
    uint8_t *block = malloc(limit > 0 ? limit : 1);
    jlong written = out && block ? 0 : -1;
    size_t offset = 0;
    for (jsize i = 0; written >= 0 && i < blocks; i++) {
        size_t expected = i + 1 < blocks ? (size_t) limit : (size_t) (output_size - (jlong) limit * i);
        size_t in_pos = 0, out_pos = 0;
        uint64_t memory = UINT64_MAX;
        if (sizes[i] <= 0 || offset + sizes[i] > packed_size || expected > (size_t) limit
                || lzma_stream_buffer_decode(&memory, 0, NULL, packed + offset, &in_pos, sizes[i],
                       block, &out_pos, limit) != LZMA_OK
                || in_pos != (size_t) sizes[i] || out_pos != expected
                || fwrite(block, 1, out_pos, out) != out_pos) {
            written = -1;
            break;
        }
        offset += sizes[i];
        written += out_pos;
    }
    if (out && fclose(out) != 0) written = -1;
    free(block);
    free(packed);
    (*env)->ReleaseStringUTFChars(env, output, name);
    (*env)->ReleaseIntArrayElements(env, block_sizes, sizes, JNI_ABORT);
    return written;
}
