/*
 * STAND-IN for the native library "bioshockinfiniterecomp": the recompiled game runtime and its
 * Vulkan renderer, which are not rebuilt here. It lets MainActivity's 16 static natives run on this
 * machine: it keeps the env handed to it, records the start (exe, folders, env) and every input,
 * pause, surface and fps call as lines of <userDir>/bioshockinfiniterecomp.log, reports status and
 * log tail from that, really deletes the files of a JIT cache folder, and never presents a frame.
 */
#include <jni.h>
#include <dirent.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define FN(name) Java_ch_plum_bioshockinfiniterecomp_MainActivity_##name
#define MAX_ENV 128

static char *env_keys[MAX_ENV], *env_vals[MAX_ENV];
static int env_count;
static char log_path[4096];
static char status[256] = "";

static void logf_(const char *fmt, ...) {
    if (!log_path[0]) return; /* nothing is logged before the runtime starts */
    FILE *f = fopen(log_path, "a"); if (!f) return;
    va_list ap; va_start(ap, fmt); vfprintf(f, fmt, ap); va_end(ap);
    fputc('\n', f); fclose(f);
}

static const char *env_get(const char *k) {
    for (int i = 0; i < env_count; i++) if (!strcmp(env_keys[i], k)) return env_vals[i];
    return NULL;
}

JNIEXPORT void JNICALL FN(nativeSetEnv)(JNIEnv *e, jclass c, jstring k, jstring v) {
    if (!k || !v) return;
    const char *ks = (*e)->GetStringUTFChars(e, k, 0), *vs = (*e)->GetStringUTFChars(e, v, 0);
    int i = 0; while (i < env_count && strcmp(env_keys[i], ks)) i++;
    if (i == env_count && env_count < MAX_ENV) { env_keys[i] = strdup(ks); env_vals[i] = NULL; env_count++; }
    if (i < env_count) { free(env_vals[i]); env_vals[i] = strdup(vs); }
    (*e)->ReleaseStringUTFChars(e, k, ks); (*e)->ReleaseStringUTFChars(e, v, vs);
}

JNIEXPORT void JNICALL FN(nativeStart)(JNIEnv *e, jclass c, jstring exe, jstring game, jstring user, jstring temp) {
    const char *x = (*e)->GetStringUTFChars(e, exe, 0), *g = (*e)->GetStringUTFChars(e, game, 0);
    const char *u = (*e)->GetStringUTFChars(e, user, 0), *t = (*e)->GetStringUTFChars(e, temp, 0);
    mkdir(u, 0755);
    snprintf(log_path, sizeof log_path, "%s/bioshockinfiniterecomp.log", u);
    logf_("[stand-in] runtime start: exe=%s", x);
    logf_("[stand-in] gameDir=%s userDir=%s tempDir=%s", g, u, t);
    for (int i = 0; i < env_count; i++) logf_("[stand-in] env %s=%s", env_keys[i], env_vals[i]);
    snprintf(status, sizeof status, "Running (stand-in runtime, no frames): %s", x);
    (*e)->ReleaseStringUTFChars(e, exe, x); (*e)->ReleaseStringUTFChars(e, game, g);
    (*e)->ReleaseStringUTFChars(e, user, u); (*e)->ReleaseStringUTFChars(e, temp, t);
}

JNIEXPORT void JNICALL FN(nativeSetSurface)(JNIEnv *e, jclass c, jobject s) { logf_("[stand-in] surface %s", s ? "set" : "cleared"); }
JNIEXPORT void JNICALL FN(nativePause)(JNIEnv *e, jclass c, jboolean p) { logf_("[stand-in] pause %d", p ? 1 : 0); }
JNIEXPORT void JNICALL FN(nativePad)(JNIEnv *e, jclass c, jint slot, jboolean con, jint b, jint lt, jint rt, jint lx, jint ly, jint rx, jint ry) {
    logf_("[stand-in] pad slot=%d connected=%d buttons=0x%04x lt=%d rt=%d lx=%d ly=%d rx=%d ry=%d", slot, con ? 1 : 0, b, lt, rt, lx, ly, rx, ry);
}
JNIEXPORT void JNICALL FN(nativeKey)(JNIEnv *e, jclass c, jint k, jboolean d) { logf_("[stand-in] key vk=%d down=%d", k, d ? 1 : 0); }
JNIEXPORT void JNICALL FN(nativeMouse)(JNIEnv *e, jclass c, jfloat x, jfloat y, jint b, jint w) { logf_("[stand-in] mouse x=%.3f y=%.3f buttons=%d wheel=%d", x, y, b, w); }
JNIEXPORT void JNICALL FN(nativeLookDelta)(JNIEnv *e, jclass c, jfloat dx, jfloat dy) { logf_("[stand-in] look dx=%.3f dy=%.3f", dx, dy); }
JNIEXPORT void JNICALL FN(nativeSetMaxFps)(JNIEnv *e, jclass c, jint fps) { logf_("[stand-in] max fps %d", fps); }

JNIEXPORT jstring JNICALL FN(nativeStatus)(JNIEnv *e, jclass c) { return (*e)->NewStringUTF(e, status); }

/* The last 8 KB of the log, from the first whole line. */
JNIEXPORT jstring JNICALL FN(nativeLogTail)(JNIEnv *e, jclass c) {
    FILE *f = log_path[0] ? fopen(log_path, "r") : NULL;
    if (!f) return (*e)->NewStringUTF(e, "");
    static char buf[8193];
    fseek(f, 0, SEEK_END); long n = ftell(f), from = n > 8192 ? n - 8192 : 0;
    fseek(f, from, SEEK_SET); size_t r = fread(buf, 1, 8192, f); fclose(f); buf[r] = 0;
    char *p = buf; if (from > 0) { char *nl = strchr(buf, '\n'); if (nl) p = nl + 1; }
    return (*e)->NewStringUTF(e, p);
}

JNIEXPORT jboolean JNICALL FN(nativeIsLazyJit)(JNIEnv *e, jclass c) { return JNI_FALSE; }
JNIEXPORT jlongArray JNICALL FN(nativeJitStats)(JNIEnv *e, jclass c) { return (*e)->NewLongArray(e, 2); }
JNIEXPORT jint JNICALL FN(nativePresentCount)(JNIEnv *e, jclass c) { return 0; }

static int delete_files(const char *dir) {
    DIR *d = opendir(dir); if (!d) return 0;
    int n = 0; struct dirent *de; char p[4096]; struct stat st;
    while ((de = readdir(d))) {
        if (!strcmp(de->d_name, ".") || !strcmp(de->d_name, "..")) continue;
        snprintf(p, sizeof p, "%s/%s", dir, de->d_name);
        if (lstat(p, &st)) continue;
        if (S_ISDIR(st.st_mode)) { n += delete_files(p); rmdir(p); }
        else if (!unlink(p)) n++;
    }
    closedir(d); return n;
}
JNIEXPORT jint JNICALL FN(nativeClearJitCache)(JNIEnv *e, jclass c, jstring dir) {
    const char *d = (*e)->GetStringUTFChars(e, dir, 0);
    int n = delete_files(d);
    logf_("[stand-in] JIT cache %s: %d files removed", d, n);
    (*e)->ReleaseStringUTFChars(e, dir, d); return n;
}

JNIEXPORT jstring JNICALL FN(nativeVulkanDriverSummary)(JNIEnv *e, jclass c) {
    const char *mode = env_get("BSI_VK_DRIVER");
    if (!mode) return (*e)->NewStringUTF(e, "");
    char s[2048]; const char *lib = env_get("BSI_VK_DRIVER_LIB"), *dd = env_get("BSI_VK_DD_LIB");
    snprintf(s, sizeof s, "mode=%s%s%s%s%s (stand-in: no Vulkan device)", mode,
             lib ? " custom=" : "", lib ? lib : "", dd ? " dd=" : "", dd ? dd : "");
    return (*e)->NewStringUTF(e, s);
}
