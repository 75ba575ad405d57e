/*
 * Stand-in for libtexconv.so, the texture converter, which cannot be had here. It copies instead
 * of transcoding: a texture is a *.dds file (any case) under a bank folder, and its converted copy
 * is the same path plus ".etc2" or ".astc". Only the methods Textures calls are here.
 */
#include <dirent.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

enum { CONVERTING = 2, FINISHING = 3, REMOVING = 4, DONE = 5, FAILED = 6, CANCELLED = 7 };
enum { ETC2 = 1, ASTC = 2 };
static const char *const SUFFIX[] = {"", ".etc2", ".astc"};

/* One texture: its original and copies, by format. */
typedef struct {
    char *path; /* without a copy's suffix */
    long long size[3]; /* bytes of the original (0) and of each format's copy; -1 when absent */
} texture;

typedef struct {
    texture *items;
    int count, capacity;
} bank;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static long long progress[5];
static volatile int cancelled;
static char message[4096];

static void report(long long phase, long long done, long long total, long long bytes, long long all) {
    pthread_mutex_lock(&lock);
    progress[0] = phase; progress[1] = done; progress[2] = total; progress[3] = bytes; progress[4] = all;
    pthread_mutex_unlock(&lock);
}

static void fail(const char *what, const char *path) {
    pthread_mutex_lock(&lock);
    snprintf(message, sizeof message, "%s %s", what, path);
    pthread_mutex_unlock(&lock);
}

static texture *find(bank *b, const char *path) {
    for (int i = 0; i < b->count; i++)
        if (!strcmp(b->items[i].path, path)) return &b->items[i];
    if (b->count == b->capacity) {
        b->capacity = b->capacity ? b->capacity * 2 : 64;
        b->items = realloc(b->items, b->capacity * sizeof *b->items);
    }
    texture *t = &b->items[b->count++];
    t->path = strdup(path);
    t->size[0] = t->size[1] = t->size[2] = -1;
    return t;
}

static int ends(const char *name, size_t length, const char *suffix) {
    size_t n = strlen(suffix);
    return length >= n && !strncasecmp(name + length - n, suffix, n);
}

static void walk(bank *b, const char *folder) {
    DIR *dir = opendir(folder);
    if (!dir) return;
    for (struct dirent *entry; (entry = readdir(dir));) {
        if (!strcmp(entry->d_name, ".") || !strcmp(entry->d_name, "..")) continue;
        char path[4096];
        struct stat info;
        snprintf(path, sizeof path, "%s/%s", folder, entry->d_name);
        if (lstat(path, &info)) continue;
        if (S_ISDIR(info.st_mode)) { walk(b, path); continue; }
        size_t length = strlen(path);
        for (int format = 0; format < 3; format++) {
            size_t base = length - strlen(SUFFIX[format]);
            if (format && !ends(path, length, SUFFIX[format])) continue;
            if (!ends(path, base, ".dds")) continue;
            path[base] = 0;
            find(b, path)->size[format] = info.st_size;
            break;
        }
    }
    closedir(dir);
}

static bank load(JNIEnv *env, jstring game, jstring name) {
    const char *g = (*env)->GetStringUTFChars(env, game, NULL), *n = (*env)->GetStringUTFChars(env, name, NULL);
    char folder[4096];
    snprintf(folder, sizeof folder, "%s/%s", g, n);
    bank b = {0};
    walk(&b, folder);
    (*env)->ReleaseStringUTFChars(env, game, g);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return b;
}

static void release(bank *b) {
    for (int i = 0; i < b->count; i++) free(b->items[i].path);
    free(b->items);
}

static char *copy_path(const texture *t, int format) {
    static __thread char path[4096];
    snprintf(path, sizeof path, "%s%s", t->path, SUFFIX[format]);
    return path;
}

/* Copies the original to its copy of the format through a .part file. */
static int convert(const texture *t, int format) {
    char part[4200], buffer[1 << 16];
    snprintf(part, sizeof part, "%s.part", copy_path(t, format));
    FILE *in = fopen(t->path, "rb"), *out = in ? fopen(part, "wb") : NULL;
    int ok = in && out;
    for (size_t n; ok && (n = fread(buffer, 1, sizeof buffer, in)) > 0;)
        ok = fwrite(buffer, 1, n, out) == n;
    ok = ok && !ferror(in);
    if (in) fclose(in);
    if (out && fclose(out)) ok = 0;
    if (ok && rename(part, copy_path(t, format))) ok = 0;
    if (!ok) {
        unlink(part);
        fail("cannot convert", t->path);
    }
    return ok;
}

JNIEXPORT jlongArray JNICALL Java_org_britevia_port_Textures_nativeScanBank(JNIEnv *env, jclass cls,
        jstring game, jstring name) {
    bank b = load(env, game, name);
    jlong r[9] = {0};
    int all[3] = {0, 1, 1}, any[3] = {0};
    for (int i = 0; i < b.count; i++) {
        texture *t = &b.items[i];
        int copied = 0;
        r[0]++;
        if (t->size[0] >= 0) r[1] += t->size[0];
        for (int format = ETC2; format <= ASTC; format++) {
            if (t->size[format] >= 0) { r[5]++; r[6] += t->size[format]; copied = any[format] = 1; }
            else all[format] = 0;
        }
        if (copied && t->size[0] < 0) r[7] = 1;
        if (copied && t->size[0] >= 0) r[8] += t->size[0];
    }
    if (b.count && all[ETC2] && !any[ASTC]) r[4] = ETC2;
    if (b.count && all[ASTC] && !any[ETC2]) r[4] = ASTC;
    release(&b);
    jlongArray out = (*env)->NewLongArray(env, 9);
    (*env)->SetLongArrayRegion(env, out, 0, 9, r);
    return out;
}

/* Applies one operation to each texture of the bank, with progress and cancellation. */
static int each(JNIEnv *env, jstring game, jstring name, int phase, int format) {
    bank b = load(env, game, name);
    long long total = 0, bytes = 0;
    int result = 0, done = 0;
    cancelled = 0;
    for (int i = 0; i < b.count; i++) total += b.items[i].size[0] > 0 ? b.items[i].size[0] : 0;
    report(phase, 0, b.count, 0, total);
    for (int i = 0; i < b.count && !result; i++) {
        if (cancelled) break;
        texture *t = &b.items[i];
        int original = t->size[0] >= 0, copied = t->size[ETC2] >= 0 || t->size[ASTC] >= 0;
        if (phase == CONVERTING && original) {
            if (t->size[format] < 0 && !convert(t, format)) result = 1;
            else if (unlink(copy_path(t, format == ETC2 ? ASTC : ETC2)) && t->size[format == ETC2 ? ASTC : ETC2] >= 0) {
                fail("cannot remove", copy_path(t, format == ETC2 ? ASTC : ETC2));
                result = 1;
            }
        } else if (phase == REMOVING && original && copied) {
            if (unlink(t->path)) { fail("cannot remove", t->path); result = 1; }
        } else if (phase == FINISHING && original) {
            for (int f = ETC2; f <= ASTC; f++)
                if (t->size[f] >= 0 && unlink(copy_path(t, f))) { fail("cannot remove", copy_path(t, f)); result = 1; }
        }
        bytes += original ? t->size[0] : 0;
        report(result ? FAILED : phase, ++done, b.count, bytes, total);
    }
    if (!result) report(cancelled ? CANCELLED : DONE, done, b.count, bytes, total);
    release(&b);
    return result;
}

JNIEXPORT jint JNICALL Java_org_britevia_port_Textures_nativeConvertBank(JNIEnv *env, jclass cls,
        jstring game, jstring name, jint format, jint jobs) {
    if (format != ETC2 && format != ASTC) {
        fail("unknown format", "");
        return 1;
    }
    return each(env, game, name, CONVERTING, format);
}

JNIEXPORT jint JNICALL Java_org_britevia_port_Textures_nativeRemoveOriginalsBank(JNIEnv *env, jclass cls,
        jstring game, jstring name) {
    return each(env, game, name, REMOVING, 0);
}

JNIEXPORT jint JNICALL Java_org_britevia_port_Textures_nativeRemoveConvertedBank(JNIEnv *env, jclass cls,
        jstring game, jstring name) {
    return each(env, game, name, FINISHING, 0);
}

JNIEXPORT jlongArray JNICALL Java_org_britevia_port_Textures_nativeProgress(JNIEnv *env, jclass cls) {
    jlong snapshot[5];
    pthread_mutex_lock(&lock);
    for (int i = 0; i < 5; i++) snapshot[i] = progress[i];
    pthread_mutex_unlock(&lock);
    jlongArray out = (*env)->NewLongArray(env, 5);
    (*env)->SetLongArrayRegion(env, out, 0, 5, snapshot);
    return out;
}

JNIEXPORT void JNICALL Java_org_britevia_port_Textures_nativeCancel(JNIEnv *env, jclass cls) {
    cancelled = 1;
}

JNIEXPORT jstring JNICALL Java_org_britevia_port_Textures_nativeMessage(JNIEnv *env, jclass cls) {
    char copy[sizeof message];
    pthread_mutex_lock(&lock);
    memcpy(copy, message, sizeof copy);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, copy);
}
