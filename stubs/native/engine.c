/*
 * Stand-in for the game engine (libbritevia.so, libbritevia_hof.so, libbritevia_vanilla.so),
 * which cannot be had here. It is not the game: each native method of GameActivity only writes
 * one line, "[engine] <method> <arguments>", to standard error and to <userDir>/britevia.log
 * (lines from before nativeStart names that folder are written when it does). Loading reports
 * growing work and turns ready after a few polls; nativeRequestGameSwitch ends the game as the
 * engine's loop does, through GameActivity.onGameExit(). Each load of the library binds
 * GameActivity's methods to itself, so a library loaded anew starts as a fresh engine.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char log_path[4096];
static char *pending;
static size_t pending_length;
static int started, polls, generation;

static void append(const char *line, size_t length) {
    FILE *log = fopen(log_path, "a");
    if (log) {
        fwrite(line, 1, length, log);
        fclose(log);
    }
}

static void say(const char *format, ...) {
    char line[8192];
    va_list arguments;
    va_start(arguments, format);
    int length = vsnprintf(line, sizeof line - 1, format, arguments);
    va_end(arguments);
    if (length < 0) return;
    if (length > (int) sizeof line - 2) length = sizeof line - 2;
    line[length++] = '\n';
    line[length] = 0;
    pthread_mutex_lock(&lock);
    fputs(line, stderr);
    if (log_path[0]) {
        append(line, length);
    } else {
        char *grown = realloc(pending, pending_length + length);
        if (grown) {
            memcpy(grown + pending_length, line, length);
            pending = grown;
            pending_length += length;
        }
    }
    pthread_mutex_unlock(&lock);
}

/* A Java string as UTF-8 for the log; "null" for null. Release with text_free. */
static const char *text(JNIEnv *env, jstring value) {
    return value ? (*env)->GetStringUTFChars(env, value, NULL) : "null";
}

static void text_free(JNIEnv *env, jstring value, const char *chars) {
    if (value) (*env)->ReleaseStringUTFChars(env, value, chars);
}

static const char *flag(jboolean value) { return value ? "true" : "false"; }

#define ENGINE(name) JNICALL Java_org_britevia_port_GameActivity_##name

JNIEXPORT void ENGINE(nativeStart)(JNIEnv *env, jclass cls, jstring game, jstring user, jstring images,
        jstring overlay, jstring cache, jint width, jint height, jboolean debug) {
    const char *g = text(env, game), *u = text(env, user), *i = text(env, images),
               *o = text(env, overlay), *c = text(env, cache);
    pthread_mutex_lock(&lock);
    if (user) snprintf(log_path, sizeof log_path, "%s/britevia.log", u);
    if (log_path[0] && pending) {
        append(pending, pending_length);
        free(pending);
        pending = NULL;
        pending_length = 0;
    }
    started = 1;
    polls = 0;
    pthread_mutex_unlock(&lock);
    say("[engine] nativeStart %s %s %s %s %s %d %d %s", g, u, i, o, c, width, height, flag(debug));
    text_free(env, game, g); text_free(env, user, u); text_free(env, images, i);
    text_free(env, overlay, o); text_free(env, cache, c);
}

JNIEXPORT void ENGINE(nativeSurface)(JNIEnv *env, jclass cls, jobject surface) {
    say("[engine] nativeSurface %s", surface ? "surface" : "null");
}

JNIEXPORT void ENGINE(nativePause)(JNIEnv *env, jclass cls, jboolean paused) {
    say("[engine] nativePause %s", flag(paused));
}

JNIEXPORT void ENGINE(nativeTouch)(JNIEnv *env, jclass cls, jint kind, jfloat x, jfloat y, jfloat x2,
        jfloat y2, jfloat scale, jfloat angle) {
    say("[engine] nativeTouch %d %g %g %g %g %g %g", kind, x, y, x2, y2, scale, angle);
}

JNIEXPORT void ENGINE(nativePointer)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jboolean relative) {
    say("[engine] nativePointer %g %g %s", x, y, flag(relative));
}

JNIEXPORT void ENGINE(nativeMouseButton)(JNIEnv *env, jclass cls, jint button, jboolean down) {
    say("[engine] nativeMouseButton %d %s", button, flag(down));
}

JNIEXPORT void ENGINE(nativeWheel)(JNIEnv *env, jclass cls, jint delta) {
    say("[engine] nativeWheel %d", delta);
}

JNIEXPORT void ENGINE(nativeKey)(JNIEnv *env, jclass cls, jint key, jboolean down) {
    say("[engine] nativeKey %d %s", key, flag(down));
}

JNIEXPORT void ENGINE(nativePadCamera)(JNIEnv *env, jclass cls, jfloat x, jfloat y) {
    say("[engine] nativePadCamera %g %g", x, y);
}

JNIEXPORT void ENGINE(nativeUiScale)(JNIEnv *env, jclass cls, jfloat scale) {
    say("[engine] nativeUiScale %g", scale);
}

JNIEXPORT void ENGINE(nativeRenderScale)(JNIEnv *env, jclass cls, jfloat scale) {
    say("[engine] nativeRenderScale %g", scale);
}

JNIEXPORT void ENGINE(nativeCameraSensitivity)(JNIEnv *env, jclass cls, jfloat sensitivity) {
    say("[engine] nativeCameraSensitivity %g", sensitivity);
}

JNIEXPORT void ENGINE(nativeNewCreatureFramework)(JNIEnv *env, jclass cls, jboolean enabled) {
    say("[engine] nativeNewCreatureFramework %s", flag(enabled));
}

JNIEXPORT void ENGINE(nativeRefreshRates)(JNIEnv *env, jclass cls, jfloatArray hertz) {
    char rates[1024] = "";
    jsize count = hertz ? (*env)->GetArrayLength(env, hertz) : 0;
    jfloat *values = count ? (*env)->GetFloatArrayElements(env, hertz, NULL) : NULL;
    size_t used = 0;
    for (jsize i = 0; values && i < count && used < sizeof rates - 32; i++)
        used += snprintf(rates + used, sizeof rates - used, "%s%g", i ? "," : "", values[i]);
    if (values) (*env)->ReleaseFloatArrayElements(env, hertz, values, JNI_ABORT);
    say("[engine] nativeRefreshRates %s", rates);
}

JNIEXPORT void ENGINE(nativeLanPeers)(JNIEnv *env, jclass cls, jstring peers) {
    const char *p = text(env, peers);
    say("[engine] nativeLanPeers %s", p);
    text_free(env, peers, p);
}

JNIEXPORT void ENGINE(nativeCombatConfirm)(JNIEnv *env, jclass cls, jint selected) {
    say("[engine] nativeCombatConfirm %d", selected);
}

JNIEXPORT void ENGINE(nativeRenderer)(JNIEnv *env, jclass cls, jint mode, jstring handler, jstring cache) {
    const char *h = text(env, handler), *c = text(env, cache);
    say("[engine] nativeRenderer %d %s %s", mode, h, c);
    text_free(env, handler, h); text_free(env, cache, c);
}

JNIEXPORT jint ENGINE(nativeRendererActive)(JNIEnv *env, jclass cls) {
    say("[engine] nativeRendererActive");
    return 0;
}

JNIEXPORT jboolean ENGINE(nativeText)(JNIEnv *env, jclass cls, jint at, jstring value) {
    const char *v = text(env, value);
    say("[engine] nativeText %d %s", at, v);
    text_free(env, value, v);
    return JNI_TRUE;
}

JNIEXPORT jboolean ENGINE(nativeTextKey)(JNIEnv *env, jclass cls, jint at, jint key, jint count) {
    say("[engine] nativeTextKey %d %d %d", at, key, count);
    return JNI_TRUE;
}

JNIEXPORT jint ENGINE(nativeTextCancel)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int next = ++generation;
    pthread_mutex_unlock(&lock);
    say("[engine] nativeTextCancel %d", next);
    return next;
}

JNIEXPORT void ENGINE(nativeHardwareKey)(JNIEnv *env, jclass cls, jint key, jboolean down) {
    say("[engine] nativeHardwareKey %d %s", key, flag(down));
}

JNIEXPORT void ENGINE(nativeRequestGameSwitch)(JNIEnv *env, jclass cls) {
    say("[engine] nativeRequestGameSwitch");
    pthread_mutex_lock(&lock);
    started = 0;
    pthread_mutex_unlock(&lock);
    jmethodID exit = (*env)->GetStaticMethodID(env, cls, "onGameExit", "()V");
    if (exit) (*env)->CallStaticVoidMethod(env, cls, exit);
}

JNIEXPORT void ENGINE(nativeCheatAction)(JNIEnv *env, jclass cls, jint action, jint type, jint choice) {
    say("[engine] nativeCheatAction %d %d %d", action, type, choice);
}

JNIEXPORT jint ENGINE(nativeLoadWork)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (started) polls++;
    int work = polls * 100;
    pthread_mutex_unlock(&lock);
    say("[engine] nativeLoadWork %d", work);
    return work;
}

JNIEXPORT jboolean ENGINE(nativeLoadReady)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int ready = started && polls >= 10;
    pthread_mutex_unlock(&lock);
    say("[engine] nativeLoadReady %s", flag(ready));
    return ready ? JNI_TRUE : JNI_FALSE;
}

#define BIND(name, signature) {#name, signature, (void *) Java_org_britevia_port_GameActivity_##name}
#define S "Ljava/lang/String;"

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    static const JNINativeMethod methods[] = {
        BIND(nativeStart, "(" S S S S S "IIZ)V"), BIND(nativeSurface, "(Ljava/lang/Object;)V"),
        BIND(nativePause, "(Z)V"), BIND(nativeTouch, "(IFFFFFF)V"), BIND(nativePointer, "(FFZ)V"),
        BIND(nativeMouseButton, "(IZ)V"), BIND(nativeWheel, "(I)V"), BIND(nativeKey, "(IZ)V"),
        BIND(nativePadCamera, "(FF)V"), BIND(nativeUiScale, "(F)V"), BIND(nativeRenderScale, "(F)V"),
        BIND(nativeCameraSensitivity, "(F)V"), BIND(nativeNewCreatureFramework, "(Z)V"),
        BIND(nativeRefreshRates, "([F)V"), BIND(nativeLanPeers, "(" S ")V"),
        BIND(nativeCombatConfirm, "(I)V"), BIND(nativeRenderer, "(I" S S ")V"),
        BIND(nativeRendererActive, "()I"), BIND(nativeText, "(I" S ")Z"), BIND(nativeTextKey, "(III)Z"),
        BIND(nativeTextCancel, "()I"), BIND(nativeHardwareKey, "(IZ)V"),
        BIND(nativeRequestGameSwitch, "()V"), BIND(nativeCheatAction, "(III)V"),
        BIND(nativeLoadWork, "()I"), BIND(nativeLoadReady, "()Z"),
    };
    jclass game = (*env)->FindClass(env, "org/britevia/port/GameActivity");
    if (!game || (*env)->RegisterNatives(env, game, methods, sizeof methods / sizeof *methods)) return JNI_ERR;
    return JNI_VERSION_1_6;
}
